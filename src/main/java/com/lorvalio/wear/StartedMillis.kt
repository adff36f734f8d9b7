package com.lorvalio.wear

import java.time.Instant
import java.time.OffsetDateTime

// Parses a start timestamp, with an offset or as an instant, to epoch millis.
fun startedMillis(raw: String): Long = try {
    OffsetDateTime.parse(raw).toInstant().toEpochMilli()
} catch (_: Exception) {
    // Fallback for text without an offset; if both parses fail, this exception propagates.
    Instant.parse(raw).toEpochMilli()
}
