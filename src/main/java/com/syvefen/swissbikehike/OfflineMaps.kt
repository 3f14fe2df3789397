/*
 * Wraps MapLibre's offline storage for one country-wide tile region, and checks the active
 * network's capabilities. Each callback-based MapLibre call becomes a suspend function: it
 * switches to the main thread and resumes a continuation exactly once. Every error callback
 * resumes with an empty, null or false result rather than throwing. The usual order is packStyle,
 * which builds a style without closure sources, and then ensureCountry, which stores that style
 * under STYLE_URL and finds or creates the region labelled COUNTRY_NAME. Regions are told apart
 * only by their metadata bytes, and signature joins the remote tile URLs with their validators.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * MapLibre's on-device offline storage for the map tiles.
 *
 * There is one saved region, covering the country, whose style is stored under a single stable URL.
 */
object OfflineMaps {
    /** Deliberately unresolvable. The packed style is stored under this URL and the region
     *  points at it, so it must stay stable. */
    const val STYLE_URL = "https://offline-style.example/style.json"
    /**
     * The UTF-8 bytes of this label become the region's metadata, and country and legacy match on
     * it, so changing it makes an existing country region count as legacy.
     */
    const val COUNTRY_NAME = "Letters and symbols"

    /**
     * Both zoom bounds go into the tile pyramid definition that ensureCountry builds.
     */
    const val MIN_ZOOM = 0.0
    const val MAX_ZOOM = 14.0

    /** North, east, south and west edges. */
    val COUNTRY: LatLngBounds = LatLngBounds.from(47.81, 10.50, 45.81, 5.95)

    /** Raises MapLibre's tile count limit so that the whole country fits. */
    fun manager(ctx: Context): OfflineManager =
        OfflineManager.getInstance(ctx).apply { setOfflineMapboxTileCountLimit(2_000_000L) }

    /**
     * A null array from onList also becomes an empty list, so callers cannot tell no regions apart
     * from an error.
     */
    suspend fun list(ctx: Context): List<OfflineRegion> = withContext(Dispatchers.Main) {
        suspendCoroutine { cont ->
            manager(ctx).listOfflineRegions(
                object : OfflineManager.ListOfflineRegionsCallback {
                    override fun onList(offlineRegions: Array<out OfflineRegion>?) =
                        cont.resume(offlineRegions?.toList() ?: emptyList())

                    /** A failed read is reported as empty. */
                    override fun onError(error: String) = cont.resume(emptyList())
                }
            )
        }
    }

    /**
     * Gives null both when MapLibre reports no status and when the lookup fails.
     */
    suspend fun status(r: OfflineRegion): OfflineRegionStatus? = withContext(Dispatchers.Main) {
        suspendCoroutine { cont ->
            r.getStatus(
                object : OfflineRegion.OfflineRegionStatusCallback {
                    override fun onStatus(status: OfflineRegionStatus?) = cont.resume(status)
                    override fun onError(error: String?) = cont.resume(null)
                }
            )
        }
    }

    /**
     * Regions without metadata get the fallback "area", which never equals COUNTRY_NAME, so they
     * are counted by legacy.
     */
    fun name(r: OfflineRegion): String =
        r.metadata?.toString(Charsets.UTF_8) ?: "area"

    /** The saved country region, found by its metadata label. */
    suspend fun country(ctx: Context): OfflineRegion? =
        list(ctx).firstOrNull { name(it) == COUNTRY_NAME }

    /** Any saved regions other than the country one. */
    suspend fun legacy(ctx: Context): List<OfflineRegion> =
        list(ctx).filter { name(it) != COUNTRY_NAME }

