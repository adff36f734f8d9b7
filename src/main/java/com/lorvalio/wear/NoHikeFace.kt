package com.lorvalio.wear

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "Last position" — opens the alert's position in a map app through a geo:
 * intent. Hidden when the alert has no position; if no app can open it, the
 * coordinates are shown as text below the button instead.
 */
@Composable
fun LastPositionButton(alert: WristAlert) {
    val context = LocalContext.current
    // Keyed on the alert, so the coordinate fallback clears when a different alert is shown.
    val showCoordinates = remember(alert) { mutableStateOf(false) }
    val lat = alert.lat
    val lng = alert.lng
    // The state above is created before this return, so both paths make the same remember call
    // first.
    if (lat == null || lng == null) return
    TtrRowButton(
        text = "Last position",
        icon = TtrIcon.Map,
        onClick = remember(context, lat, lng, alert, showCoordinates) {
            {
                try {
                    // The title is encoded so characters such as spaces, & or ? can't break the
                    // geo: query.
                    val label = Uri.encode(alert.title)
                    // NEW_TASK is needed when the context is not an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {
                    // No map app to open geo: lands here, so the coordinates are shown as text.
                    showCoordinates.value = true
                }
            }
        },
    )
    if (showCoordinates.value) {
        // Five decimals, e.g. 52.123456 shows as 52.12346.
        Text(
            text = "%.5f, %.5f".format(lat, lng),
            color = TTR.soft, fontSize = 10.sp,
        )
    }
}

/**
 * Line for the next-buoy readout: the label, followed by the distance in
 * metres or kilometres when one is given. Null when there is no buoy or it
 * has no label.
 */
fun nextBuoyLine(nb: JSONObject?): String? {
    val label = nb?.optString("label") ?: return null
    // Also returns null when the key is missing, since optString gives an empty string then.
    if (label.isEmpty()) return null
    // A missing or JSON-null distance returns just the label from the function.
    if (nb.isNull("distance_m")) return label
    val distance = nb.optDouble("distance_m")
    // 1234 m gives "1.2 km"; 999.6 m rounds to "1000 m" because it is below the km cut-off.
    val distanceText =
        if (distance >= 1000.0) {
            "%.1f km".format(distance / 1000)
        } else {
            "${Math.round(distance)} m"
        }
    return "$label · $distanceText"
}

/**
 * No active assignment — wordmark, an offline notice when offline, locally
 * saved points awaiting upload, a resume option for an interrupted recording
 * while offline, refresh, and sign out.
 */
@Composable
fun NoHikeFace(session: Session) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Wordmark(14.sp)
    Text(
        if (session.offline) "Offline" else "No race right now",
        color = TTR.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
    )
    if (session.offline) {
        session.offlineReason?.let {
            Text(it, color = TTR.text2, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    } else {
        Text(
            "When the captain approves me for a race, my boat shows here before the start.",
            color = TTR.muted, fontSize = 11.sp, textAlign = TextAlign.Center,
        )
    }
    // Saved points are offered for upload whether or not the session is offline.
    if (WristRecording.pending > 0) {
        Text("${WristRecording.pending} watch points saved", color = TTR.text2, fontSize = 11.sp)
        TtrButton("Upload saved points", kind = TtrKind.Primary, fontSize = 12.sp, onClick = remember(scope, context, session) {
            { scope.launch { flushRecording(context, session) } }
        })
    }
    // Restarting the location service needs location access; if it can't
    // start, ask the user to fix the settings first.
    if (session.offline && WristRecording.wantsResume()) {
        TtrButton(
            text = "Resume saved recording",
            fontSize = 12.sp,
            onClick = remember(context) {
                {
                    try {
                        context.startForegroundService(Intent(context, WatchLocationService::class.java))
                    } catch (_: Exception) {
                        WristRecording.message = "Open location settings before resuming."
                    }
                }
            },
        )
    }
    TtrButton("Refresh", onClick = remember(scope, session) {
        { scope.launch { refreshSession(session) } }
    })
    Text(
        (if (session.offline) "Offline · as of " else "Updated ") + session.freshness(),
        color = TTR.muted, fontSize = 10.sp,
    )
    TtrButton("Sign out", fontSize = 12.sp, onClick = remember(scope, session) {
        { scope.launch { signOut(session) } }
    })
}
