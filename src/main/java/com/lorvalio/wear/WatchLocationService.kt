/*
 * Runs as a location-type foreground service that feeds GPS fixes into WristRecording and
 * repeatedly flushes them through a Session. onCreate posts the ongoing notification.
 * onStartCommand then checks the token, the restored recording state, the fine-location permission
 * and the GPS provider, and sets a message and stops at the first failure. After updates are
 * requested, fixes arrive in onLocationChanged while a main-thread coroutine flushes every 15
 * seconds until WristRecording no longer wants to resume. onDestroy unregisters the listener,
 * clears the recording flag and cancels the scope, which ends the flush loop.
 */
package com.lorvalio.wear

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Foreground service that records watch GPS and periodically flushes
// the captured points.
class WatchLocationService : Service(), LocationListener {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the Main dispatcher runs
     * flushes on the same thread as the location callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var session: Session
    private lateinit var locations: LocationManager
    private var retryJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        session = Session(applicationContext)
        locations = getSystemService(LocationManager::class.java)

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(
            CHANNEL, "Watch recording", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val notice = Notification.Builder(this, CHANNEL)
            .setContentTitle("Track That Race · watch recording")
            .setContentText("Saving my race route. Open Track That Race to pause.")
            .setSmallIcon(R.drawable.ic_stat_ttr)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // This runs in onCreate, so the service is already foreground when onStartCommand runs;
        // the location type matches the GPS work it does.
        startForeground(
            NOTIFICATION_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = session.token
        // Short-circuit order: restore runs only when there is a token, and wantsResume runs only
        // after a successful restore. Only the missing-token case sets a message.
        if (token == null || !WristRecording.restore(this, token) || !WristRecording.wantsResume()) {
            if (token == null)
                WristRecording.message = "Sign in before recording on my watch."
            stopSelf()
            return START_NOT_STICKY
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            WristRecording.message = "Watch location permission is off. Enable precise location or record on my phone."
            stopSelf()
            return START_NOT_STICKY
        }
        if (!locations.allProviders.contains(LocationManager.GPS_PROVIDER)) {
            WristRecording.message = "No watch GPS provider. Keep recording on my phone."
            stopSelf()
            return START_NOT_STICKY
        }
        if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            WristRecording.message = "Watch GPS is off. Enable Location or keep recording on my phone."
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Fixes come at most every 5 s and only after 5 m of movement, delivered on the main
            // looper.
            locations.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, UPDATE_INTERVAL_MS, MIN_DISTANCE_M, this,
                Looper.getMainLooper())
            WristRecording.recording = true
            WristRecording.message = "Watch recording — waiting for GPS"
            // Without this cancel, a repeated start command would leave two flush loops running.
            retryJob?.cancel()
            retryJob = scope.launch {
                while (true) {
                    // Flushing before the first delay sends pending points at once on start, then
                    // every 15 s.
                    WristRecording.flush(applicationContext, session)
                    if (!WristRecording.wantsResume()) break
                    delay(FLUSH_INTERVAL_MS)
                }
                // Reached once recording no longer wants to resume; stopping leads to onDestroy,
                // which cancels this scope.
                stopSelf()
            }
        } catch (_: Exception) {
            WristRecording.message = "Watch GPS could not start. Retry or keep recording on my phone."
            stopSelf()
        }
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // A fresh Session reads the current token, and a token that differs from the one held
        // since onCreate stops the service. A capture that returns false also stops it.
        if (Session(this).token != session.token
            || !WristRecording.capture(this, location)) stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onProviderDisabled(provider: String) {
        // Only the message changes here; updates stay registered and the service keeps running.
        WristRecording.message = "Watch GPS is off. Keep phone recording active for fallback."
    }

    override fun onDestroy() {
        locations.removeUpdates(this)
        WristRecording.recording = false
        // If the flush loop is still waiting in delay, cancelling the scope ends it.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "recording"
        private const val NOTIFICATION_ID = 91
        private const val UPDATE_INTERVAL_MS = 5_000L
        private const val MIN_DISTANCE_M = 5f
        private const val FLUSH_INTERVAL_MS = 15_000L
    }
}
