package com.lorvalio.wear

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

// Pointer-input modifiers that make a press-and-hold and a tap react on the watch screen.

fun Modifier.pointerInputHold(
    ms: Long,
    onShort: () -> Unit = {},
    onHold: () -> Unit,
): Modifier = this.pointerInput(Unit) {
    // awaitEachGesture waits for all pointers to lift before restarting, so one press fires at
    // most one callback.
    awaitEachGesture {
        awaitFirstDown()
        // A release before `ms` elapses counts as a short press; otherwise it is a hold.
        var held = true
        val up = withTimeoutOrNull(ms) { waitForUpOrCancellation().also { held = false } }
        // A cancelled gesture yields null before the timeout, so it fires neither callback.
        if (held) onHold() else if (up != null) onShort()
    }
}

fun Modifier.pointerInputTap(onTap: () -> Unit): Modifier = this.pointerInput(Unit) {
    detectTapGestures(onTap = { onTap() })
}
