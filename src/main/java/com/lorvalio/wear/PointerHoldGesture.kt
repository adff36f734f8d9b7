package com.lorvalio.wear

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * First finger-down, then hold until [ms]: long/hold action. Release (or
 * lift) before [ms] elapses: short/tap action.
 */
internal suspend fun AwaitPointerEventScope.awaitHoldGesture(
    ms: Long,
    onHold: () -> Unit,
    onShort: () -> Unit,
) {
    awaitFirstDown()
    // Stays true only when the timeout expires first.
    var held = true
    withTimeoutOrNull(ms) {
        // A release within the timeout means the gesture was not a hold.
        waitForUpOrCancellation()
        // Reached on release or cancellation alike, so a cancelled press also runs the short
        // action.
        held = false
    }
    if (held) onHold() else onShort()
}
