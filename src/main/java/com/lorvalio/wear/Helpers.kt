package com.lorvalio.wear

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** The text at [key], or "" when it is missing or JSON null. */
fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

// Epoch seconds (a number or digits) or ISO time, as epoch millis; null when there is none.
private fun epochMillis(value: Any?): Long? = when (value) {
    is Number -> value.toLong() * 1000
    is String -> value.toLongOrNull()?.times(1000) ?: runCatching { startedMillis(value) }.getOrNull()
    else -> null
}

/** Local clock time of [value], such as "14:05"; "" when there is none. */
fun clockOf(value: Any?): String = epochMillis(value)?.let {
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(it))
} ?: ""

fun raceStartMillis(race: JSONObject?): Long? = epochMillis(race?.opt("starts_at"))

/** Runs [block] with the session marked busy, so its buttons are disabled meanwhile. */
suspend fun withSpinner(session: Session, block: suspend () -> Unit) {
    session.actionBusy = true
    try {
        block()
    } finally {
        session.actionBusy = false
    }
}

/** Server calls of the session that the app shows (MainActivity sets it). */
object API {
    lateinit var session: Session

    /** Starts [race] now: whether it started, the started hike, and otherwise why not. */
    suspend fun liveRaceStart(race: JSONObject): Triple<Boolean, JSONObject?, String?> = try {
        val hike = session.startNowHike(race)
        Triple(hike != null, hike, null)
    } catch (_: WatchSignInRequired) {
        Triple(false, null, "Sign in again to start.")
    }
}
