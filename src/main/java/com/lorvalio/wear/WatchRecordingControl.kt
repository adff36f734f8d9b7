/*
 * Starts and stops watch-side GPS recording for a hike from a Compose screen, alongside recording
 * on the phone. rememberWatchStarter returns a callback that either starts recording at once or
 * holds the hike while it asks for location permission, then continues in the permission result.
 * startWatchRecording needs a session token and a successful WristRecording.prepare before it
 * starts WatchLocationService as a foreground service. WatchRecordingControl restores saved state
 * when the token changes, resumes the service if allowed, and flushes pending points. It also
 * auto-starts for the matching hike slug and shows a toggle button whose label and status text
 * come from WristRecording.
 */
package com.lorvalio.wear

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun rememberWatchStarter(session: Session): (JSONObject) -> Unit {
    val context = LocalContext.current
    // Hike held while the location permission prompt is open
    var pendingHike by remember { mutableStateOf<JSONObject?>(null) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val hike = pendingHike
        // Cleared before the grant check, so a later denied or repeated result cannot start a
        // stale hike.
        pendingHike = null
        // Only fine location counts here; if just coarse is granted, the code falls through to the
        // "location is off" message.
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true && hike != null) startWatchRecording(context, session, hike)
        else WristRecording.message = "Watch location is off. Keep recording on my phone."
    }
    return { hike ->
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startWatchRecording(context, session, hike)
        } else {
            pendingHike = hike
            // Coarse is asked for together with fine, but only the fine result decides in the
            // callback above.
            permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }
}

fun startWatchRecording(context: Context, session: Session, hike: JSONObject) {
    // Without a token, nothing is prepared or started and no message is set.
    val token = session.token ?: return
    if (!WristRecording.prepare(context, token, hike)) return
    // Any exception from starting the service is caught and only shown as a status message, so
    // prepared state is left as it is.
    try { context.startForegroundService(Intent(context, WatchLocationService::class.java)) } catch (_: Exception) {
        WristRecording.message = "Open location settings before starting."
    }
}

@Composable
fun WatchRecordingControl(session: Session, hike: JSONObject, showControl: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val watchStarter = rememberWatchStarter(session)
    // Keyed on the token alone, so this reruns on sign-in or sign-out and not on a hike change.
    // The flush runs even when nothing resumes.
    LaunchedEffect(session.token) {
        val token = session.token ?: return@LaunchedEffect
        if (WristRecording.restore(context, token) && WristRecording.wantsResume() &&
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            try { context.startForegroundService(Intent(context, WatchLocationService::class.java)) } catch (_: Exception) {
                WristRecording.message = "Tap Record on the watch too to resume saved recording."
            }
        }
        WristRecording.flush(context, session)
    }

    // Also keyed on the slug, so switching hikes rechecks auto-start. It goes through
    // watchStarter, so missing permission opens the prompt.
    LaunchedEffect(session.token, hike.optString("slug")) {
        val token = session.token ?: return@LaunchedEffect
        if (WristRecording.restore(context, token)) {
            val hikeSlug = hike.optString("slug")
            if (WristRecording.shouldAutoStart(hikeSlug)) watchStarter(hike)
        }
    }
    // The effects above are already registered, so restore, resume and auto-start still happen
    // when the control is hidden.
    if (!showControl) return

    TtrRowButton(
        if (WristRecording.recording) "Stop watch GPS" else "Record on the watch too",
        {
            // Stopping pauses the saved state, stops the service, then flushes pending points in a
            // coroutine tied to this composable.
            if (WristRecording.recording) {
                WristRecording.pause(context)
                context.stopService(Intent(context, WatchLocationService::class.java))
                WristRecording.message = "Phone assistance · ${WristRecording.pending} watch points pending"
                scope.launch { flushWatchRecording(context, session) }
            } else {
                watchStarter(hike)
            }
        },
        kind = TtrRowKind.Light,
    )
    Text(
        WristRecording.message,
        color = TTR.soft,
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
    Text(
        "The phone records the boat; the watch is the backup if the phone dies.",
        color = TTR.soft,
        fontSize = 10.sp,
        textAlign = TextAlign.Center
    )
}
