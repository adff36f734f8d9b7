/*
 * Tests the watch's own GPS recording. recording() signs in with a race that has begun, waits
 * until the app starts WatchLocationService, closes the app, then creates and starts the service
 * directly. fix feeds one simulated GPS location and advances the main looper by 15 s of fake
 * time. Assertions read WristRecording's shared state and the server's view of the race.
 */
package com.lorvalio.wear

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var token: String

    @After
    fun close() = Watch.close()

    /**
     * Signs in a user whose race has begun; the app starts the watch recording by itself and is
     * closed, so that its "Starting" spinner does not hold up the service. The race's id.
     */
    private fun recording(): Int {
        val (user, race) = RaceServer.race()
        token = RaceServer.signIn(app, user)!!
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val watch = Watch.launch()
        watch.until("the watch recording service") {
            shadowOf(app).peekNextStartedService()?.component?.className == WatchLocationService::class.java.name
        }
        Watch.close()
        // Flags 0 and start id 1.
        Robolectric.buildService(WatchLocationService::class.java).create().startCommand(0, 1)
        return race
    }

    /** A GPS fix at [lat], 1.0, then one flush interval of the service. */
    private fun fix(lat: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 1.0; accuracy = 5f; time = System.currentTimeMillis()
        })
        // idleFor advances only the fake clock, enough for one flush interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
    }

    @Test
    fun watchFixesAreUploadedAndPlaceTheBoat() {
        val race = recording()
        fix(50.005)
        // Waits until a fix was taken and nothing is left to upload; the service's message goes
        // into the failure text.
        until({ "the upload; ${WristRecording.message}" }) { WristRecording.pending == 0 && WristRecording.lastFix > 0 }
        val me = RaceServer.call("/races/$race/me/", token = token).second
        // Blue is at 50.01, so a fix at 50.005 is 0.005° of latitude short, about 556 m.
        assertEquals(556, me.getJSONObject("next_buoy").getInt("distance_m"))
    }

    @Test
    fun finishingMyRaceEndsTheWatchRecording() {
        val race = recording()
        runBlocking {
            // Both session calls must get an answer before a fix is fed.
            assertNotNull(API.session.setStatus("ashore", "race-$race"))
            assertNotNull(API.session.requestFinishMine("race-$race", "all"))
        }
        // The next fix makes the service upload, and the answer must end the recording.
        fix(50.005)
        until({ "the end of the race; ${WristRecording.message}" }) { WristRecording.message.startsWith("Race finished") }
        assertFalse(WristRecording.wantsResume())
    }
}
