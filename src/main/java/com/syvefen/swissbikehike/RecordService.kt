/*
 * Records a GPS track in a foreground service and publishes progress through a shared `StateFlow`.
 * `start` sends a start intent, and `begin` then posts the ongoing notification, takes a wake
 * lock, requests GPS fixes and publishes a running state. Each fix passes through
 * `onLocationChanged`, which filters it, adds it to the private point list and distance, and
 * publishes a fresh snapshot. `stop` leads to `finish`, which stops updates and releases the lock.
 * With enough points, `finish` runs `keep` and then `save`, and publishes a stopped state carrying
 * the saved file name. `mode` is set only in `begin`, which must run before anything reads it.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import org.maplibre.android.geometry.LatLng

/**
 * Foreground service that records a GPS track and saves a GPX file on stop.
 * Runs while the map screen is gone. UI bridges via [state].
 */
class RecordService : Service(), LocationListener {

    companion object {
        /**
         * This is held in the companion object, so it outlives any service instance and is the
         * UI's only view of the recording.
         */
        val state = MutableStateFlow(RecState())
        const val ACTION_START = "start"
        const val ACTION_STOP  = "stop"
        const val EXTRA_MODE   = "mode"
        private const val CHANNEL = "rec"
        private const val NOTIF_ID = 1

        fun start(ctx: Context, mode: Mode) {
            ContextCompat.startForegroundService(ctx,
                Intent(ctx, RecordService::class.java).setAction(ACTION_START).putExtra(EXTRA_MODE, mode.name))
        }
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, RecordService::class.java).setAction(ACTION_STOP))
        }
    }

    private val pts = ArrayList<TrackPoint>()
    private lateinit var mode: Mode
    private var distance = 0.0
    private var last: Location? = null
    private var wake: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        when (intent?.action) {
            // A start request is ignored while a recording is already running.
            ACTION_START -> if (!state.value.running) begin(Mode.of(intent.getStringExtra(EXTRA_MODE)))
            ACTION_STOP  -> finish()
        }
        // If the system restarts the service after a kill, the intent is null, which matches
        // neither branch.
        return START_STICKY
    }

    private fun begin(m: Mode) {
        // All per-recording state is reset, so a new recording never inherits points from the last
        // one.
        mode = m; pts.clear(); distance = 0.0; last = null
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW))
        val n = notification("0.00 km")
        // On API 29 and above, the foreground service is declared as a location service.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, n)
        wake = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "sbh:rec").apply { acquire(12 * 60 * 60 * 1000L) }
        // Without fine-location permission, the service still runs in the foreground but never
        // receives a fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED)
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this)
        state.value = RecState(running = true, mode = mode, startedAt = System.currentTimeMillis())
    }

    private fun notification(text: String): Notification = NotificationCompat
        .Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(getString(R.string.recording_notif))
        .setContentText(text)
        .setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MapActivity::class.java).putExtra(EXTRA_MODE, mode.name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(0, getString(R.string.stop), PendingIntent.getService(this, 1,
            Intent(this, RecordService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE))
        .setOngoing(true).setOnlyAlertOnce(true).build()

    override fun onLocationChanged(loc: Location) {
        // Fixes reporting worse than 50 m accuracy are dropped. Fixes with no accuracy value are
        // kept.
        if (loc.hasAccuracy() && loc.accuracy > 50) return
        // A move under 2 m is ignored without updating `last`, so small steps add up against the
        // old anchor. Two 1.5 m steps in a line give 3 m, which is then counted.
        last?.let { val d = it.distanceTo(loc); if (d < 2) return; distance += d }
        last = loc
        // Mean-sea-level altitude is used on API 34 and above when present, then plain altitude,
        // otherwise NaN.
        val ele = when { Build.VERSION.SDK_INT >= 34 && loc.hasMslAltitude() -> loc.mslAltitudeMeters
                         loc.hasAltitude() -> loc.altitude; else -> Double.NaN }
        pts.add(TrackPoint(loc.latitude, loc.longitude, ele, loc.time))
        val cur = state.value
        // A new instance is built each time. `RecState` is not a data class, so it compares by
        // reference and every fix is emitted.
        state.value = RecState(true, cur.mode, pts.map { LatLng(it.lat, it.lon) }, distance, cur.startedAt, null)
        // The notification text is refreshed only on every 10th point.
        if (pts.size % 10 == 0)
            getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(Fmt.km(distance) + " km"))
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}

    private fun finish() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        // The lock may already have been released by its timeout, so `isHeld` is checked first.
        wake?.let { if (it.isHeld) it.release() }
        var saved: String? = null
        // With fewer than two points, nothing is kept or written, and `lastSaved` stays null.
        if (pts.size >= 2) { keep(); saved = save() }
        // `running` defaults to false, so observers see the recording as ended, along with its
        // final distance.
        state.value = RecState(mode = state.value.mode, lastSaved = saved, distanceM = distance)
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    /** Keep the recording: clean the track and add it as a tour. */
    private fun keep() {
        val start = state.value.startedAt
        val date = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm",
            java.util.Locale.US).format(java.util.Date(start))
        // Any failure while cleaning or adding the tour is swallowed, so `save` still runs
        // afterwards.
        runCatching {
            val trip = Tracks.clean(Imported(date, "", pts.toList()))
            Tours.add(this, trip, Tours.kindOf(mode), Tours.RECORDED, start)
        }
    }

    /**
     * Write the GPX to Documents/Swiss Bikers and Pedestrians Map/ via MediaStore.
     * Returns the file name, or null if the file could not be created.
     */
    private fun save(): String? {
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date(state.value.startedAt))
        // The file name joins the start-time stamp with the lower-cased mode name.
        val name = "${stamp}_${mode.name.lowercase()}.gpx"
        // If MediaStore refuses the entry or the file cannot be written, the method returns null
        // and the name is not reported.
        return Documents.save(this, name, "application/gpx+xml", Gpx.write(name, pts).toByteArray())?.let { name }
    }
}
