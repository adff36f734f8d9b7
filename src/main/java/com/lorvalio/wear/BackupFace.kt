/*
 * Renders a fallback watch screen with live elapsed race time, a status note, a hold-to-send panic
 * row and the watch recording control. rememberNow supplies a millisecond clock that ticks once a
 * second, and callers pass that value on so dependent text recomputes on each tick. batteryPercent
 * uses the same clock but re-reads the battery only when the minute bucket changes. FaceLine draws
 * a soft-coloured label followed by a bold value on a single line.
 */
package com.lorvalio.wear

import android.content.Context
import android.os.BatteryManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Shown while the phone does not answer: the watch keeps recording on its own.
@Composable
fun BackupFace(session: Session, hike: JSONObject) {
    // Reading the ticking clock here makes raceElapsed recompute every second.
    val now = rememberNow()
    Text("Phone not answering", color = TTR.text, fontSize = 12.sp)
    Text(
        raceElapsed(session, hike, now),
        color = TTR.white,
        fontSize = 34.sp,
        fontWeight = FontWeight.Black,
        maxLines = 1,
    )
    Text(
        "Recording on the watch \u00b7 uploads later",
        color = TTR.soft,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
    PanicRow(session)
    WatchRecordingControl(session, hike, false)
}

// A short press only shows the hint; the panic is sent after a three-second hold.
@Composable
fun PanicRow(session: Session) {
    val scope = rememberCoroutineScope()
    var hint by remember { mutableStateOf(false) }
    TtrRow(
        "Panic",
        Modifier
            .semantics { contentDescription = "Panic. Press and hold for three seconds to send." }
            .pointerInputHold(3000L, { hint = true }) {
                // Clearing the hint once the hold completes removes it; the actionBusy check skips
                // a new panic while another action runs.
                hint = false
                if (!session.actionBusy) {
                    scope.launch { session.sendPanic() }
                }
            },
        TtrRowKind.Panic,
        TtrIcon.Warning,
        true,
    )
    // A pending action message takes precedence over the hint.
    if (hint && session.actionMessage == null) {
        Text("Hold three seconds to send.", color = TTR.soft, fontSize = 10.sp)
    }
}

@Composable
fun FaceLine(label: String, value: String) {
    Text(
        buildAnnotatedString {
            pushStyle(SpanStyle(color = TTR.soft))
            append("$label  ")
            // Popping ends the label style so the value gets only its own span.
            pop()
            pushStyle(SpanStyle(color = TTR.white, fontWeight = FontWeight.ExtraBold))
            append(value)
            pop()
        },
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

// Current time in milliseconds, refreshed once a second.
@Composable
fun rememberNow(): Long {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // The Unit key starts the loop once, and it is cancelled when this leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            now = System.currentTimeMillis()
        }
    }
    return now
}

// Battery level in percent, read again at most once per minute; -1 when unavailable.
@Composable
fun batteryPercent(context: Context, now: Long): Int =
    remember(now / 60000) {
        // The key is now / 60000, so 119999 and 60000 both give 1 and reuse the cached value,
        // while 120000 gives 2 and triggers a fresh read.
        context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    }
