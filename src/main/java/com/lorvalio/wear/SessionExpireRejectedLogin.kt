package com.lorvalio.wear

import android.content.Intent

/** Clears only this watch's session without touching saved local recordings. */
internal suspend fun Session.expireRejectedLogin(rejected: String?) {
    // Only the token that was actually rejected is cleared; a newer token already in memory is
    // left alone.
    if (rejected == null || token != rejected) return
    val stored = readToken()
    // A different credential has been stored in the meantime; keep it.
    if (stored != null && stored != rejected) return
    // commit() writes synchronously and reports success; its result chooses the message below.
    val cleared = prefs.edit()
        .remove("token_encrypted")
        .remove("token")
        .remove("fcm_registered")
        .commit()

    // Stop live recording and location tracking; saved recordings stay.
    WristRecording.pause(context)
    context.stopService(Intent(context, WatchLocationService::class.java))
    token = null
    live = null; nextBuoy = null; myRace = null; controlRace = null
    alert = null; took = null; locked = false; offline = false
    loading = false; lastUpdated = 0L
    error = if (cleared) {
        "Sign in again. My saved recording is kept on this watch."
    } else {
        "Sign in again. Saved recording is kept; old sign-in could not be removed from storage."
    }
    stopTicking()
}
