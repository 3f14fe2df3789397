/*
 * Guides along a trip or a transit journey in a foreground service and publishes each step through
 * a shared `StateFlow`, as RecordService does for recordings. The trip or journey is handed over in
 * the companion, since neither travels in an intent. Each fix updates the distances, the next two
 * turns and the ETA; a trip left by more than OFF_M is routed again from the position, a missed
 * connection is planned again. `stop` keeps the fixes as a trip record in Trips.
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
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng

/** Foreground service for turn-by-turn and transit guidance. UI bridges via [state]. */
class NavService : Service(), LocationListener {

    companion object {
        val state = MutableStateFlow(NavState())
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        private const val CHANNEL = "nav"
        private const val NOTIF_ID = 2
        /** a trip is routed again once the position is this far off it */
        const val OFF_M = 50.0
        /** guidance ends this close to the end of the trip */
        const val ARRIVED_M = 30.0

        private var pendingTrip: Trip? = null
        private var pendingJourney: Journey? = null
        private var pendingMode = Mode.BIKE

        fun start(ctx: Context, t: Trip, mode: Mode) {
            pendingTrip = t; pendingJourney = null; pendingMode = mode
            send(ctx)
        }
        fun startTransit(ctx: Context, j: Journey) {
            pendingTrip = null; pendingJourney = j; pendingMode = Mode.TRANSIT
            send(ctx)
        }
        private fun send(ctx: Context) = ContextCompat.startForegroundService(ctx,
            Intent(ctx, NavService::class.java).setAction(ACTION_START))
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, NavService::class.java).setAction(ACTION_STOP))
        }

        /** Metres under 1 km as whole metres, else kilometres with one decimal. */
        fun navM(m: Double): String =
            if (m < 1000) "${m.roundToInt()} m" else String.format(Locale.getDefault(), "%.1f km", m / 1000)

        /** A text arrow for a turn command, matching the pictograms of TurnArrowView. */
        fun glyph(cmd: Int): String = when (cmd) {
            2 -> "←"; 5 -> "→"
            3, 8, 17 -> "↖"; 6, 9, 18 -> "↗"
            4 -> "↙"; 7 -> "↘"
            10, 11, 15 -> "↶"
            13, 14 -> "⟳"
            100 -> "⚑"
            else -> "↑"
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val pts = ArrayList<TrackPoint>()
    private var guide: TransitGuide? = null
    private var startedAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, id: Int): Int {
        when (intent?.action) {
            ACTION_START -> begin()
            ACTION_STOP -> finish()
        }
        return START_STICKY
    }

    private fun begin() {
        val t = pendingTrip
        val j = pendingJourney
        if (t == null && j == null) { stopSelf(); return }
        pts.clear(); startedAt = System.currentTimeMillis()
        guide = j?.let { TransitGuide(it) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.nav_channel), NotificationManager.IMPORTANCE_LOW))
        val n = notification(getString(R.string.nav_starting))
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(NOTIF_ID, n)
        // Without fine-location permission guidance still runs; transit then follows the timetable.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED)
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this)
        state.value = NavState(running = true, mode = pendingMode, trip = t, tripVersion = 1,
            leftM = t?.distanceM?.toDouble() ?: -1.0, journey = j,
            guide = j?.let { transitGuide(null, System.currentTimeMillis()) })
    }

    private fun notification(text: String): Notification = NotificationCompat
        .Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_directions)
        .setContentTitle(getString(R.string.nav_channel))
        .setContentText(text)
        .setContentIntent(PendingIntent.getActivity(this, 0,
            Intent(this, MapActivity::class.java).putExtra(MapActivity.EXTRA_MODE, pendingMode.name),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        .addAction(0, getString(R.string.stop), PendingIntent.getService(this, 1,
            Intent(this, NavService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE))
        .setOngoing(true).setOnlyAlertOnce(true).build()

    override fun onLocationChanged(loc: Location) {
        val cur = state.value
        if (!cur.running) return
        val ele = if (loc.hasAltitude()) loc.altitude else Double.NaN
        pts.add(TrackPoint(loc.latitude, loc.longitude, ele, loc.time))
        val here = LatLng(loc.latitude, loc.longitude)
        val now = System.currentTimeMillis()
        state.value = when {
            cur.journey != null -> NavState(true, cur.mode, null, cur.tripVersion, loc,
                journey = cur.journey, guide = transitGuide(here, now), rerouting = state.value.rerouting,
                eta = Itineraries.clock(cur.journey.arr))
            cur.trip != null -> tripState(cur, cur.trip, loc, here, now)
            else -> cur
        }
    }

    /** Distances, next turns and ETA along the trip; starts a new route when far off it. */
    internal fun tripState(cur: NavState, t: Trip, loc: Location?, here: LatLng, now: Long): NavState {
        val a = t.along(here)
        val total = t.cum.last()
        val leftM = (total - a.doneM).coerceAtLeast(0.0)
        val eta = if (total > 0) Itineraries.clock(now + (t.seconds * leftM / total * 1000).toLong()) else ""
        val ahead = t.turns.filter { it.index > a.index }
        val next = ahead.getOrNull(0)
        val after = ahead.getOrNull(1)
        val off = !t.fromGpx && a.offM > OFF_M
        if (off && !cur.rerouting) reroute(t, here)
        return NavState(true, cur.mode, t, cur.tripVersion, loc, a.doneM, leftM,
            next, next?.let { t.cum[it.index] - a.doneM } ?: 0.0,
            after, after?.let { t.cum[it.index] - a.doneM } ?: 0.0,
            leftM < ARRIVED_M, a.offM, off || cur.rerouting, eta)
    }

    /** Routes again from here through the stops not yet reached. */
    private fun reroute(t: Trip, here: LatLng) {
        val rest = t.stops.filterIndexed { i, _ -> t.stopIdx[i] > t.nearest(here) }.ifEmpty { listOf(t.stops.last()) }
        scope.launch {
            val nt = runCatching {
                Trip.fromRoute(Router.route(this@NavService, state.value.mode, listOf(here) + rest.map { it.at }), rest)
            }.getOrNull()
            val cur = state.value
            if (!cur.running) return@launch
            state.value = if (nt == null) NavState(true, cur.mode, t, cur.tripVersion, cur.location,
                cur.doneM, cur.leftM, cur.next, cur.toTurnM, cur.after, cur.afterM, false, cur.offM, false, cur.eta)
            else NavState(true, cur.mode, nt, cur.tripVersion + 1, cur.location, leftM = nt.distanceM.toDouble())
        }
    }

    /** The transit instruction for now; a missed connection is planned again to the destination. */
    private fun transitGuide(here: LatLng?, now: Long): Guide {
        val g = guide ?: return Guide("", "", false)
        val j = g.journey
        return when (val s = g.step(here, now)) {
            is TransitGuide.Step.Walk -> {
                val to = if (s.last) j.destination.name else j.legs[s.leg].to.name
                Guide(getString(R.string.nav_walk_to, to), s.distM?.let { navM(it) }.orEmpty(), false)
            }
            is TransitGuide.Step.Board -> {
                val leg = j.legs[s.leg]
                val mins = ((leg.dep - now) / 60_000L).toInt()
                val detail = listOfNotNull(getString(R.string.nav_towards, leg.headsign),
                    getString(R.string.nav_leaves, Itineraries.clock(leg.dep)) + " (" +
                        (if (mins <= 0) getString(R.string.nav_now) else getString(R.string.nav_in_min, mins)) + ")",
                    leg.platDep.takeIf { it.isNotBlank() }?.let { getString(R.string.nav_platform, it) })
                val title = getString(R.string.nav_board, leg.line)
                Guide(if (s.change) getString(R.string.nav_change, leg.from.name) + " · " + title else title,
                    detail.joinToString("\n"), s.soon)
            }
            is TransitGuide.Step.Ride -> Guide(getString(R.string.nav_ride, j.legs[s.leg].to.name),
                if (s.stopsLeft == 1) getString(R.string.nav_stop_left)
                else getString(R.string.nav_stops_left, s.stopsLeft), false)
            is TransitGuide.Step.GetOff -> Guide(getString(R.string.nav_get_off),
                getString(R.string.nav_get_off_at, j.legs[s.leg].to.name), true)
            is TransitGuide.Step.Missed -> { replan(here, now); Guide(getString(R.string.nav_missed), "", true) }
            is TransitGuide.Step.Arrived -> Guide(getString(R.string.arrived), j.destination.name, false)
        }
    }

    private fun replan(here: LatLng?, now: Long) {
        val g = guide ?: return
        if (state.value.rerouting) return
        val from = here ?: g.journey.legs.first().from.at
        val dest = g.journey.destination
        state.value = state.value.let { NavState(true, it.mode, null, it.tripVersion, it.location,
            rerouting = true, eta = it.eta, journey = it.journey, guide = it.guide) }
        scope.launch {
            val nj = runCatching { Planner.plan(this@NavService, from, dest.at, now) }.getOrNull()?.firstOrNull()
            val cur = state.value
            if (!cur.running) return@launch
            if (nj == null) {
                state.value = NavState(true, cur.mode, null, cur.tripVersion, cur.location, eta = cur.eta,
                    journey = cur.journey, guide = Guide(getString(R.string.nav_replan_failed), "", true))
                return@launch
            }
            g.restart(nj)
            state.value = NavState(true, cur.mode, null, cur.tripVersion + 1, cur.location,
                eta = Itineraries.clock(nj.arr), journey = nj, guide = transitGuide(here, System.currentTimeMillis()))
        }
    }

    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    @Deprecated("Deprecated in Java") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}

    private fun finish() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        scope.cancel()
        val cur = state.value
        val dest = cur.trip?.name ?: cur.journey?.destination?.name.orEmpty()
        val kept = runCatching { Trips.add(this, startedAt, cur.mode, dest, pts.toList()) }.getOrNull()
        pendingTrip = null; pendingJourney = null
        state.value = NavState(mode = cur.mode, kept = kept)
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
