/*
 * Queries geo.admin's identify service for ASTRA closure and detour features near a tapped point
 * and turns them into Closure records. The at function builds the request from the point, the
 * visible extent and canvas size, fetches it on the IO dispatcher and passes the body to parse
 * with the language from lang. parse drops duplicate features, picks each text field in that
 * language with fallbacks via loc, and puts closures ahead of detours. A null result means the
 * request or parsing failed, while an empty list means nothing was found.
 */
package com.syvefen.swissbikehike

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Trail closures and detours on Swiss hiking, cycling and mountain-bike routes,
 *  queried from geo.admin's ASTRA layers through the identify endpoint. */
object Closures {

    /** geo.admin layer ids of closures and detours. */
    const val WALK = "ch.astra.wanderland-sperrungen_umleitungen"
    const val BIKE = "ch.astra.veloland-sperrungen_umleitungen"
    const val MTB = "ch.astra.mountainbikeland-sperrungen_umleitungen"

    data class Closure(
        val id: String,         // layer-qualified feature id (dedupe)
        val detour: Boolean,    // sperrungen_type is "detour"
        val kind: String,       // localized sperrungen_type
        val title: String,
        val reason: String,
        val duration: String,   // validity period
        val text: String,       // abstract
        val source: String,     // content_provider
        val link: String,       // url1_link if it is an http link, else empty
    )

    /** Supported language code, falling back to "en". */
    fun lang(l: String = Locale.getDefault().language): String =
        l.takeIf { it in setOf("de", "fr", "it", "en") } ?: "en"

    /** Closures on these layers around the given point within the map view
     *  (west/south/east/north + canvas size + tolerance in pixels);
     *  null when the request or parsing fails. Never throws. */
    suspend fun at(
        layers: List<String>,
        lat: Double, lon: Double,
        west: Double, south: Double, east: Double, north: Double,
        widthPx: Int, heightPx: Int, tolerancePx: Int,
    ): List<Closure>? = withContext(Dispatchers.IO) {
        val lg = lang()
        // The server uses mapExtent and imageDisplay to turn the pixel tolerance into map
        // distance; geometry is given as lon,lat, and all layers go into one comma-separated all:
        // list.
        val url = "https://api3.geo.admin.ch/rest/services/all/MapServer/identify" +
            "?geometryType=esriGeometryPoint&geometry=$lon,$lat&sr=4326" +
            "&imageDisplay=$widthPx,$heightPx,96" +
            "&mapExtent=$west,$south,$east,$north&tolerance=$tolerancePx" +
            "&layers=all:" + layers.joinToString(",") + "&returnGeometry=false&lang=$lg"
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 8000
            // A non-success HTTP status makes inputStream throw, which reaches the catch and
            // yields null.
            val body = try { c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
            parse(body, lg)
        } catch (_: Exception) {
            null
        }
    }

    fun parse(json: String, lang: String): List<Closure> {
        // A response without a results array counts as no closures, not as a failure.
        val results = JSONObject(json).optJSONArray("results") ?: return emptyList()
        val seen = LinkedHashMap<String, Closure>()   // dedupe by id, first one wins
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val a = r.optJSONObject("attributes") ?: r.optJSONObject("properties") ?: continue
            // Example: layer ch.astra.veloland-sperrungen_umleitungen with featureId 42 gives
            // ch.astra.veloland-sperrungen_umleitungen/42, so equal feature ids on different
            // layers stay distinct.
            val id = r.optString("layerBodId") + "/" + r.opt("featureId")
            if (id in seen) continue
            val typ = a.optString("sperrungen_type")
            seen[id] = Closure(
                id = id,
                detour = typ == "detour",
                kind = loc(a, "sperrungen_type", lang),
                title = loc(a, "title", lang),
                reason = loc(a, "reason", lang),
                duration = loc(a, "duration", lang),
                text = loc(a, "abstract", lang),
                source = loc(a, "content_provider", lang),
                link = loc(a, "url1_link", lang).let { if (it.startsWith("http")) it else "" },
            )
        }
        // sortedBy is stable and false sorts before true, so closures come before detours and each
        // group keeps response order.
        return seen.values.sortedBy { it.detour }   // real closures first
    }

    // first non-blank of <field>_<lang>, <field>_de, <field>, trimmed
    private fun loc(a: JSONObject, field: String, lg: String): String {
        // For lang fr and field title the keys tried are title_fr, title_de, then title.
        for (key in listOf("${field}_$lg", "${field}_de", field)) {
            val v = a.opt(key)
            if (v != null && v != JSONObject.NULL && v.toString().isNotBlank()) return v.toString().trim()
        }
        return ""
    }
}