    /** From the saved base style, with the closure sources and the layers drawing from them
     *  left out. */
    suspend fun packStyle(ctx: Context): String {
        // getJSONObject and getJSONArray throw JSONException if the built style lacks "sources" or
        // "layers".
        val json = JSONObject(MapStyle.build(MapStyle.baseStyle(ctx), false))
        val sources = json.getJSONObject("sources")
        // The ids are copied into a list before removal so the keys iterator is not changed while
        // it is walked. For example, "closures" and "closures-2" would both be dropped.
        val closures = sources.keys().asSequence().filter { it.startsWith("closures") }.toList()
        for (id in closures) sources.remove(id)
        val layers = json.getJSONArray("layers")
        val kept = JSONArray()
        for (i in 0 until layers.length()) {
            val layer = layers.getJSONObject(i)
            // Keeps every layer whose source is not one of the removed ids, including layers with
            // no source key.
            if (layer.optString("source") !in closures) kept.put(layer)
        }
        // Replaces the layers array with the filtered copy, and the kept layers stay in their
        // original draw order.
        json.put("layers", kept)
        return json.toString()
    }

    /** Stores the style under STYLE_URL and returns the region covering the country, which is
     *  created if it does not exist. */
    suspend fun ensureCountry(ctx: Context, style: String): OfflineRegion? = withContext(Dispatchers.Main) {
        // This is in epoch seconds, and the stored style expires ten years later, at now +
        // 315,360,000.
        val now = System.currentTimeMillis() / 1000
        // The style is rewritten on every call, even when the region already exists, so a newly
        // packed style lands under the same URL the region already uses.
        manager(ctx).putResourceWithUrl(
            STYLE_URL,
            style.toByteArray(Charsets.UTF_8),
            now,
            now + 10L * 365 * 24 * 60 * 60,
            null,
            false,
        )
        // An existing country region is returned as is. A new one is created only when none
        // matches, using the screen density as its pixel ratio, and a creation error yields null.
        country(ctx) ?: suspendCoroutine<OfflineRegion?> { cont ->
            manager(ctx).createOfflineRegion(
                OfflineTilePyramidRegionDefinition(
                    STYLE_URL, COUNTRY, MIN_ZOOM, MAX_ZOOM, ctx.resources.displayMetrics.density,
                ),
                COUNTRY_NAME.toByteArray(Charsets.UTF_8),
                object : OfflineManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) = cont.resume(offlineRegion)
                    override fun onError(error: String) = cont.resume(null)
                },
            )
        }
    }

    /** What identifies the pack's content: the remote tile URLs and their validators. No
     *  validator at all means an honest "unknown", never a false green. */
    suspend fun signature(ctx: Context): String? {
        val tiles = MapFiles.of(MapStyle.baseStyle(ctx))
        if (tiles.isEmpty()) return null
        // The return inside map leaves signature itself, so one tile without a validator makes the
        // whole result null.
        val fingerprints = tiles.map { Offline.validator(it.remote) ?: return null }
        // Lists all URLs first and then all validators; for example, tiles a and b with validators
        // x and y give "a|b|x|y".
        return (tiles.map { it.remote } + fingerprints).joinToString("|")
    }

    /** Marks the region's stored resources as expired. */
    suspend fun invalidate(r: OfflineRegion): Boolean = withContext(Dispatchers.Main) {
        // Resolves true only after onInvalidate, and false on any error.
        suspendCoroutine { cont ->
            r.invalidate(
                object : OfflineRegion.OfflineRegionInvalidateCallback {
                    override fun onInvalidate() = cont.resume(true)
                    override fun onError(error: String) = cont.resume(false)
                }
            )
        }
    }

    /**
     * With the default roaming = true, a roaming network counts; passing false also requires
     * NOT_ROAMING. No active network, or no capabilities for it, gives false.
     */
    fun connected(ctx: Context, roaming: Boolean = true): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (roaming || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
    }

    /**
     * True only for an active network that has internet capability and is not metered.
     */
    fun unmetered(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * Resolves true once MapLibre confirms the deletion, and false on error.
     */
    suspend fun delete(r: OfflineRegion): Boolean = withContext(Dispatchers.Main) {
        suspendCoroutine { cont ->
            r.delete(
                object : OfflineRegion.OfflineRegionDeleteCallback {
                    override fun onDelete() = cont.resume(true)
                    override fun onError(error: String) = cont.resume(false)
                }
            )
        }
    }
}
