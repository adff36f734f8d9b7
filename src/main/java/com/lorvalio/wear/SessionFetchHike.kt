package com.lorvalio.wear

/** Fetches one hike, with a longer (30 s) timeout. */
internal suspend fun Session.fetchHike(slug: String): String? =
    request("/hikes/$slug/", timeoutMs = 30_000)
