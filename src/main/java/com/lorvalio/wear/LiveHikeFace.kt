package com.lorvalio.wear

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import androidx.wear.compose.material.CircularProgressIndicator
import androidx.wear.compose.material.Text
import org.json.JSONObject

@Composable
fun LiveHikeFace(session: Session, hike: JSONObject) {
    val ctx = LocalContext.current
    // Starting = recording armed but no fix yet. Shown as "Starting" with an
    // indeterminate sweep instead of the solid dot.
    val starting = WristRecording.recording && WristRecording.lastFix == 0L
    val now = rememberNow()

    // Battery is sampled on the same tick as the clock, so a plug-in/unplug
    // reflects without leaving the face.
    val battery = batteryPercent(ctx, now)

    val configuration = LocalConfiguration.current
    // The minimum height keeps the status column near full screen so the recording control and the
    // "Updated" line fall below it. For example, a 192 dp screen gives a 144 dp minimum.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = (configuration.screenHeightDp - 48).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // State row: indicator + label (armed→running)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (starting) {
                // Indeterminate sweep while "Starting"; a solid dot once recording.
                CircularProgressIndicator(modifier = Modifier.size(12.dp), indicatorColor = TTR.green)
            } else {
                Box(modifier = Modifier.size(7.dp).background(TTR.green, CircleShape))
            }
            TtrLabel(if (starting) "Starting" else "Recording", color = TTR.text)
        }

        // Race timer
        Text(raceElapsed(session, hike, now), color = TTR.white, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 1)

        // Next buoy; an em-dash when there is none.
        val nextBuoy = nextBuoyLine(session.nextBuoy)
        FaceLine("Next", nextBuoy ?: "—")

        // One row for GPS accuracy + battery.
        val gps = when {
            // This case is checked first because there is no fix yet, so any stored accuracy is
            // not current.
            starting -> "finding"
            // A negative accuracy is treated as unavailable. Otherwise it is rounded to whole
            // metres, so 4.6 shows as "±5 m".
            WristRecording.recording && WristRecording.lastAccuracy >= 0f -> "±" + Math.round(WristRecording.lastAccuracy) + " m"
            else -> "—"
        }
        // Any battery value outside 0..100 shows a dash rather than a percentage.
        FaceLine("GPS · batt", "$gps · " + if (battery in 0..100) "$battery %" else "—")

        PanicRow(session)

        if (session.offline) Text("Offline · as of ${session.freshness()}", color = TTR.soft, fontSize = 10.sp)
    }

    // Recording control sits below the status column.
    WatchRecordingControl(session, hike)

    Text("Updated ${session.freshness()}", color = TTR.soft, fontSize = 10.sp)
}
