package com.lorvalio.wear

import org.json.JSONObject

/** Sends a help request for "sos", otherwise posts the status. Returns the
 *  server's response, or null if the request failed. */
internal suspend fun Session.setStatus(status: String?, slug: String): String? =
    if (status == "sos")
        // "sos" is never posted as a status; it becomes a help-level trouble report instead.
        request("/hikes/$slug/trouble/", "POST", JSONObject().put("level", "help")
            .put("text", "I need help — sent from my watch."))
    else
        request("/hikes/$slug/status/", "POST", JSONObject().put("status", status))
