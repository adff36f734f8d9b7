/*
 * Keeps the watch's sign-in and the race server's answers as Compose state, so the faces redraw as
 * they change. Every server call goes through request, which turns a 401 into a cleared sign-in
 * plus WatchSignInRequired and a 410 on a ping path into WatchRecordingEnded. refresh reads the
 * race list, picks my race, then loads its hike, next buoy and alert, and sets offline only when
 * the server can't be reached. signInWithProvider polls until a token arrives and saves it before
 * setting token; signOut removes it and resets most fields. After a null request, callers read
 * lastHttpStatus to tell an unreachable server from a refusal.
 */
package com.lorvalio.wear

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The watch's sign-in and what it knows of the race server. Its state is Compose state, so the
 * faces recompose when it changes. Every Session reads the same saved sign-in.
 */
class Session(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("ttr-session", Context.MODE_PRIVATE)
    /**
     * Read from the saved prefs when the Session is built, so a saved sign-in is active from the
     * start.
     */
    var token by mutableStateOf(readToken())
    var live by mutableStateOf<JSONObject?>(null)
    var nextBuoy by mutableStateOf<JSONObject?>(null)
    var myRace by mutableStateOf<JSONObject?>(null)
    var controlRace by mutableStateOf<JSONObject?>(null)
    var alert by mutableStateOf<WristAlert?>(null)
    var took by mutableStateOf<Pair<WristAlert, Long>?>(null)
    var locked by mutableStateOf(false)
    var offline by mutableStateOf(false)
    var offlineReason by mutableStateOf<String?>(null)
    // A saved sign-in shows the loading face until its first refresh.
    var loading by mutableStateOf(token != null)
    var lastUpdated by mutableStateOf(0L)
    var error by mutableStateOf<String?>(null)
    var actionBusy by mutableStateOf(false)
    var actionMessage by mutableStateOf<String?>(null)
    var event by mutableStateOf<String?>(null)
    var recordMode by mutableStateOf<String?>(null)
    var watchSigningIn by mutableStateOf(false)
    var watchCode by mutableStateOf<String?>(null)
    var watchSignInURL by mutableStateOf<String?>(null)
    val isAuthed get() = token != null
    /**
     * Filled for each listed race that has a hike slug; later refreshes overwrite entries but only
     * signOut clears them.
     */
    val raceIdBySlug = mutableMapOf<String, Int>()
    /**
     * Set by every request: the HTTP status, or 0 when the server could not be reached; read it
     * right after a call, since the next call overwrites it.
     */
    var lastHttpStatus = 0
    private var ticker: Job? = null

    fun readToken(): String? = prefs.getString("token", null)

    /**
     * Read on every request, so changing "server_url" in prefs redirects the next call without a
     * new Session.
     */
    private val server get() = prefs.getString("server_url", null) ?: context.getString(R.string.server_url)

    /**
     * One HTTP request to the race server with the signed-in token. Returns the answer, or null
     * on failure with [lastHttpStatus] set (0 when the server could not be reached).
     */
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, timeoutMs: Int = 15_000): String? {
        // The token is captured once, so the header sent and the token handed to
        // expireRejectedLogin on a 401 are the same, even if token changes while the call is in
        // flight.
        val sent = token
        val (status, text) = try {
            // HttpURLConnection blocks, so the whole exchange runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val http = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    http.requestMethod = method
                    http.connectTimeout = timeoutMs
                    http.readTimeout = timeoutMs
                    sent?.let { http.setRequestProperty("Authorization", "Token $it") }
                    if (body != null) {
                        http.doOutput = true
                        http.setRequestProperty("Content-Type", "application/json")
                        http.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    // Reading responseCode performs the request; a refused connection or a timeout
                    // surfaces as an IOException caught below.
                    val code = http.responseCode
                    // Codes of 400 and above carry their body on errorStream, which may be null;
                    // the text is then "".
                    code to ((if (code < 400) http.inputStream else http.errorStream)?.use { String(it.readBytes()) } ?: "")
                } finally {
                    http.disconnect()
                }
            }
        } catch (_: IOException) {
            // Any IOException, including a timeout or a malformed server URL, is recorded as 0,
            // which refresh and signInWithProvider treat as unreachable.
            lastHttpStatus = 0
            return null
        }
        lastHttpStatus = status
        if (status == 401) {
            expireRejectedLogin(sent)
            throw WatchSignInRequired()
        }
        if (status == 410 && "/ping/" in path) {
            val answer = runCatching { JSONObject(text) }.getOrNull()
            // The cutoff is null when the body isn't JSON, lacks "cutoff", or holds JSON null
            // there.
            throw WatchRecordingEnded(answer?.takeUnless { it.isNull("cutoff") }?.optLong("cutoff"))
        }
        // Any other status, such as 404 or 500, gives null with lastHttpStatus left at that code.
        return if (status in 200..299) text else null
    }

    suspend fun refresh() {
        if (token == null) return
        try {
            val list = request("/races/")
            if (list == null) {
                // An HTTP error leaves the offline flag, the previous race state and lastUpdated
                // unchanged; only an unreachable server marks offline.
                if (lastHttpStatus == 0) {
                    offline = true
                    offlineReason = "The race server can't be reached. Points are kept on this watch."
                }
                return
            }
            val races = JSONObject(list).optJSONArray("races")
            var mine: JSONObject? = null
            if (races != null) for (i in 0 until races.length()) {
                val race = races.getJSONObject(i)
                val slug = race.str("hike_slug")
                if (slug.isNotEmpty()) raceIdBySlug[slug] = race.optInt("id")
                // My race is the live one, or else the first that the server lists.
                if (mine == null || slug.isNotEmpty() && mine.str("hike_slug").isEmpty()) mine = race
            }
            myRace = mine
            val slug = mine?.str("hike_slug").orEmpty()
            // No slug clears live; a failed hike fetch keeps the previous live hike.
            live = if (slug.isEmpty()) null else fetchHike(slug)?.let { JSONObject(it) } ?: live
            refreshNextBuoy(slug)
            // Replaced on each refresh: null when there is no race, the call fails, or the answer
            // has no "alert".
            alert = mine?.let { race -> request("/races/${race.optInt("id")}/me/")?.let { alertOf(race.optInt("id"), JSONObject(it)) } }
            // Reached only when no call above threw, so a good refresh clears offline and stamps
            // the time.
            offline = false
            offlineReason = null
            lastUpdated = System.currentTimeMillis()
        } catch (_: WatchSignInRequired) {
            // expireRejectedLogin has already shown the sign-in face.
        } finally {
            // Runs on every exit, including the early returns and a rejected sign-in, so the
            // loading face never stays.
            loading = false
        }
    }

    private fun alertOf(raceId: Int, me: JSONObject): WristAlert? {
        val a = me.optJSONObject("alert") ?: return null
        // A missing or JSON-null coordinate becomes null rather than the NaN that optDouble gives.
        fun num(key: String) = if (a.isNull(key)) null else a.optDouble(key)
        return WristAlert(
            raceId, if (a.isNull("id")) null else a.optInt("id"), a.optInt("entry"),
            a.optBoolean("panic"), a.str("title"), a.str("detail"), num("lat"), num("lng"),
        )
    }

    fun startTicking(scope: CoroutineScope, seconds: Long) {
        // Cancelling the old job first keeps a single ticker, even when called again with a new
        // interval.
        ticker?.cancel()
        ticker = scope.launch { startTicking(seconds) }
    }

    fun stopTicking() {
        ticker?.cancel()
        ticker = null
    }

    /** Pairs this watch: shows the server's code until it is approved, refused or cancelled. */
    suspend fun signInWithProvider(provider: String) {
        // Clears the last code, link and error so the face shows a fresh wait.
        error = null
        watchCode = null
        watchSignInURL = null
        watchSigningIn = true
        try {
            val start = startWatchSignIn(provider)?.let { JSONObject(it) }
                ?: run { error = "The race server did not answer. Try again."; return }
            watchCode = start.str("user_code")
            watchSignInURL = start.str("verification_url")
            // The server's interval is in seconds, defaults to 5 and is at least 1: 0 gives 1000
            // ms, a missing value 5000 ms.
            val every = start.optLong("interval", 5).coerceAtLeast(1) * 1000
            // Ends only on a token, a refusal or a failed start, or when the coroutine is
            // cancelled in delay; finally then clears watchSigningIn.
            while (true) {
                delay(every)
                val answer = pollSignInAnswer(start.str("device_code"))
                if (answer == null) {
                    // A refused or unknown code ends the sign-in; a lost connection is tried again.
                    if (lastHttpStatus == 0) continue
                    error = "This code was refused (HTTP $lastHttpStatus)."
                    return
                }
                val signedIn = JSONObject(answer).str("token")
                // An answer without a token means the code is still waiting, so polling goes on.
                if (signedIn.isEmpty()) continue
                // commit writes synchronously, so the token is saved before state changes and any
                // new Session reads it.
                prefs.edit().putString("token", signedIn).commit()
                // Set before token so the loading face shows until the first refresh.
                loading = true
                token = signedIn
                return
            }
        } finally {
            watchSigningIn = false
        }
    }

    fun signOut() {
        // Removes the saved token and the other sign-in keys, so a new Session starts signed out.
        prefs.edit().remove("token").remove("token_encrypted").remove("fcm_registered").commit()
        stopTicking()
        token = null
        live = null; nextBuoy = null; myRace = null; controlRace = null
        alert = null; took = null; offline = false; offlineReason = null
        loading = false; lastUpdated = 0L; error = null; actionMessage = null
        raceIdBySlug.clear()
    }

    /**
     * Uses the live hike's slug; with no live hike or an empty slug it returns null without a
     * request.
     */
    suspend fun setStatus(status: String?): String? =
        live?.str("slug")?.takeIf { it.isNotEmpty() }?.let { setStatus(status, it) }

    suspend fun sendPanic() {
        actionBusy = true
        try {
            // A non-null answer from setSosStatus counts as sent.
            actionMessage = if (setSosStatus(this) != null) "Help is on the way: race control has my panic."
            else "Panic not sent. Try again, or call for help."
        } catch (_: WatchSignInRequired) {
            actionMessage = "Panic not sent: sign in again."
        } finally {
            actionBusy = false
        }
    }

    suspend fun acknowledge(alert: WristAlert) {
        // An alert without a server id is taken on the watch alone; one with an id stays shown
        // with a message when its POST fails.
        if (alert.alertId != null &&
            request("/races/${alert.raceId}/alerts/${alert.alertId}/ack/", "POST") == null
        ) {
            actionMessage = "Not acknowledged. Try again."
            return
        }
        // The time lets the taken face know when the alert was taken.
        took = alert to System.currentTimeMillis()
        this.alert = null
    }

    fun doneWithTaken() {
        took = null
    }

    /** Starts the live record of [race] now; the started hike, or null. */
    suspend fun startNowHike(race: JSONObject): JSONObject? =
        request("/races/${race.optInt("id")}/start/", "POST")?.let { JSONObject(it) }

    fun freshness(): String {
        if (lastUpdated == 0L) return "never"
        // coerceAtLeast keeps a clock set back from giving negative ages; 125 s gives "2 min ago"
        // and 7300 s gives "2 h ago".
        val seconds = (System.currentTimeMillis() - lastUpdated).coerceAtLeast(0) / 1000
        return when {
            seconds < 60 -> "${seconds}s ago"
            seconds < 3600 -> "${seconds / 60} min ago"
            else -> "${seconds / 3600} h ago"
        }
    }
}
