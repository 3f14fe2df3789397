/*
 * Turns the bytes of a track export into a list of Imported routes. read sniffs the content and
 * sends it to the binary FIT decoder, to the zip walker or to text, which picks a GPX, KML, TCX or
 * GeoJSON reader from how the document opens. Each reader builds TrackPoints with NaN for a
 * missing elevation and 0 for a missing time. read then passes every route through clean, drops
 * routes left with fewer than two points, and fills blank names from the file name. The XML
 * readers share blocks, tag and attr, which find elements by plain string search.
 */
package com.syvefen.swissbikehike

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * Reads a track export (GPX, KML, TCX, GeoJSON, FIT, or the text formats inside a zip/KMZ) into a
 * plain list of imported routes. The XML formats are read with tolerant regex/substring matching
 * rather than a full parser; FIT is read with a narrow binary decoder that only interprets record
 * messages (global 20) and the sport field of messages 12 and 18, and skips every other message by
 * its declared size.
 */
object Tracks {

    // Up to this many points a track is kept as is; past it, line-simplification kicks in so a
    // finely-sampled route can't freeze the map.
    const val MAX_POINTS = 4000

    fun read(bytes: ByteArray, fileName: String = ""): List<Imported> {
        // Directory and extension are cut and underscores become spaces, so "tracks/Alp_Tour.gpx"
        // gives the stem "Alp Tour".
        val stem = fileName.substringAfterLast('/').substringBeforeLast('.').replace('_', ' ').trim()
        // The FIT signature is tested before the zip one, and anything matching neither is decoded
        // as UTF-8 text.
        val found: List<Imported> = when {
            // FIT files carry ".FIT" at bytes 8..11; a failed FIT decode yields no routes.
            bytes.size > 12 && bytes[8] == '.'.code.toByte() && bytes[9] == 'F'.code.toByte()
                && bytes[10] == 'I'.code.toByte() && bytes[11] == 'T'.code.toByte() ->
                runCatching { fit(bytes) }.getOrElse { emptyList() }
            // "PK" opens a zip local file header.
            bytes.size > 2 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() ->
                zip(bytes)   // KMZ, and any zipped bundle of these
            else -> text(String(bytes, Charsets.UTF_8))
        }
        // Cleaning runs before the size filter, so a route whose points are mostly invalid is
        // dropped. Numbering uses the index among kept routes but tests found.size, so three
        // unnamed routes from "Alp_Tour.gpx" become "Alp Tour 1" to "Alp Tour 3".
        return found.map(::clean).filter { it.points.size >= 2 }.mapIndexed { i, t ->
            if (t.name.isNotBlank()) t   // keep a name carried by the document itself
            else Imported(if (found.size > 1 && stem.isNotBlank()) "$stem ${i + 1}" else stem, t.kind, t.points)
        }
    }

