package com.lorvalio.wear

import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.jvm.internal.Ref

/** Wait until the pointer goes up or the gesture is cancelled, then clear [held]. */
internal suspend fun AwaitPointerEventScope.releaseHeldGesture(held: Ref.BooleanRef) {
    waitForUpOrCancellation()
    // Runs after both a release and a cancellation, so a cancelled gesture still clears the hold.
    held.element = false
}
