package com.lorvalio.wear

import kotlinx.coroutines.delay

// Refreshes the session on a fixed interval, forever.
suspend fun Session.startTicking(seconds: Long) {
    while (true) {
        // delay takes milliseconds, so 30 seconds waits 30000 ms before each refresh.
        delay(seconds * 1000)
        refresh()
    }
}