    /**
     * Routes from all matching entries are appended in archive order. An entry with any other
     * extension, including a FIT file or a nested zip, is skipped. An error in the zip stream
     * itself is not caught here and leaves read.
     */
    private fun zip(bytes: ByteArray): List<Imported> {
        val out = mutableListOf<Imported>()
        ZipInputStream(bytes.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val n = entry.name.lowercase(Locale.US)
                if (!entry.isDirectory && (n.endsWith(".kml") || n.endsWith(".gpx")
                        || n.endsWith(".geojson") || n.endsWith(".json") || n.endsWith(".tcx"))
                ) out += text(String(zis.readBytes(), Charsets.UTF_8))
                entry = zis.nextEntry
            }
        }
        return out
    }

    private fun text(raw: String): List<Imported> {
        // The BOM and leading whitespace are stripped so the startsWith checks see the first real
        // character.
        val t = raw.trimStart('\uFEFF', ' ', '\n', '\r', '\t')
        // Only the first 2000 characters are searched for the root element, so a very long prolog
        // before it makes the file unrecognised.
        val head = t.take(2000)
        // Any exception from a reader, such as a JSONException, turns the whole document into an
        // empty list.
        return runCatching {
            when {
                // GPX is tested first, so a head that mentions both "<gpx" and "<kml" is read as
                // GPX.
                t.startsWith("<") && head.contains("<gpx", ignoreCase = true) -> gpx(t)
                t.startsWith("<") && head.contains("<kml", ignoreCase = true) -> kml(t)
                // TrainingCenterDatabase is the TCX document root; TCX is plain XML and goes
                // through the same regex path as GPX/KML.
                t.startsWith("<") && head.contains("<TrainingCenterDatabase", ignoreCase = true) -> tcx(t)
                // Only a JSON object is read; a top-level array falls through to the empty result.
                t.startsWith("{") -> geojson(JSONObject(t))
                else -> emptyList()
            }
        }.getOrElse { emptyList() }
    }

    /** Drop invalid positions, (0,0) "null island", and consecutive duplicates; simplify huge tracks. */
    fun clean(t: Imported): Imported {
        val clean = ArrayList<TrackPoint>(t.points.size)
        for (p in t.points) {
            // Bounds are inclusive, so exactly 90 or -180 passes.
            if (p.lat.isNaN() || p.lon.isNaN() || p.lat < -90 || p.lat > 90
                || p.lon < -180 || p.lon > 180 || (p.lat == 0.0 && p.lon == 0.0)) continue
            val last = clean.lastOrNull()
            // Only neighbours are compared, so a track going A, B, A keeps all three points.
            if (last != null && last.lat == p.lat && last.lon == p.lon) continue
            clean += p
        }
        if (clean.size <= MAX_POINTS) return Imported(t.name.trim(), t.kind, clean)
        // Trip.simplify gets the cleaned points with tolerance 2.0 and returns indexes, which are
        // mapped back through clean so the kept points still carry their elevation and time.
        val kept = Trip.simplify(clean.map { LatLng(it.lat, it.lon) }, 2.0)
        return Imported(t.name.trim(), t.kind, kept.map { clean[it] })
    }

    // --- GPX ---
    private fun gpx(t: String): List<Imported> {
        val out = mutableListOf<Imported>()
        // A name in the document's metadata is the fallback for every track and route that has
        // none of its own.
        val meta = blocks(t, "metadata").firstOrNull()
        val docName = meta?.let { tag(it, "name") } ?: ""
        // All trk blocks are read before any rte block, and each block becomes one route holding
        // the points of all its segments.
        for (element in listOf("trk", "rte")) for (b in blocks(t, element)) {
            // Group 2 holds the point's attributes and group 3 its body, which is empty for a
            // self-closing point. A point without a numeric lat or lon is skipped.
            val pts = ptRe.findAll(b).mapNotNull { m ->
                val lat = attr(m.groupValues[2], "lat") ?: return@mapNotNull null
                val lon = attr(m.groupValues[2], "lon") ?: return@mapNotNull null
                TrackPoint(lat, lon, m.groupValues[3].let { tag(it, "ele")?.toDoubleOrNull() ?: Double.NaN },
                    time(tag(m.groupValues[3], "time")))
            }.toList()
            // Only the text before the first segment or point is searched, so a name or type
            // inside a point is never taken for the track's own.
            val seg = b.substringBefore("<trkseg").substringBefore("<rtept").substringBefore("<trkpt")
            out += Imported(tag(seg, "name") ?: docName, kindOf(tag(seg, "type") ?: ""), pts)
        }
        return out
    }
    /**
     * The backreference \1 makes the closing tag match the opening tag name, and the lazy body
     * stops at the first such close.
     */
    private val ptRe = Regex("<(trkpt|rtept)\\b([^>]*?)(?:/>|>(.*?)</\\1\\s*>)", RegexOption.DOT_MATCHES_ALL)
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC") }
    /**
     * OffsetDateTime handles offsets and fractional seconds. A time it rejects, such as one
     * without an offset, is read as UTC from its first 19 characters, and anything shorter or
     * unparseable gives 0.
     */
    private fun time(s: String?): Long = if (s != null && s.length >= 19)
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { iso.parse(s.take(19) + "Z")?.time ?: 0L }.getOrDefault(0L) else 0L
    /** Bucket a free-form activity type into "mtb", "bike" or "walk"; anything else gives "". */
    fun kindOf(type: String): String = type.lowercase(Locale.US).let {
        // Branch order matters: "mountain biking" contains "bik" but hits the mtb branch first;
        // "Cycling" gives "bike" and "Hiking" gives "walk".
        when { it.contains("mtb") || (it.contains("mountain") && it.contains("bik"))
            || it.contains("vtt") -> "mtb"
            it.contains("cycl") || it.contains("bik") || it.contains("ride") || it.contains("velo")
                || it.contains("vélo") || it.contains("rad") -> "bike"
            it.contains("hik") || it.contains("walk") || it.contains("run") || it.contains("foot")
                || it.contains("wander") || it.contains("march") || it.contains("rando") -> "walk"
            else -> "" }
    }

    // --- KML (LineString + Google gx:Track) ---
    private fun kml(t: String): List<Imported> {
        // Each Placemark becomes at most one route, with the points of all its LineStrings first
        // and then those of its tracks.
        val out = mutableListOf<Imported>()
        blocks(t, "Placemark").forEach { pm ->
            val pts = mutableListOf<TrackPoint>()
            // raw keeps the coordinate text exactly as written, skipping entity and CDATA
            // handling.
            blocks(pm, "LineString").forEach { ls ->
                tag(ls, "coordinates", raw = true)?.let { pts += kmlCoords(it) }
            }
            (blocks(pm, "gx:Track") + blocks(pm, "Track")).forEach { tr ->
                Regex("<(?:gx:)?coord>\\s*([-\\d.eE]+)\\s+([-\\d.eE]+)(?:\\s+([-\\d.eE]+))?")
                    .findAll(tr).forEach { c ->
                        val lon = c.groupValues[1].toDoubleOrNull() ?: return@forEach
                        // KML writes longitude before latitude; a coord that fails to parse is
                        // skipped.
                        val lat = c.groupValues[2].toDoubleOrNull() ?: return@forEach
                        // The time is always 0 because the when elements of a track are not read.
                        pts += TrackPoint(lat, lon, c.groupValues[3].toDoubleOrNull() ?: Double.NaN, 0)
                    }
            }
            // The name is looked up only before the geometry, so a name nested inside it is not
            // used.
            if (pts.size >= 2) out += Imported(
                tag(pm.substringBefore("<LineString").substringBefore("<MultiGeometry")
                    .substringBefore("<gx:"), "name") ?: "", "", pts)
        }
        return out
    }
    /**
     * Tuples are split on whitespace and hold lon,lat[,alt], so "8.5,47.3,400" gives lat 47.3, lon
     * 8.5, elevation 400; a tuple without two numbers is dropped.
     */
    private fun kmlCoords(s: String) = s.trim().split(Regex("\\s+")).mapNotNull { tok ->
        val p = tok.split(',')
        val lon = p.getOrNull(0)?.toDoubleOrNull() ?: return@mapNotNull null
        val lat = p.getOrNull(1)?.toDoubleOrNull() ?: return@mapNotNull null
        TrackPoint(lat, lon, p.getOrNull(2)?.toDoubleOrNull() ?: Double.NaN, 0)
    }

    /**
     * TCX / Training Center Database: every Trackpoint in the file goes into one route, named after
     * the first Course and typed by the Activity's Sport attribute.
     */
    private fun tcx(t: String): List<Imported> {
        // Trackpoints from every lap and activity are merged in document order, and a point
        // without numeric latitude and longitude is skipped.
        val pts = blocks(t, "Trackpoint").mapNotNull { b ->
            val lat = tag(b, "LatitudeDegrees")?.toDoubleOrNull() ?: return@mapNotNull null
            val lon = tag(b, "LongitudeDegrees")?.toDoubleOrNull() ?: return@mapNotNull null
            TrackPoint(lat, lon, tag(b, "AltitudeMeters")?.toDoubleOrNull() ?: Double.NaN, time(tag(b, "Time")))
        }
        val course = blocks(t, "Course").firstOrNull()
        // Cutting at the first Lap or Track keeps a Name nested deeper in the course from being
        // used.
        val courseHeader = course?.substringBefore("<Lap")?.substringBefore("<Track")
        val name = courseHeader?.let { tag(it, "Name") }
        // The pattern matches only when Sport is the first attribute and is in double quotes;
        // otherwise the kind is "".
        val sport = Regex("<Activity\\s+Sport=\"([^\"]*)\"").find(t)?.groupValues?.get(1) ?: ""
        // Exactly one route is always returned, even with no points; read's size filter removes
        // it.
        return listOf(Imported(name ?: "", kindOf(sport), pts))
    }

    // --- GeoJSON ---
    private fun geojson(root: JSONObject): List<Imported> {
        val out = mutableListOf<Imported>()
        // Positions are [lon, lat, ele?] and entries shorter than two are skipped. getDouble
        // throws on a non-numeric value, which empties the whole file through text.
        fun coords(a: JSONArray) = (0 until a.length()).mapNotNull { a.optJSONArray(it) }
            .filter { it.length() >= 2 }.map { TrackPoint(it.getDouble(1), it.getDouble(0),
                if (it.length() > 2 && !it.isNull(2)) it.optDouble(2, Double.NaN) else Double.NaN, 0L) }
        // Only line geometries produce routes; Point, Polygon and unknown types are ignored.
        fun geom(g: JSONObject?, name: String) {
            if (g == null) return
            when (g.optString("type")) {
                "LineString" -> out += Imported(name, "", coords(g.getJSONArray("coordinates")))
                "MultiLineString" -> { val pts = mutableListOf<TrackPoint>()
                    val ml = g.getJSONArray("coordinates")
                    for (i in 0 until ml.length()) pts += coords(ml.getJSONArray(i))
                    out += Imported(name, "", pts) }
                "GeometryCollection" -> { val gs = g.getJSONArray("geometries")
                    // Nested geometries recurse with the same name, so each line inside a
                    // collection is its own route under the feature's name.
                    for (i in 0 until gs.length()) geom(gs.getJSONObject(i), name) }
            }
        }
        // The first non-blank value among the four keys names the feature; a missing properties
        // object behaves as an empty one.
        fun feat(f: JSONObject) { val p = f.optJSONObject("properties") ?: JSONObject()
            val n = listOf("name", "title", "Name", "label").asSequence()
                .map { p.optString(it) }.firstOrNull { it.isNotBlank() } ?: ""
            geom(f.optJSONObject("geometry"), n) }
        when (root.optString("type")) {
            "FeatureCollection" -> { val fs = root.getJSONArray("features")
                for (i in 0 until fs.length()) feat(fs.getJSONObject(i)) }
            "Feature" -> feat(root)
            else -> geom(root, "")
        }
        return out
    }

    // --- FIT (binary): just enough of the wire format to pull lat/lon(/alt/time) from global
    //     message 20 (record) and the sport field of messages 12 and 18. Other messages are
    //     skipped by their declared field sizes without being interpreted. ---
    private class FitDef(val little: Boolean, val global: Int,
                         val fields: List<FitField>, val devBytes: Int)
    private class FitField(val num: Int, val size: Int)
    private fun fit(bytes: ByteArray): List<Imported> {
        /**
         * Byte 0 is the header length, so data records start right after the header.
         */
        var pos = bytes[0].toInt() and 0xFF
        val dataSize = ByteBuffer.wrap(bytes, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        /**
         * The end is clamped to the array, and stopping at header size plus data size leaves the
         * trailing CRC unread.
         */
        val end = minOf(bytes.size, pos + dataSize)
        val defs = HashMap<Int, FitDef>()
        val pts = ArrayList<TrackPoint>()
        var sport = -1
        while (pos < end) {
            val hdr = bytes[pos++].toInt() and 0xFF
            val compressed = hdr and 0x80 != 0
            // A compressed-timestamp header keeps its local type in bits 5 and 6; its time offset
            // is not used.
            val local = if (compressed) (hdr shr 5) and 0x3 else hdr and 0xF
            if (!compressed && hdr and 0x40 != 0) {
                // pos sits on the reserved byte, so pos + 1 is the architecture byte, where 0
                // means little-endian.
                val little = bytes[pos + 1].toInt() == 0
                val global = ByteBuffer.wrap(bytes, pos + 2, 2)
                    .order(if (little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN).short.toInt() and 0xFFFF
                val n = bytes[pos + 4].toInt() and 0xFF
                pos += 5
                val fields = (0 until n).map {
                    // Each field definition is 3 bytes: number, size, then a base type that is not
                    // read.
                    FitField(bytes[pos + it * 3].toInt() and 0xFF, bytes[pos + it * 3 + 1].toInt() and 0xFF)
                }
                pos += n * 3
                var devBytes = 0
                // Developer field sizes are only summed so that data messages can jump past them.
                if (hdr and 0x20 != 0) {
                    val dn = bytes[pos++].toInt() and 0xFF
                    // Developer field definitions are also 3 bytes, with the size at offset 1.
                    for (i in 0 until dn) devBytes += bytes[pos + 1 + i * 3].toInt() and 0xFF
                    pos += dn * 3
                }
                // A later definition for the same local type replaces the earlier one.
                defs[local] = FitDef(little, global, fields, devBytes)
            } else {
                val def = defs[local] ?: break   // unknown local type -> can't size the message; stop safely
                // Values reset for every data message, so a record missing a field never inherits
                // the previous record's value.
                var lat = Double.NaN; var lon = Double.NaN; var ele = Double.NaN; var t = 0L
                for (f in def.fields) {
                    val v = ByteBuffer.wrap(bytes, pos, f.size)
                        .order(if (def.little) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
                    when {
                        def.global == 20 && f.num == 0 && f.size == 4 -> {
                            val raw = v.int
                            // The value is in semicircles, with Int.MAX_VALUE as the invalid
                            // marker; raw 2^30 gives 90.0 degrees.
                            if (raw != Int.MAX_VALUE) lat = raw * (180.0 / (1L shl 31))
                        }
                        def.global == 20 && f.num == 1 && f.size == 4 -> {
                            val raw = v.int
                            if (raw != Int.MAX_VALUE) lon = raw * (180.0 / (1L shl 31))
                        }
                        def.global == 20 && f.num == 2 && f.size == 2 -> {
                            val raw = v.short.toInt() and 0xFFFF
                            // Scale 5 and offset 500, so raw 2500 gives 0 m and 7500 gives 1000 m.
                            // Field 78 always overwrites, while field 2 only fills an empty value,
                            // so field 78 wins in either order.
                            if (raw != 0xFFFF && ele.isNaN()) ele = raw / 5.0 - 500.0
                        }
                        def.global == 20 && f.num == 78 && f.size == 4 -> {
                            val raw = v.int.toLong() and 0xFFFFFFFFL
                            if (raw != 0xFFFFFFFFL) ele = raw / 5.0 - 500.0
                        }
                        def.global == 20 && f.num == 253 && f.size == 4 -> {
                            val raw = v.int.toLong() and 0xFFFFFFFFL
                            // Adding the fixed offset moves FIT seconds onto the Unix epoch, and
                            // multiplying by 1000 gives milliseconds.
                            if (raw != 0xFFFFFFFFL) t = (raw + 631065600L) * 1000L
                        }
                        (def.global == 12 || def.global == 18) && f.num == (if (def.global == 12) 0 else 5) && f.size == 1 && sport < 0 ->
                            sport = v.get().toInt() and 0xFF
                    }
                    // The position advances for every field, read or not, so the next message
                    // starts at its true offset.
                    pos += f.size
                }
                pos += def.devBytes
                // A record without both coordinates is dropped; elevation and time may stay NaN
                // and 0.
                if (def.global == 20 && !lat.isNaN() && !lon.isNaN()) pts += TrackPoint(lat, lon, ele, t)
            }
        }
        // FIT sport enum -> bucket; any other value stays "".
        val sportKind = when (sport) {
            2 -> "bike"; 1 -> "walk"; 11, 17 -> "walk"   // cycling; running; walking/hiking
            else -> ""
        }
        /**
         * FIT output is one unnamed route, so read names it after the file.
         */
        return listOf(Imported("", sportKind, pts))
    }

    // --- shared helpers ---
    private fun blocks(t: String, name: String): List<String> {
        // Returns the inner text of each non-self-closing element named name, in order; scanning
        // resumes after each closing tag, so nested matches are not listed separately.
        val out = mutableListOf<String>()
        val close = "</$name"
        var from = 0
        while (true) {
            var idx = t.indexOf("<$name", from)
            while (idx >= 0) {
                // The character after the name must end the tag name, so "<trk" does not match
                // "<trkpt" or "<trkseg".
                val after = t.getOrNull(idx + 1 + name.length)
                if (after == null || after == '>' || after == ' ' || after == '\n'
                    || after == '\r' || after == '\t' || after == '/') break
                idx = t.indexOf("<$name", idx + 1)
            }
            if (idx < 0) return out
            val gt = t.indexOf('>', idx); if (gt < 0) return out
            // A self-closing element has no body and is skipped.
            if (t[gt - 1] == '/') { from = gt + 1; continue }
            // With nested same-name elements the first closing tag ends the block.
            var c = t.indexOf(close, gt)
            while (c >= 0) {
                val after = t.getOrNull(c + close.length)
                if (after == '>' || after == ' ' || after == '\n'
                    || after == '\r' || after == '\t') break
                c = t.indexOf(close, c + 1)
            }
            // An opening tag with no matching close ends the scan and keeps the blocks found so
            // far.
            if (c < 0) return out
            out += t.substring(gt + 1, c); from = c + close.length
        }
    }
    private fun tag(body: String, name: String, raw: Boolean = false): String? {
        val inner = blocks(body, name).firstOrNull() ?: return null
        if (raw) return inner
        // CDATA is unwrapped and &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than
        // "<". A blank result becomes null so callers fall back with ?:.
        return inner.replace(Regex("<!\\[CDATA\\[(.*?)]]>", RegexOption.DOT_MATCHES_ALL), "$1")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&").trim().ifBlank { null }
    }
    /**
     * Only numeric values in single or double quotes match, and \b keeps "lat" from matching
     * inside a longer name; lat="47.1" gives 47.1.
     */
    private fun attr(attrs: String, name: String): Double? =
        Regex("\\b$name\\s*=\\s*[\"']\\s*([-+\\d.eE]+)\\s*[\"']").find(attrs)
            ?.groupValues?.get(1)?.toDoubleOrNull()
}
