/*
 * Two watch faces for an alert, both driven by a shared Session: AlertFace buzzes the wrist, shows
 * a badge chosen from the alert's panic flag and id, and offers Acknowledge, which runs
 * acknowledgeAlert in a coroutine. TakenFace shows the taken state and a Done button that calls
 * session.doneWithTaken. Both faces show LastPositionButton for the alert.
 */
package com.lorvalio.wear

import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch

@Composable
fun AlertFace(session: Session, alert: WristAlert) {
    // The scope belongs to this composition, so an acknowledge still running is cancelled if
    // AlertFace leaves the screen.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Buzz the wrist once per alert id and entry; a panic gets a longer pattern.
    LaunchedEffect(alert.alertId, alert.entry) {
        try {
            // A null Vibrator skips the buzz through the safe call.
            ctx.getSystemService(Vibrator::class.java)?.vibrate(
                VibrationEffect.createWaveform(
                    if (alert.panic) {
                        // Timings are in milliseconds, starting with an off delay: no delay, then
                        // three 500 ms pulses with 200 ms gaps, 1.9 s in total; repeat index -1
                        // plays it once.
                        longArrayOf(0, 500, 200, 500, 200, 500)
                    } else {
                        // A single 300 ms pulse after no delay.
                        longArrayOf(0, 300)
                    },
                    -1,
                )
            )
        } catch (_: Exception) {
            // Vibration is best-effort; failures are ignored.
        }
    }

    // Panic is checked first, so a panic alert with a null id still gets the PANIC badge.
    if (alert.panic) {
        Text(
            "PANIC",
            fontSize = 11.sp,
            fontWeight = FontWeight.ExtraBold,
            color = TTR.white,
            modifier = Modifier
                .background(TTR.red)
                .padding(horizontal = 8.dp, vertical = 3.dp),
        )
    } else if (alert.alertId == null) {
        // Without an alert id the alert is shown as gone quiet.
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(8.dp).background(TTR.amber))
            TtrLabel("Gone quiet", TTR.amber)
        }
    } else {
        TtrLabel("Call for help", TTR.text)
    }
    Text(
        alert.title,
        color = TTR.white,
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
    if (alert.detail.isNotEmpty()) {
        Text(alert.detail, color = TTR.soft, fontSize = 12.sp, textAlign = TextAlign.Center)
    }

    LastPositionButton(alert)

    // Keyed on scope, session and alert, so the same lambda is kept across recompositions until
    // one of them changes.
    val onAck: () -> Unit = remember(scope, session, alert) {
        { scope.launch { acknowledgeAlert(session, alert) } }
    }
    // Disabled while session.actionBusy is true, so taps are ignored while an action runs.
    TtrRowButton(
        "Acknowledge", onAck,
        kind = TtrRowKind.Light, icon = TtrIcon.Check,
        enabled = !session.actionBusy,
    )
}

/**
 * What the watch shows once an alert is taken: the alert title, a confirmation line and a
 * Done action.
 */
@Composable
fun TakenFace(session: Session, alert: WristAlert, at: Long) {
    Text(alert.title, color = TTR.soft, fontSize = 12.sp, maxLines = 1)
    Text("You have it", color = TTR.white, fontSize = 17.sp, fontWeight = FontWeight.Black)
    // at is divided by 1000 with integer division before clockOf, so 90_500 becomes 90.
    Text(
        if (alert.alertId == null) {
            "Dismissed on this watch · race control still lists it"
        } else {
            "Acknowledged ${clockOf(at / 1000)} · the others see your name"
        },
        color = TTR.soft,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )

    LastPositionButton(alert)

    // Keyed on session only, so a new Session gives a new callback.
    val onDone = remember(session) { { session.doneWithTaken() } }
    TtrRowButton("Done", onDone)
}
