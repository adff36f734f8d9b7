/*
 * Robolectric tests of the race faces against the test race server, run in Robolectric. Each test
 * makes a fresh sailor and race, saves a sign-in, launches MainActivity through Watch and waits
 * for text on screen. Changes made on the server side, such as admin alerts and pings, must reach
 * the app through its own refresh and ticker.
 */
package com.lorvalio.wear

import android.Manifest
import android.view.MotionEvent
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RaceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var user: String

    /** Signs in a user whose race has begun and who has rounded the first buoy. */
    private fun live(): Pair<Int, Watch> {
        val (sailor, race) = RaceServer.race()
        user = sailor
        val token = RaceServer.signIn(app, user)
        // One ping next to Red, so the server reports Blue, 0.01° of latitude (about 1.1 km)
        // north, as the next buoy.
        RaceServer.call("/hikes/race-$race/ping/", JSONObject("""{"points": [[50.0, 1.0001, 5, null, "h"]]}"""), token)
        return race to Watch.launch()
    }

    /**
     * [more] is spliced into the alert's JSON as extra fields, such as "panic": true.
     */
    private fun alert(race: Int, more: String) = RaceServer.call("/admin/alerts/",
        JSONObject("""{"race": $race, "title": "Man overboard", "detail": "Near Red", "lat": 50.0, "lng": 1.0, $more}"""))

    @After
    fun close() = Watch.close()

    @Test
    fun liveFaceShowsTheNextBuoyAndTheTickerBringsAnAlert() {
        val (race, watch) = live()
        watch.waitFor("Blue · 1.1 km")
        assertTrue(watch.shows("Updated"))
        // The alert is created after the face is up, so it can only appear through the ticker's
        // refresh.
        alert(race, """"panic": true""")
        watch.waitFor("Man overboard")
        assertTrue(watch.shows("PANIC"))
    }

    @Test
    fun readyFaceStartsNowOnTheWatchGps() {
        // A race starting in an hour gives the ready face; the location permission lets the start
        // launch the recording service.
        RaceServer.signIn(app, RaceServer.race(startsIn = 3600).first)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val watch = Watch.launch()
        watch.waitFor("7 · Swift")
        watch.tap("Start now instead")
        watch.until("the watch recording service") {
            shadowOf(app).peekNextStartedService()?.component?.className == WatchLocationService::class.java.name
        }
        assertTrue(WristRecording.wantsResume())
    }

    @Test
    fun backupFaceShowsWhileOfflineAndTheWatchRecords() {
        val (_, watch) = live()
        watch.waitFor("Blue")
        // WristRecording is shared state, so it is set here and reset at the end, to keep later
        // tests from seeing it.
        WristRecording.recording = true
        WristRecording.lastFix = 1L
        // Binding port 0 and closing the socket leaves a free port where connections are refused,
        // giving status 0 and the offline state.
        val dead = ServerSocket(0).use { it.localPort }
        API.session.prefs.edit().putString("server_url", "http://localhost:$dead").commit()
        watch.waitFor("Phone not answering")
        WristRecording.recording = false
        WristRecording.lastFix = 0L
    }

    @Test
    fun holdingPanicSendsHelpToTheOthersAndAShortPressShowsTheHint() {
        val (race, watch) = live()
        watch.waitFor("Blue")
        // A 200 ms press is too short to send and only shows the hint.
        watch.press("Panic", 200)
        watch.waitFor("Hold three seconds to send.")
        watch.press("Panic", 200, MotionEvent.ACTION_CANCEL)
        // Runs a second after the cancelled press to show that nothing was sent late.
        run(1000)
        assertFalse(watch.shows("Help is on the way"))
        watch.press("Panic", 3100)
        watch.waitFor("Help is on the way")
        // The mate's token sees the alert titled with this sailor's boat name.
        val seen = RaceServer.call("/races/$race/me/", token = RaceServer.token("$user-mate")).second
        assertEquals("Swift needs help", seen.getJSONObject("alert").getString("title"))
    }

    @Test
    fun acknowledgedAlertIsTakenAndDoneReturns() {
        val (race, watch) = live()
        alert(race, """"panic": true""")
        watch.waitFor("Man overboard")
        watch.tap("Last position")
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("geo:50.0,1.0"))
        watch.tap("Acknowledge")
        watch.waitFor("You have it")
        watch.tap("Done")
        watch.waitFor("Blue")
    }

    @Test
    fun quietAlertShowsItsPositionWhenNoMapCanOpenIt() {
        val (race, watch) = live()
        // With this, startActivity fails when no app handles the geo link, so the face shows the
        // coordinates instead.
        shadowOf(app).checkActivities(true)
        alert(race, """"quiet": true""")
        watch.waitFor("GONE QUIET")
        watch.tap("Last position")
        watch.waitFor("50.00000, 1.00000")
        watch.tap("Acknowledge")
        watch.waitFor("Dismissed on this watch")
    }
}
