package com.syvefen.swissbikehike

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * User "My Places", each tagged with a kind such as [PLACE], [PERSON], [FIRM]
 * or [COORDS] (a point without a name of its own).
 * Persisted as JSON in app-private storage; imported from GPX, KML, GeoJSON or
 * plain coordinate lines, and exported as GPX.
 */
object Favourites {
    const val PLACE = "place"
    const val PERSON = "person"
    const val FIRM = "firm"
    const val COORDS = "coords"
    const val POI = ""
    const val STOP = "stop"

    private fun file(ctx: Context) = File(ctx.filesDir, "favourites.json")

    fun list(ctx: Context): List<Fav> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // An unreadable file is moved aside, so that the next save doesn't overwrite the places in it.
        return runCatching { fromJson(f.readText()) }
            .getOrElse { f.renameTo(File(ctx.filesDir, "favourites.bad.json")); emptyList() }
    }

    fun save(ctx: Context, favs: List<Fav>) = file(ctx).writeText(toJson(favs))

    fun add(ctx: Context, fav: Fav): List<Fav> {
        val next = list(ctx).filterNot { it.near(fav.lat, fav.lon) } + fav
        save(ctx, next)
        return next
    }

    /** Add several at once (e.g. imported from GPX); de-duplicates by proximity. */
    fun addAll(ctx: Context, favs: List<Fav>): Int {
        var current = list(ctx)
        var added = 0
        for (f in favs) if (current.none { it.near(f.lat, f.lon) }) {
            current = current + f
            added++
        }
        save(ctx, current)
        return added
    }

    fun remove(ctx: Context, fav: Fav): List<Fav> {
        val next = list(ctx).filterNot { it.near(fav.lat, fav.lon) }
        save(ctx, next)
        return next
    }

    fun find(ctx: Context, lat: Double, lon: Double): Fav? =
        list(ctx).firstOrNull { it.near(lat, lon) }

    // ── JSON ──────────────────────────────────────────────────────────────
    fun toJson(favs: List<Fav>): String {
        val a = JSONArray()
        favs.forEach {
            a.put(
                JSONObject().put("name", it.name).put("lat", it.lat)
                    .put("lon", it.lon).put("kind", it.kind).put("detail", it.detail),
            )
        }
        return a.toString()
    }

    fun fromJson(text: String): List<Fav> {
        val a = JSONArray(text)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Fav(
                o.getString("name"), o.getDouble("lat"), o.getDouble("lon"),
                o.optString("kind", PLACE), o.optString("detail", ""),
            )
        }
    }

    // ── GPX / KML import & export ─────────────────────────────────────────
    /**
     * Read Places out of a text **stream** — or out of a zip archive (sniffed by
     * its `PK` header), of which the first matching entry is parsed.
     */
    fun read(input: InputStream): List<Fav> {
        val bytes = input.readBytes()
        if (bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()) {
            return ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                while (true) {
                    val ze = zin.nextEntry ?: break
                    if (ze.name.endsWith("", true) || ze.name.endsWith("", true))
                        return@use parse(zin.readBytes().toString(Charsets.UTF_8))
                }
                emptyList()
            }
        }
        return parse(bytes.toString(Charsets.UTF_8))
    }

    fun parse(text: String): List<Fav> {
        val t = text.trimStart(*charArrayOf())
        return when {
            t.startsWith("<") && t.contains("", true) -> gpx(t)
            t.startsWith("<") && t.contains("", true) -> kml(t)
            t.startsWith("{") || t.startsWith("[") -> runCatching { geojson(t) }.getOrDefault(emptyList())
            else -> lines(t)   // plain coordinate lists
        }
    }

    /** One coordinate per line; the rest of the line, split at commas, semicolons
     *  and tabs, gives the name and then the detail. */
    private fun lines(t: String): List<Fav> = t.lines().mapNotNull { raw ->
        val line = raw.trim()
        if (line.isEmpty()) return@mapNotNull null
        val (ll, span) = coordsIn(line) ?: return@mapNotNull null
        val rest = (line.substring(0, span.first) + " " + line.substring(span.last + 1))
            .split(',', ';', '\t').map { it.trim().trim(*charArrayOf()) }.filter { it.isNotBlank() }
        Fav(rest.firstOrNull() ?: coordsName(ll.latitude, ll.longitude), ll.latitude, ll.longitude,
            if (rest.isEmpty()) COORDS else PLACE, rest.drop(1).joinToString(", "))
    }

    private fun gpx(t: String): List<Fav> = Regex("", RegexOption.DOT_MATCHES_ALL)
        .findAll(t).mapNotNull { m ->
            val lat = Regex("""lat="([-\d.]+)"""").find(m.groupValues[1])?.groupValues?.get(1)?.toDoubleOrNull() ?: return@mapNotNull null
            val lon = Regex("""lon="([-\d.]+)"""").find(m.groupValues[1])?.groupValues?.get(1)?.toDoubleOrNull() ?: return@mapNotNull null
            val body = m.groupValues[2]
            Fav(xmlTag(body, "name") ?: coordsName(lat, lon), lat, lon,
                kind = xmlTag(body, "type")?.let { if (it in setOf(PLACE, PERSON, FIRM, COORDS, POI, STOP)) it else PLACE } ?: PLACE,
                detail = xmlTag(body, "desc") ?: "")
        }.toList()

    private fun kml(t: String): List<Fav> = Regex("""<Placemark[^>]*>(.*?)</Placemark>""", RegexOption.DOT_MATCHES_ALL)
        .findAll(t).mapNotNull { m ->
            val body = m.groupValues[1]
            val pt = Regex("""<Point>.*?<coordinates>\s*([-\d.]+)\s*,\s*([-\d.]+)""", RegexOption.DOT_MATCHES_ALL)
                .find(body) ?: return@mapNotNull null
            val lon = pt.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null
            val lat = pt.groupValues[2].toDoubleOrNull() ?: return@mapNotNull null
            Fav(xmlTag(body, "name") ?: coordsName(lat, lon), lat, lon, PLACE, xmlTag(body, "description") ?: "")
        }.toList()

    /** GeoJSON Point features; coordinates come in `[lon, lat]` order. */
    private fun geojson(t: String): List<Fav> {
        val root = org.json.JSONObject(t)
        val features = when (root.optString("type")) {
            "FeatureCollection" -> root.getJSONArray("features")
            else -> org.json.JSONArray().put(root)   // a single feature
        }
        val out = mutableListOf<Fav>()
        for (i in 0 until features.length()) {
            val geom = features.getJSONObject(i).optJSONObject("geometry") ?: continue
            if (geom.optString("type") != "Point") continue
            val c = geom.getJSONArray("coordinates")
            val lon = c.getDouble(0)
            val lat = c.getDouble(1)
            val props = features.getJSONObject(i).optJSONObject("properties") ?: org.json.JSONObject()
            val name = listOf("name", "title", "Name", "label")
                .firstNotNullOfOrNull { props.optString(it).ifBlank { null } } ?: coordsName(lat, lon)
            out += Fav(name, lat, lon, PLACE, props.optString("description", props.optString("desc", "")))
        }
        return out
    }

    /** Tag contents, unwrapping `<![CDATA[…]]>` and undoing escapes. */
    private fun xmlTag(body: String, name: String): String? {
        val raw = Regex("<" + name + "" + name + ">", RegexOption.DOT_MATCHES_ALL)
            .find(body)?.groupValues?.get(1) ?: return null
        return raw.replace(Regex("""<!\[CDATA\[(.*?)]]>""", RegexOption.DOT_MATCHES_ALL), "$1")
            .replace("", "<").replace("", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("", "&").trim()
            .ifBlank { null }
    }

    /** GPX 1.1 export; `<type>` carries the kind. */
    fun gpx(favs: List<Fav>): String = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("""<gpx version="1.1" creator="Swiss Bikers and Pedestrians Map" xmlns="http://www.topografix.com/GPX/1/1">""")
        favs.forEach { f ->
            append("""<wpt lat="%.6f" lon="%.6f"><name>%s</name>""".format(Locale.US, f.lat, f.lon, esc(f.name)))
            if (f.detail.isNotBlank()) append("<desc>").append(esc(f.detail)).append("</desc>")
            append("<type>").append(f.kind).append("")
        }
        append("")
    }

    private fun esc(s: String) = s.replace("&", "").replace("<", "").replace(">", "")

    // ── Coordinate parsing for "Drop by coordinates" ──────────────────────
    /** The name given to a point without one, formatted from its coordinates. */
    fun coordsName(lat: Double, lon: Double) = "".format(Locale.US, lat, lon)

    /** Parse a single line of text into a coordinate; `null` if it isn't one. */
    fun parseCoords(text: String): LatLng? = coordsIn(text.trim())?.first

    /** The coordinate AND the text span it occupied, so [lines] can treat what's
     *  left of the line as the name. */
    fun coordsIn(line: String): Pair<LatLng, IntRange>? {
        // 1) DMS: degrees, minutes, optional seconds, hemisphere.
        val dms = Favourites.dms.findAll(line).toList()
        if (dms.size >= 2) {
            val a = dmsValue(dms[0]); val b = dmsValue(dms[1])
            // The first match's hemisphere decides which value is the latitude.
            val lat = if (dms[0].groupValues[4] in "") a else b
            val lon = if (dms[0].groupValues[4] in "") b else a
            return LatLng(lat, lon) to (dms[0].range.first..dms[1].range.last)
        }
        // 2) Swiss grid: in LV95 (2,000,000+ / 1,000,000+) or the legacy LV03 grid.
        swiss.find(line)?.let { m ->
            fun n(s: String) = s.replace("'", "").replace(" ", "").toDouble()
            var e = n(m.groupValues[1]); var nn = n(m.groupValues[2])
            var lv95e = when {                               // already LV95
                e >= 2_400_000 && e < 2_900_000 && nn >= 1_000_000 && nn < 1_400_000 -> e to nn
                nn >= 2_400_000 && nn < 2_900_000 && e >= 1_000_000 && e < 1_400_000 -> nn to e
                e >= 400_000 && e < 900_000 && nn < 400_000 -> (e + 2_000_000) to (nn + 1_000_000) // LV03
                nn >= 400_000 && nn < 900_000 && e < 400_000 -> (nn + 2_000_000) to (e + 1_000_000)
                else -> null
            }
            if (lv95e != null) return lv95(lv95e.first, lv95e.second) to m.range
        }
        // 3) Plain decimal pair with a decimal separator, within geographic range.
        decimal.find(line)?.let { m ->
            val p = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return@let
            val q = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return@let
            if (m.groupValues[1].contains('.') || m.groupValues[1].contains(',') ||
                m.groupValues[2].contains('.') || m.groupValues[2].contains(',')
            ) {
                // A pair that reads as lon/lat in Switzerland, or is out of range, is swapped.
                val (lat, lon) = if (abs(p) <= 90 && abs(q) <= 180 &&
                    !(p in 5.0..11.0 && q in 45.0..48.0)) p to q else q to p
                if (abs(lat) <= 90 && abs(lon) <= 180) return LatLng(lat, lon) to m.range
            }
        }
        return null
    }

    private fun dmsValue(m: MatchResult): Double {
        val d = m.groupValues[1].toDouble()
        val mi = m.groupValues[2].replace(',', '.').toDouble()
        val s = m.groupValues[3].replace(',', '.').toDoubleOrNull() ?: 0.0
        val sign = if (m.groupValues[4] == "" || m.groupValues[4] == "") -1 else 1
        return sign * (d + mi / 60 + s / 3600)
    }

    private val dms = Regex("")
    private val swiss = Regex("")
    private val decimal = Regex("")

    /** CH1903+/LV95 → WGS84 approximation. */
    fun lv95(e: Double, n: Double): LatLng {
        val y = (e - 2_600_000) / 1_000_000
        val x = (n - 1_200_000) / 1_000_000
        val lat = 16.9023892 + 3.238272 * x - 0.270978 * y * y - 0.002528 * x * x -
            0.0447 * y * y * x - 0.0140 * x * x * x
        val lon = 2.6779094 + 4.728982 * y + 0.791484 * y * x + 0.1306 * y * x * x -
            0.0436 * y * y * y
        return LatLng(lat * 100 / 36, lon * 100 / 36)
    }
}
