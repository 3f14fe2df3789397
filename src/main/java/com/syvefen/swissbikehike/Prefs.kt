/*
 * Keeps the app's persisted state in one private SharedPreferences file, with each value exposed
 * as a typed property or a keyed pair of methods. Getters fall back to defaults when a key was
 * never written. Every write goes through apply(), so the value is visible to the next read at
 * once and reaches the disk later.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.content.SharedPreferences
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

/** Persisted state: mode, camera, the offline pack bookkeeping. */
class Prefs(ctx: Context) {
    /**
     * Every property below reads and writes this single file.
     */
    private val p: SharedPreferences = ctx.getSharedPreferences("sbh", Context.MODE_PRIVATE)

    var mode: Mode
        get() = Mode.of(p.getString("mode", null))
        set(v) = p.edit().putString("mode", v.name).apply()

    /** Last camera: centre, zoom, bearing. */
    var camera: Triple<LatLng, Double, Double>
        get() = Triple(
            LatLng(p.getFloat("lat", 46.52f).toDouble(), p.getFloat("lon", 6.63f).toDouble()),
            p.getFloat("zoom", 12f).toDouble(),
            p.getFloat("bearing", 0f).toDouble(),
        )
        set(v) = p.edit()
            .putFloat("lat", v.first.latitude.toFloat())
            .putFloat("lon", v.first.longitude.toFloat())
            .putFloat("zoom", v.second.toFloat())
            .putFloat("bearing", v.third.toFloat()).apply()

    /** The last bounds stored for the map, or null if none were; setting null keeps the old ones. */
    var lastBounds: LatLngBounds?
        get() = if (!p.contains("b_n")) null else LatLngBounds.from(
            p.getFloat("b_n", 0f).toDouble(), p.getFloat("b_e", 0f).toDouble(),
            p.getFloat("b_s", 0f).toDouble(), p.getFloat("b_w", 0f).toDouble(),
        )
        set(v) {
            // Storing null writes nothing, so the bounds saved earlier stay readable.
            if (v == null) return
            // All four edges are written in one edit, because the getter checks only for b_n
            // before reading the other three.
            p.edit()
                .putFloat("b_n", v.latitudeNorth.toFloat()).putFloat("b_e", v.longitudeEast.toFloat())
                .putFloat("b_s", v.latitudeSouth.toFloat()).putFloat("b_w", v.longitudeWest.toFloat()).apply()
        }

    /**
     * Surrounding spaces are trimmed on write, and an unset key reads as "".
     */
    var directoryKey: String
        get() = p.getString("directory_key", "") ?: ""
        set(v) = p.edit().putString("directory_key", v.trim()).apply()

    /**
     * Zero means nothing was ever fetched.
     */
    var offlineRefreshed: Long          // when anything was last (re)fetched, millis
        get() = p.getLong("offline_refreshed", 0)
        set(v) = p.edit().putLong("offline_refreshed", v).apply()

    var offlineRefreshStatus: String    // the summary line of the last refresh
        get() = p.getString("offline_refresh_status", "") ?: ""
        set(v) = p.edit().putString("offline_refresh_status", v).apply()

    /** The last full status report of the packs. */
    var packStatus: String
        get() = p.getString("pack_status", "") ?: ""
        set(v) = p.edit().putString("pack_status", v).apply()

    /** Whether places are shown on the map. */
    var placesOnMap: Boolean
        get() = p.getBoolean("places_on_map", false)
        set(v) = p.edit().putBoolean("places_on_map", v).apply()

    /** The night setting, "off" by default. */
    var night: String
        get() = p.getString("night", "off") ?: "off"
        set(v) = p.edit().putString("night", v).apply()

    /** Why the last fetch of [key] failed, or "" if nothing was stored. */
    fun failure(key: String) = p.getString("fail_$key", "") ?: ""
    /**
     * Each key has its own entry under the "fail_" prefix; writing "" makes it read the same as
     * never failed.
     */
    fun setFailure(key: String, text: String) = p.edit().putString("fail_$key", text).apply()

    /** The stored id of a download in flight (-1 = none). */
    fun downloadId(name: String) = p.getLong("dl_$name", -1L)
    /**
     * Writing -1 makes the entry read as no download in flight.
     */
    fun setDownloadId(name: String, id: Long) = p.edit().putLong("dl_$name", id).apply()
}
