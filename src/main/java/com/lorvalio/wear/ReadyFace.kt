/*
 * Formats how long a race has run and draws the watch face shown before a race starts: the entrant
 * label, the scheduled start, GPS accuracy, battery, and a button to start a live record at once.
 * raceElapsed prefers the session's own race start time and otherwise falls back to the hike's
 * elapsed string. ReadyFace reads session state and WristRecording's last accuracy on each
 * recomposition. Its button runs API.liveRaceStart under withSpinner, then either marks the
 * phone-GPS run live or starts the watch recorder.
 */
package com.lorvalio.wear

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch
import org.json.JSONObject

fun raceElapsed(session: Session, hike: JSONObject, now: Long): String {
    // Only the user's own race counts, and only when it belongs to this hike.
    val rec = session.myRace?.takeIf { it.str("hike_slug") == hike.optString("slug") }
    val start = raceStartMillis(rec)
    if (start != null) {
        // Clamped so a start time ahead of now shows 0:00:00. For example, 3,725,000 ms gives 3725
        // s, which formats as "1:02:05".
        val sec = ((now - start) / 1000).coerceAtLeast(0)
        return "%d:%02d:%02d".format(sec / 3600, (sec % 3600) / 60, sec % 60)
    }
    // Used when there is no matching race or no start time; an empty string shows as "—".
    return hike.str("elapsed").ifEmpty { "—" }
}

@Composable
fun ReadyFace(session: Session, race: JSONObject) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val startWatch = rememberWatchStarter(session)
    val now = rememberNow()
    val pct = batteryPercent(ctx, now)
    val entry = race.optJSONObject("entry")
    // Number "12" and boat "Aurora" give "12 · Aurora". If an entry exists but both fields are
    // empty, the label is empty rather than the race name.
    val who = entry?.let { e ->
        listOf(e.str("number"), e.str("boat")).filter { it.isNotEmpty() }.joinToString(" · ")
    } ?: race.str("name")
    Text(who, color = TTR.soft, fontSize = 12.sp, maxLines = 1)
    Text(
        "Starts " + (clockOf(race.opt("starts_at")).ifEmpty { "—" }),
        color = TTR.white, fontSize = 16.sp, fontWeight = FontWeight.Black
    )
    // A negative accuracy is treated as no reading.
    FaceLine("GPS", if (WristRecording.lastAccuracy >= 0) "±${Math.round(WristRecording.lastAccuracy)} m" else "—")
    FaceLine("Battery", if (pct in 0..100) "$pct %" else "—")
    FaceLine("Records", "On watch + phone")
    TtrRowButton("Start now instead", {
        scope.launch {
            // Start the live monitored record immediately, on the phone's GPS or else the watch GPS.
            withSpinner(session) {
                val arm = API.liveRaceStart(race)
                val hike = arm.second
                if (arm.first && hike != null) {
                    // Counts as phone-live only when the hike is in phone mode and the third
                    // result is non-empty.
                    val phoneLive = hike.str("gps_mode") == "phone" && (arm.third ?: "").isNotEmpty()
                    if (phoneLive) {
                        session.event = "Monitored race live, phone GPS"
                        session.recordMode = "Live - Phone GPS"
                    } else {
                        startWatch(hike)
                        // Phone GPS still off or denied, so the run is on the watch's own GPS.
                        if (hike.str("gps_mode") == "phone") session.actionMessage = "Using watch GPS"
                    }
                } else {
                    // On failure, shows the third result if present, or a default message.
                    session.actionMessage = arm.third ?: "Could not start live record"
                }
            }
        }
    }, kind = TtrRowKind.Light, icon = TtrIcon.Play, enabled = !session.actionBusy)
}
