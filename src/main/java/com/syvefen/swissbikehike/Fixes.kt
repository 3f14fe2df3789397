/*
 * Location fixes through Android's LocationManager: permission check, the freshest last known
 * fix, updates from GPS and network, and the rules for which fixes to trust.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

object Fixes {
    /** A network fix is ignored while GPS has answered within this many ms. */
    private const val GPS_FRESH_MS = 10_000L

    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    /** Whether fine or coarse location access is granted. */
    fun any(ctx: Context): Boolean = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    ).any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /** The newest last known fix of GPS and network, or null. */
    @SuppressLint("MissingPermission")
    fun lastKnown(ctx: Context, mgr: LocationManager): Location? {
        if (!any(ctx)) return null
        return providers.mapNotNull { p ->
            runCatching { if (mgr.allProviders.contains(p)) mgr.getLastKnownLocation(p) else null }.getOrNull()
        }.maxByOrNull { it.time }
    }

    /** Updates every [ms] from GPS and network to [l], on the main looper. */
    @SuppressLint("MissingPermission")
    fun listen(ctx: Context, mgr: LocationManager, ms: Long, l: LocationListener) {
        if (!any(ctx)) return
        for (p in providers) runCatching {
            if (mgr.allProviders.contains(p)) mgr.requestLocationUpdates(p, ms, 0f, l, Looper.getMainLooper())
        }
    }

    fun isGps(loc: Location): Boolean = loc.provider == LocationManager.GPS_PROVIDER

    /** A non-GPS fix while GPS answered recently. */
    fun shadowed(loc: Location, lastGpsAt: Long): Boolean =
        !isGps(loc) && System.currentTimeMillis() - lastGpsAt < GPS_FRESH_MS

    /** Accurate to 20 m or better. */
    fun precise(loc: Location): Boolean = loc.hasAccuracy() && loc.accuracy <= 20f
}
