package com.lorvalio.wear

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** The race server stand-in (stubs/race-server.js), one for the whole test run. */
object RaceServer {
    val url: String by lazy {
        val node = ProcessBuilder("node", "stubs/race-server.js", "0").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { node.destroy() })
        "http://localhost:" + node.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    fun call(path: String, body: JSONObject? = null, token: String? = null): Pair<Int, JSONObject> {
        val http = URL(url + path).openConnection() as HttpURLConnection
        token?.let { http.setRequestProperty("Authorization", "Token $it") }
        if (body != null) {
            http.requestMethod = "POST"
            http.doOutput = true
            http.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = http.responseCode
        val text = (if (code < 400) http.inputStream else http.errorStream).use { String(it.readBytes()) }
        return code to JSONObject(text)
    }

    /** A token for [user], paired through the server's own steps. */
    fun token(user: String): String {
        val start = call("/auth/watch/start/", JSONObject().put("provider", "member")).second
        call("/pair/", JSONObject().put("user_code", start.getString("user_code")).put("user", user))
        return call("/auth/watch/poll/", JSONObject().put("device_code", start.getString("device_code"))).second.getString("token")
    }

    /** Points the app at the server and saves a sign-in for [user], if any. */
    fun signIn(context: Context, user: String?): String? {
        val token = user?.let { token(it) }
        context.getSharedPreferences("ttr-session", Context.MODE_PRIVATE).edit()
            .putString("server_url", url).putString("token", token).commit()
        return token
    }

    private var users = 0

    fun newUser() = "sailor${++users}"

    /** A race of [user] (boat 7 Swift) and its mate (9 Kite) that starts in [startsIn] seconds. */
    fun race(user: String = newUser(), startsIn: Int = 0): Pair<String, Int> {
        val race = call("/admin/races/", JSONObject("""{"name": "Cup", "starts_in": $startsIn,
            "buoys": [{"label": "Red", "lat": 50.0, "lon": 1.0}, {"label": "Blue", "lat": 50.01, "lon": 1.0}],
            "entries": [{"user": "$user", "number": "7", "boat": "Swift"}, {"user": "$user-mate", "number": "9", "boat": "Kite"}]}""")).second
        return user to race.getInt("id")
    }
}

/** Lets the app run for [ms], on the fake clock and, for delays and threads, the real one. */
fun run(ms: Long) = repeat((ms / 50).toInt()) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    Thread.sleep(50)
}

/** Lets the app run until [done], 20 s at most. */
fun until(what: () -> String, done: () -> Boolean) {
    repeat(400) {
        if (done()) return
        run(50)
    }
    fail("Never saw ${what()}")
}

/** What an activity's Compose content shows, read and tapped through its semantics. */
class Watch(private val activity: Activity) {
    companion object {
        private var shown: ActivityController<MainActivity>? = null

        /** Starts the app. Its first frames wait for the clock, so that a spinner can't hold up idle(). */
        fun launch(): Watch {
            // A background thread may have queued work on Compose's main-thread dispatcher just as
            // the last test's looper was cleared; that dispatcher outlives tests and would wait
            // for the lost message forever, so its queue is run here.
            val compose = AndroidUiDispatcher.Main[ContinuationInterceptor]
            AndroidUiDispatcher::class.java.getMethod("access\$performTrampolineDispatch", AndroidUiDispatcher::class.java).invoke(null, compose)
            ShadowChoreographer.setPaused(true)
            try {
                return Watch(Robolectric.buildActivity(MainActivity::class.java).setup().also { shown = it }.get())
            } finally {
                ShadowChoreographer.setPaused(false)
            }
        }

        /**
         * Closes the app and lets its last answers come back, so that no work of one test is left
         * queued on Compose's main-thread dispatcher, which outlives the test.
         */
        fun close() {
            shown?.pause()?.stop()?.destroy()
            shown = null
            run(500)
        }
    }

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun nodes(merged: Boolean): List<SemanticsNode> =
        root(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(merged).orEmpty()

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: ""

    fun texts(): List<String> = nodes(false).map { it.text() }.filter { it.isNotEmpty() }

    fun shows(text: String) = texts().any { text in it }

    fun until(what: String, done: () -> Boolean) = until({ "$what; the watch shows ${texts()}" }, done)

    fun waitFor(text: String) = until(text) { shows(text) }

    fun tap(text: String) {
        waitFor(text)
        val node = nodes(true).first { text in it.text() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the node described as [description] for [ms] of the watch's clock, then lifts or cancels ([end]). */
    fun press(description: String, ms: Long, end: Int = MotionEvent.ACTION_UP) {
        val node = nodes(true).first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.any { d -> description in d } == true }
        val view = root(activity.window.decorView)!!.view
        val at = node.boundsInWindow.center
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at.x, at.y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        run(ms)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), end, at.x, at.y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
