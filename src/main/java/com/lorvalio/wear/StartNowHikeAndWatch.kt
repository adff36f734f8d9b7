package com.lorvalio.wear

import org.json.JSONObject

/**
 * Start a now-hike for [race] and, if the session returns a started race,
 * hand it to [startWatch].
 */
internal suspend fun startNowHikeAndWatch(
    session: Session,
    race: JSONObject,
    startWatch: (JSONObject) -> Unit,
) {
    val started = session.startNowHike(race)
    // When startNowHike returns null, startWatch is never called and nothing further happens.
    if (started != null) startWatch(started)
}
