package com.lorvalio.wear

import org.json.JSONObject

/** Finishes the hike for this user only (`mode` = `me`) with the given share
 *  setting. Returns the server's response, or null if the request failed. */
internal suspend fun Session.requestFinishMine(slug: String, share: String): String? =
    request(
        "/hikes/$slug/finish/", "POST",
        JSONObject().put("mode", "me").put("share", share),
    )
