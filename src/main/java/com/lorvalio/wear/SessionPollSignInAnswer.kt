package com.lorvalio.wear

import org.json.JSONObject

/** Polls the server for the state of the watch sign-in identified by [secret]. */
internal suspend fun Session.pollSignInAnswer(secret: String): String? =
    request("/auth/watch/poll/", "POST", JSONObject().put("device_code", secret))
