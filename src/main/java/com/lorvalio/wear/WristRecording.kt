/*
 * Keeps one account's watch GPS fixes for a single race in a JSON file, records filtered fixes
 * while the archive is marked active, and uploads them in batches. restore must run first: it sets
 * owner, the SHA-256 of the session token, which names the file, and loads that file into archive.
 * prepare and changeMode create or reuse the archive for a race slug, capture appends a fix, and
 * flush sends up to 100 fixes per request and drops them once accepted. Every change is written
 * through save, which rewrites the whole file and refreshes pending; the observable fields give
 * the UI its status text.
 */
package com.lorvalio.wear

import android.content.Context
import android.location.Location
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object WristRecording {
    /**
     * Hex hash of the token; null until restore succeeds or after a failed read, and file() then
     * throws "No account".
     */
    private var owner: String? = null
    /**
     * Holds slug, started in milliseconds, mode "h" or "r", the active flag and the fixes array.
     */
    private var archive: JSONObject? = null
    /**
     * Number of stored fixes, set only by save and restore.
     */
    var pending by mutableStateOf(0)
        private set
    /**
     * add returns false for a slug already seen, so shouldAutoStart is true at most once per slug
     * while this object lives.
     */
    private val autoTried = mutableSetOf<String>()
    /**
     * Stops a second flush from running while one is in progress.
     */
    private var flushing = false
    /**
     * Set when an upload is refused or fails, which changes the message capture shows.
     */
    private var uploadDeferred = false
    var recording by mutableStateOf(false)
    var lastFix by mutableStateOf(0L)
    var lastAccuracy by mutableStateOf(-1f)
    var message by mutableStateOf("Phone assistance — watch GPS is off")

    private fun hash(token: String) = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The directory is created on every call; the file name comes from the owner hash, never from
     * the raw token.
     */
    private fun file(context: Context): AtomicFile {
        val dir = File(context.filesDir, "wrist-recordings").apply { mkdirs() }
        return AtomicFile(File(dir, "${owner ?: error("No account")}.json"))
    }

    /**
     * AtomicFile writes the data to a new file and commits it only in finishWrite; on failure the
     * write is rolled back and the exception is rethrown so callers can restore their in-memory
     * state. pending changes only after a write succeeds.
     */
    private fun save(context: Context) {
        val data = archive ?: return
        val storage = file(context)
        val out = storage.startWrite()
        try {
            out.write(data.toString().toByteArray()); storage.finishWrite(out)
        } catch (e: Exception) { storage.failWrite(out); throw e }
        pending = archive?.optJSONArray("fixes")?.length() ?: 0
    }

    /**
     * Returns at once if the same token is already loaded, without reading the file again. On a
     * read or parse failure owner goes back to null, so the next call tries again, and false is
     * returned.
     */
    fun restore(context: Context, token: String): Boolean {
        val hash = hash(token); if (hash == owner) return true
        owner = hash; archive = null; pending = 0
        runCatching {
            val storage = file(context)
            if (storage.baseFile.exists()) archive = JSONObject(storage.openRead().use { String(it.readBytes()) })
        }.onFailure { owner = null; message = "Saved watch recording could not be read. Keep this app installed and retry."; return false }
        pending = runCatching { archive?.optJSONArray("fixes")?.length() ?: 0 }
            .getOrElse { owner = null; message = "Saved watch recording could not be read. Keep this app installed and retry."; return false }
        return true
    }

    /**
     * Refuses when the protocol is not 1, the start time cannot be read, or a different race still
     * has unsent fixes. For the same slug the stored fixes and mode are kept and only active is
     * set.
     */
    fun prepare(context: Context, token: String, hike: JSONObject): Boolean {
        if (!restore(context, token)) return false
        if (hike.optInt("recording_protocol") != 1) {
            message = "Watch recording needs the server update first. Use my phone for now."
            return false
        }
        val started = runCatching { startedMillis(hike.getString("started_at")) }.getOrElse {
            message = "Race start time unavailable. Refresh first."; return false
        }
        val slug = hike.getString("slug")
        // For example, an archive for race A with 12 pending fixes blocks preparing race B until
        // flush has emptied it.
        if (archive?.optString("slug") != slug && pending > 0) {
            message = "Upload the previous race's watch points before starting another."; return false
        }
        if (archive?.optString("slug") != slug) {
            archive = JSONObject().put("slug", slug).put("started", started).put("fixes", JSONArray())
            .put("mode", if (hike.optBoolean("is_road_trip")) "r" else "h")
        }
        archive?.put("active", true)
        return runCatching { save(context); true }.getOrElse {
            message = "Could not save recording. GPS has not started."; false
        }
    }

    /**
     * Uses the stored mode only when the archive belongs to this race; otherwise the mode comes
     * from is_road_trip.
     */
    fun mode(hike: JSONObject) = if (archive?.optString("slug") == hike.optString("slug"))
        archive?.optString("mode", "h") ?: "h"
    else if (hike.optBoolean("is_road_trip")) "r" else "h"

    fun changeMode(context: Context, token: String, hike: JSONObject, mode: String) {
        if (mode !in listOf("h", "r") || !restore(context, token)) return
        // The string round trip makes a separate copy, so a failed save can put back the exact
        // earlier archive.
        val previous = archive?.let { JSONObject(it.toString()) }
        if (archive?.optString("slug") != hike.optString("slug")) {
            if (pending > 0) { message = "Upload the previous race before changing recording mode."; return }
            val started = runCatching { startedMillis(hike.getString("started_at")) }.getOrElse {
                message = "Refresh the race before changing mode."; return
            }
            // A new archive made here starts inactive, so choosing a mode does not begin
            // recording.
            archive = JSONObject().put("slug", hike.getString("slug")).put("started", started)
                .put("active", false).put("fixes", JSONArray())
        }
        archive?.put("mode", mode)
        runCatching {
            save(context); message = if (mode == "r") "Driving mode selected" else "Standard mode selected"
        }.onFailure {
            archive = previous; message = "Mode could not be saved. Please retry."
        }
    }

    /**
     * Returns false only when there is no active archive or saving fails; a rejected fix returns
     * true so GPS keeps running.
     */
    fun capture(context: Context, location: Location): Boolean {
        val data = archive ?: return false
        if (!data.optBoolean("active")) return false
        val lat = location.latitude; val lon = location.longitude
        val fresh = abs(System.currentTimeMillis() - location.time) <= 30_000
        // A fix is accepted only if its accuracy is between 0 and 50 m, its time is within 30 s of
        // the clock, and its coordinates are finite, in range and not exactly 0,0.
        if (!location.hasAccuracy() || location.accuracy > 50f || location.accuracy < 0f || !fresh ||
            !lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0 ||
            lat == 0.0 && lon == 0.0) {
            message = "Waiting for a reliable watch fix; phone recording can fill gaps."; return true
        }
        // Example: started 1,000,000 ms and a fix at 1,065,500 ms give 65 s; fixes timed before
        // the start are clamped to 0.
        val seconds = ((location.time - data.getLong("started")) / 1000).coerceAtLeast(0)
        // Each fix is stored as [lat, lon, seconds since start, null, mode]
        data.getJSONArray("fixes").put(JSONArray().put(lat).put(lon).put(seconds).put(JSONObject.NULL).put(data.getString("mode")))
        return runCatching { save(context); lastFix = location.time; lastAccuracy = location.accuracy
            message = if (uploadDeferred) "Route saved on watch · $pending locations waiting" else "Recording on watch"; true
        }.getOrElse { message = "Storage unavailable. Use phone recording."; false }
    }

    fun pause(context: Context) {
        archive?.put("active", false)
        runCatching { if (archive != null) save(context) }.onFailure { message = "GPS stopped but pause could not be saved. Retry before closing." }
        // Set even when saving fails, because GPS has already stopped.
        recording = false
    }

    fun shouldAutoStart(slug: String) = slug.isNotEmpty() && archive?.optString("slug") != slug && autoTried.add(slug)
    fun wantsResume() = archive?.optBoolean("active") == true

    /**
     * If the token does not match the loaded owner, or a flush is already running, it only reports
     * whether nothing is pending.
     */
    suspend fun flush(context: Context, session: Session): Boolean {
        val token = session.token ?: return false
        if (owner != hash(token) || flushing) return pending == 0
        flushing = true
        return try {
            val prefs = context.getSharedPreferences("ttr-recorder", Context.MODE_PRIVATE)
            // Keeps one random source id in preferences across runs; if the commit fails, check
            // throws and the catch below defers the upload.
            val source = prefs.getString("id", null) ?: UUID.randomUUID().toString().also {
                check(prefs.edit().putString("id", it).commit())
            }
            while (true) {
                val data = archive ?: break
                val fixes = data.getJSONArray("fixes")
                if (fixes.length() == 0) break
                // With 250 fixes the batches are 100, 100 and 50, and the remaining count sent is
                // 150, 50, then 0.
                val count = minOf(100, fixes.length())
                val batch = JSONArray(); repeat(count) { batch.put(fixes.getJSONArray(it)) }
                // started is sent in seconds, or 0 if it is missing.
                val started = data.optLong("started", 0L).takeIf { it > 0 }?.div(1000) ?: 0L
                val slug = data.getString("slug")
                val accepted = try {
                    session.uploadWatchPoints(batch, source, (fixes.length() - count).coerceAtLeast(0), started, slug)
                } catch (ended: WatchRecordingEnded) {
                    // The race is over: keep only fixes recorded up to the server's cutoff
                    data.put("active", false)
                    val cutoff = ended.cutoff
                    if (cutoff != null) {
                        val kept = JSONArray()
                        repeat(fixes.length()) { index ->
                            val point = fixes.getJSONArray(index)
                            // Index 2 holds seconds since the start, the same unit as the cutoff
                            // it is compared with here.
                            if (point.getLong(2) <= cutoff) kept.put(point)
                        }
                        data.put("fixes", kept); save(context)
                        message = "Race finished. Uploading only captures from before the finish."
                        // Only when some fixes were dropped does the loop go round to upload the
                        // rest; otherwise it stops with the points still stored.
                        if (kept.length() < fixes.length()) continue
                    }
                    save(context)
                    message = "Race finished. $pending points retained for recovery."
                    return false
                }
                if (!accepted) {
                    uploadDeferred = true
                    message = "Route saved on watch · $pending locations waiting"
                    return false
                }
                // If the signed-in token changed during the upload, it stops before dropping the
                // batch, so the stored fixes stay as they were.
                if (Session(context).token != token) return false
                val remaining = JSONArray(); for (index in count until fixes.length()) remaining.put(fixes.getJSONArray(index))
                data.put("fixes", remaining)
                // Putting the old array back keeps memory in step with the file when the write
                // fails.
                try { save(context) } catch (error: Exception) { data.put("fixes", fixes); throw error }
                uploadDeferred = false
                message = when {
                    pending > 0 -> "Uploading saved route"
                    wantsResume() -> "Watch route up to date"
                    else -> "Watch GPS paused · uploads complete"
                }
            }
            pending == 0
        } catch (_: Exception) {
            uploadDeferred = true
            message = "Route saved on watch · $pending locations waiting"
            false
        }
        finally {
            flushing = false
        }
    }
}
