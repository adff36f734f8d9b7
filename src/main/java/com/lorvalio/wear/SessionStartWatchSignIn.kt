package com.lorvalio.wear

import org.json.JSONObject

/** Starts a watch sign-in with [provider] on the server. */
internal suspend fun Session.startWatchSignIn(provider: String): String? =
    request("/auth/watch/start/", "POST", JSONObject().put("provider", provider))
