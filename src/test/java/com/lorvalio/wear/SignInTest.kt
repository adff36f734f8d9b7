/*
 * Tests the sign-in faces and the pairing flow. start saves a token, or none, in the prefs Session
 * reads, then launches the app. pair taps a sign-in button, reads the code from the session, waits
 * for it on screen, and approves or refuses it on the server, so the session's polling loop sees
 * the answer.
 */
package com.lorvalio.wear

import android.content.Context
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same prefs file that Session reads.
     */
    private val prefs get() = app.getSharedPreferences("ttr-session", Context.MODE_PRIVATE)

    private fun start(user: String?): Watch {
        RaceServer.signIn(app, user)
        return Watch.launch()
    }

    private fun pair(watch: Watch, button: String, answer: JSONObject): String {
        watch.tap(button)
        watch.until("a pairing code") { API.session.watchCode != null }
        val code = API.session.watchCode!!
        watch.waitFor(code)
        // The answer decides the outcome: a user approves, "deny" refuses, and an empty answer
        // leaves the code waiting.
        RaceServer.call("/pair/", answer.put("user_code", code))
        return code
    }

    @After
    fun close() = Watch.close()

    @Test
    fun startsOnTheSignInFaceWithoutASavedSignIn() {
        val watch = start(null)
        watch.waitFor("Sign in")
        assertTrue(watch.shows("Continue with Google"))
    }

    @Test
    fun savedSignInShowsTheLoadingFaceWhileTheServerIsSilent() {
        RaceServer.signIn(app, RaceServer.newUser())
        // The socket listens but never answers, so the first refresh hangs and the loading face
        // stays; once it is closed, a new launch is refused and shows the offline text.
        ServerSocket(0).use { silent ->
            prefs.edit().putString("server_url", "http://localhost:${silent.localPort}").commit()
            val watch = Watch.launch()
            ShadowChoreographer.setPaused(true)
            watch.waitFor("Finding your race")
            ShadowChoreographer.setPaused(false)
        }
        Watch.launch().waitFor("can't be reached")
    }

    @Test
    fun approvedCodeSignsInAndSavesTheToken() {
        val watch = start(null)
        pair(watch, "Sign in", JSONObject().put("user", RaceServer.newUser()))
        watch.waitFor("No race right now")
        assertEquals(API.session.token, prefs.getString("token", null))
    }

    @Test
    fun cancelStopsAWaitingSignIn() {
        val watch = start(null)
        // An empty answer keeps the session polling, so Cancel is tested on a live wait.
        pair(watch, "Continue with Apple", JSONObject()).also { watch.tap("Cancel") }
        watch.waitFor("Sign in")
        // The finally in signInWithProvider clears the flag when the wait is cancelled.
        assertFalse(API.session.watchSigningIn)
    }

    @Test
    fun refusedCodeShowsTheErrorAndTryAgain() {
        val watch = start(null)
        // The refused code makes the poll fail with an HTTP status, which ends the sign-in with
        // the refusal.
        pair(watch, "Continue with Google", JSONObject().put("deny", true))
        watch.waitFor("CANNOT SIGN IN")
        assertTrue(watch.shows("refused"))
        watch.tap("Try again")
        watch.waitFor("Continue with Apple")
        assertFalse(API.session.isAuthed)
    }

    @Test
    fun rejectedTokenReturnsToSignInWithTheReason() {
        RaceServer.signIn(app, null)
        // The server answers an unknown token with 401, which clears the saved sign-in.
        prefs.edit().putString("token", "stale").commit()
        val watch = Watch.launch()
        watch.waitFor("CANNOT SIGN IN")
        assertTrue(watch.shows("Sign in again. My saved recording is kept on this watch."))
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun noRaceFaceRefreshesIntoTheRaceAndSignsOut() {
        val user = RaceServer.newUser()
        val watch = start(user)
        watch.waitFor("No race right now")
        RaceServer.race(user, startsIn = 3600)
        watch.tap("Refresh")
        watch.waitFor("7 · Swift")
        API.session.myRace = null
        watch.tap("Sign out")
        watch.waitFor("Continue with Apple")
        // Sign out removed the saved token as well as the face's state.
        assertNull(prefs.getString("token", null))
    }
}
