package com.lorvalio.wear

import java.util.concurrent.CancellationException

import org.json.JSONObject

/** Fetch the user's next buoy on the race linked to [slug]. Best effort: a
 *  failure keeps the last value. A race the server refuses (403/404) is
 *  forgotten from the slug→race cache. */
internal suspend fun Session.refreshNextBuoy(slug: String?) {
    if (slug.isNullOrEmpty()) { nextBuoy = null; return }
    try {
        // Looked up once per slug; a miss is cached as 0, so an unlinked hike skips the race list
        // next time.
        if (slug !in raceIdBySlug) {
            val list = request("/races/") ?: return
            val races = JSONObject(list).optJSONArray("races")
            var found = 0
            if (races != null) for (i in 0 until races.length()) {
                val r = races.getJSONObject(i)
                if (r.optString("hike_slug") == slug) { found = r.optInt("id"); break }
            }
            raceIdBySlug[slug] = found
        }
        val rid = raceIdBySlug[slug] ?: 0
        if (rid <= 0) { nextBuoy = null; return }
        // Reset so a status left by an earlier request isn't mistaken for this one's.
        lastHttpStatus = 0
        val raw = request("/races/$rid/me/")
        if (raw == null) {
            // Forbidden or not found: forget the cached race id.
            if (lastHttpStatus == 403 || lastHttpStatus == 404) {
                raceIdBySlug.remove(slug)
                nextBuoy = null
            }
            return
        }
        nextBuoy = JSONObject(raw).optJSONObject("next_buoy")
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation isn't swallowed by the catch-alls below.
        throw e
    } catch (_: WatchSignInRequired) {
        // ignored here, like any other failure
    } catch (_: Exception) {
        // best effort — keep the last next_buoy
    }
}
