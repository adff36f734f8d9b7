package com.lorvalio.wear

import org.json.JSONArray
import org.json.JSONObject

// Posts a batch of watch points for the hike. False when sign-in is
// required or the request returned nothing.
suspend fun Session.uploadWatchPoints(
    points: JSONArray,
    source: String,
    pending: Int,
    base: Long,
    slug: String,
): Boolean = try {
    val body = JSONObject().put("points", points)
        .put("source", JSONObject().put("id", source).put("kind", "watch"))
        .put("pending", pending)
    // Base is sent only when positive; zero or negative omits the field.
    if (base > 0) body.put("base", base)
    // Succeeds whenever the request returns any non-null result.
    request("/hikes/$slug/ping/", "POST", body) != null
} catch (_: WatchSignInRequired) { false }
