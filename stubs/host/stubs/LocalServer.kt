// Stand-in for the servers the app calls (geo.admin.ch search and identify, transport.opendata.ch,
// brouter.de routing segments, GitHub release data packs, the swisstopo vector-tile style and
// tiles, WMS): one local HTTP server on 127.0.0.1 answering from its own small data, and a
// URLStreamHandlerFactory that sends https URLs of those hosts to it, so the app keeps its URLs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.zip.GZIPOutputStream

object LocalServer {
    val HOSTS = setOf(
        "api3.geo.admin.ch", "transport.opendata.ch", "brouter.de", "github.com", "api.github.com",
        "vectortiles.geo.admin.ch", "wms.geo.admin.ch",
    )

    /** Starts the server and routes the hosts once per JVM (the Robolectric sandboxes share it). */
    @JvmStatic fun install(): Int {
        System.getProperty("stubs.port")?.let { return it.toInt() }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> runCatching { answer(ex) }.onFailure { it.printStackTrace(); runCatching { send(ex, 500, ByteArray(0)) } } }
        server.executor = null
        server.start()
        val port = server.address.port
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host !in HOSTS) throw IOException("no network here: ${u.host}")
                    return URL("http://127.0.0.1:$port/${u.host}${u.file}").openConnection()
                }
            }
        }
        System.setProperty("stubs.port", port.toString())
        return port
    }

    // ── data ────────────────────────────────────────────────────────────────────────────────

    /** Places for the geo.admin search: label, lat, lon. */
    val PLACES = listOf(
        Triple("Bern", 46.9480, 7.4474), Triple("Thun", 46.7580, 7.6280), Triple("Spiez", 46.6860, 7.6800),
        Triple("Interlaken", 46.6863, 7.8632), Triple("Zürich", 47.3769, 8.5417), Triple("Luzern", 47.0502, 8.3093),
        Triple("Münsingen", 46.8730, 7.5610),
    )

    /** Stations: id, name, lat, lon. */
    val STATIONS = listOf(
        listOf("8507000", "Bern", 46.9488, 7.4391), listOf("8507100", "Thun", 46.7548, 7.6296),
        listOf("8507483", "Spiez", 46.6862, 7.6801), listOf("8507492", "Interlaken West", 46.6826, 7.8516),
        listOf("8508500", "Münsingen", 46.8747, 7.5611),
    )

    /** Routing nodes along the Aare from Bern to Interlaken: id, lat, lon, elevation. */
    val NODES = listOf(
        listOf(1, 46.9480, 7.4474, 540), listOf(2, 46.9200, 7.4900, 550), listOf(3, 46.8730, 7.5610, 530),
        listOf(4, 46.8200, 7.5900, 560), listOf(5, 46.7580, 7.6280, 560), listOf(6, 46.7200, 7.6500, 600),
        listOf(7, 46.6860, 7.6800, 630), listOf(8, 46.6863, 7.8632, 570), listOf(9, 46.9000, 7.4300, 600),
        listOf(10, 46.8000, 7.5000, 900), listOf(20, 47.3769, 8.5417, 410), // an island: no way reaches it
    )
    val WAYS = listOf(listOf(1, 2, 3, 4, 5, 6, 7, 8), listOf(1, 9, 10, 5))

    private fun segments(name: String): String? = if (name !in setOf("E5_N45", "E10_N45")) null else buildString {
        if (name == "E5_N45") {
            NODES.forEach { appendLine("N ${it[0]} ${it[1]} ${it[2]} ${it[3]}") }
            WAYS.forEach { appendLine("W " + it.joinToString(" ")) }
        }
    }

    private fun style() = JSONObject()
        .put("version", 8)
        .put("sources", JSONObject().put("base_v1.0.0", JSONObject().put("type", "vector")
            .put("url", "https://vectortiles.geo.admin.ch/tiles/ch.swisstopo.base.vt/v1.0.0/tiles.json")))
        .put("layers", JSONArray()
            .put(JSONObject().put("id", "background").put("type", "background"))
            .put(JSONObject().put("id", "water").put("type", "fill").put("source", "base_v1.0.0").put("source-layer", "water"))
            .put(JSONObject().put("id", "housenumber").put("type", "symbol").put("source", "base_v1.0.0").put("source-layer", "housenumber"))
            .put(JSONObject().put("id", "place_other").put("type", "symbol").put("source", "base_v1.0.0").put("source-layer", "place")))
        .toString()

    /** The tours pack: signature, JSON list, lines; 1000 tours (the app rejects smaller packs). */
    fun toursPack(): ByteArray {
        val lines = ByteArrayOutputStream(); val list = JSONArray()
        for (i in 0 until 1000) {
            val start = lines.size()
            val lat = 46.70 + (i % 40) * 0.01; val lon = 7.40 + (i / 40) * 0.01
            varints(lines, listOf((lat * 1e6).toLong(), (lon * 1e6).toLong(), 5000L, 1000L, 1000L, 10L, 1000L, -500L, 20L))
            val land = listOf("walk", "bike", "mtb")[i % 3]
            list.put(JSONObject().put("l", land).put("k", "l").put("nr", (i + 1).toString())
                .put("name", if (i == 0) "Aare-Route" else "Tour ${i + 1}").put("from", "Bern").put("to", "Thun")
                .put("m", 2400).put("up", 30).put("down", 20).put("lat", lat).put("lon", lon)
                .put("o", start).put("b", lines.size() - start))
        }
        val json = JSONObject().put("built", "2026-12-01").put("source", "2026-12-01").put("tours", list).toString().toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), 'H'.code.toByte(), 'T'.code.toByte(), 1))
        out.write(byteArrayOf(json.size.toByte(), (json.size shr 8).toByte(), (json.size shr 16).toByte(), (json.size shr 24).toByte()))
        out.write(json); out.write(lines.toByteArray())
        return out.toByteArray()
    }

    /** Zurich's today less a day: the transit feed's first day, so trips of yesterday running past midnight are there too. */
    private fun feedStart() = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Zurich")).minusDays(1)

    /**
     * The transit pack in the format Transit.kt reads (little-endian; header, then strings, stops,
     * routes, patterns, pattern stops, profiles, profile data, bitmaps, trips, stop patterns,
     * footpaths): the STATIONS, IC61 Bern–Thun–Spiez–Interlaken West and S1 Bern–Münsingen–Thun
     * both ways, each every 30 minutes round the clock (so a test finds departures at any hour), on
     * every one of 30 days from [feedStart]. The stations lie too far apart for footpaths: each
     * stop's footpath record holds only its change time.
     */
    fun transitPack(): ByteArray {
        class Le : ByteArrayOutputStream() {
            fun i(v: Int) = apply { for (k in 0..3) write(v shr 8 * k) }
            fun h(v: Int) = apply { write(v); write(v shr 8) }
        }
        val strings = mutableListOf("") // index 0 reads as no string
        fun s(t: String) = strings.indexOf(t).takeIf { it > 0 } ?: strings.size.also { strings.add(t) }
        val days = 30
        // route type (GTFS 102 long distance, 109 suburban rail), short name, category
        val routes = listOf(Triple(102, "IC61", "IC"), Triple(109, "S1", "S"))
        // route, STATIONS indices, minutes from the first departure, platforms, headsign, first minute of the day, first trip number
        class Pat(val route: Int, val stops: List<Int>, val mins: List<Int>, val plats: List<String>?, val head: String, val first: Int, val nr: Int)
        val pats = listOf(
            Pat(0, listOf(0, 1, 2, 3), listOf(0, 18, 28, 48), listOf("6", "1", "2", "1"), "Interlaken Ost", 4, 900),
            Pat(0, listOf(3, 2, 1, 0), listOf(0, 20, 30, 48), listOf("2", "3", "2", "5"), "Bern", 2, 1000),
            Pat(1, listOf(0, 4, 1), listOf(0, 13, 30), null, "Thun", 19, 100),
            Pat(1, listOf(1, 4, 0), listOf(0, 17, 30), null, "Bern", 12, 200),
        )
        val perDay = 48 // every 30 minutes
        val stops = Le().i(STATIONS.size)
        STATIONS.forEach { stops.i(Math.round((it[2] as Double) * 1e6).toInt()).i(Math.round((it[3] as Double) * 1e6).toInt()).i((it[0] as String).toInt()).i(s(it[1] as String)) }
        val rts = Le().i(routes.size)
        routes.forEach { (type, name, cat) -> rts.h(type).i(s(name)).i(0).i(s(cat)) }
        val patterns = Le().i(pats.size); val patStops = Le().i(pats.sumOf { it.stops.size })
        val profiles = Le().i(pats.size); val profData = Le(); val trips = Le().i(pats.size * perDay)
        pats.forEachIndexed { p, pat ->
            patterns.i(pat.route).h(pat.stops.size).i(patStops.size() / 4 - 1).i(p * perDay).i(perDay)
            pat.stops.forEach { patStops.i(it) }
            // one profile per pattern: a minute's stop at the stations between the ends
            profiles.i(profData.size())
            profData.i(p).h(pat.stops.size).apply { write(if (pat.plats != null) 1 else 0) }
            pat.mins.forEach { profData.h(it) }
            pat.mins.forEachIndexed { k, m -> profData.h(if (k in 1 until pat.mins.size - 1) m + 1 else m) }
            pat.plats?.forEach { profData.h(s(it)) }
            for (k in 0 until perDay) trips.i(p).h(pat.first + 30 * k).i(0).i(s(pat.head)).i(s("${pat.nr + k}"))
        }
        val bitmaps = Le().i(1).h(4).i((1 shl days) - 1) // one row: runs on every day
        val stopPats = Le(); val spData = Le(); val foot = Le(); val footData = Le()
        STATIONS.indices.forEach { st ->
            stopPats.i(spData.size())
            val at = pats.indices.flatMap { p -> pats[p].stops.indices.filter { pats[p].stops[it] == st }.map { p to it } }
            spData.h(at.size); at.forEach { (p, k) -> spData.i(p).h(k) }
            foot.i(footData.size()); footData.h(if (st == 0) 180 else 120).h(0)
        }
        val text = Le().i(strings.size); val bytes = strings.map { it.toByteArray() }
        bytes.runningFold(0) { o, b -> o + b.size }.forEach { text.i(it) }
        bytes.forEach { text.write(it) }
        val sections = listOf(text, stops, rts, patterns, patStops, profiles, Le().i(profData.size()).apply { write(profData.toByteArray()) },
            bitmaps, trips, stopPats.i(spData.size()).apply { write(spData.toByteArray()) }, foot.i(footData.size()).apply { write(footData.toByteArray()) })
        val start = feedStart()
        val out = Le().i(0x54484253).i(1).i(start.year * 10000 + start.monthValue * 100 + start.dayOfMonth).h(days)
        sections.fold(58) { at, sec -> out.i(at); at + sec.size() }
        sections.forEach { out.write(it.toByteArray()) }
        return out.toByteArray()
    }

    private fun varints(out: ByteArrayOutputStream, values: List<Long>) = values.forEach { v0 ->
        var v = (v0 shl 1) xor (v0 shr 63)
        while (v >= 0x80) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }

    private fun gz(b: ByteArray) = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(b) } }.toByteArray()

    /** A release pack: its own manifest field and value, its bytes, and those gzipped once. */
    private class Pack(val field: String, val value: Any, val bytes: ByteArray) { val gzipped = gz(bytes) }

    /** Release packs by file name (the tours and the transit timetable are served; the others answer 404). */
    private val packs: Map<String, Pack> by lazy {
        mapOf("switzerland.tours" to Pack("tours", 1000, toursPack()),
            "switzerland.transit" to Pack("feed", feedStart().toString(), transitPack()))
    }

    private fun manifest(name: String): String? = packs[name]?.let { p ->
        JSONObject().put("built", "2026-12-01").put("source", "2026-12-01").put(p.field, p.value)
            .put("bytes", p.bytes.size).put("gz_bytes", p.gzipped.size).toString()
    }

    // ── answering ───────────────────────────────────────────────────────────────────────────

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun fold(s: String) = java.text.Normalizer.normalize(s.lowercase(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")

    private fun station(s: List<Any>, distance: Double? = null) = JSONObject().put("id", s[0]).put("name", s[1])
        .put("coordinate", JSONObject().put("type", "WGS84").put("x", s[2]).put("y", s[3]))
        .put("distance", distance ?: JSONObject.NULL)

    private fun findStation(key: String?) = STATIONS.firstOrNull { it[0] == key || fold(it[1] as String) == fold(key ?: "") }

    private fun time(base: java.time.ZonedDateTime, plusMin: Long) =
        base.plusMinutes(plusMin).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"))

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        val host = path.removePrefix("/").substringBefore('/')
        val rest = path.removePrefix("/$host")
        val zone = java.time.ZoneId.of("Europe/Zurich")
        val now = java.time.ZonedDateTime.now(zone).withSecond(0).withNano(0)
        when {
            host == "api3.geo.admin.ch" && rest.endsWith("/SearchServer") -> {
                val t = fold(q["searchText"] ?: "")
                // The geo.admin search also takes a type and returns more attributes per hit; here
                // only searchText and limit are read, and a hit is any of the seven PLACES whose
                // case- and accent-folded name contains the folded text.
                val hits = PLACES.filter { t.isNotBlank() && fold(it.first).contains(t) }.take(q["limit"]?.toIntOrNull() ?: 10)
                json(ex, JSONObject().put("results", JSONArray(hits.map {
                    JSONObject().put("attrs", JSONObject().put("label", "<b>${it.first}</b> <i>(Gemeinde)</i>")
                        .put("lat", it.second).put("lon", it.third))
                })))
            }
            // The public identify service looks up the requested layers at the point; here layers,
            // tolerance and map extent are ignored, and the one closure comes back only within
            // 0.05 degrees of a single point near Thun, otherwise an empty result list.
            host == "api3.geo.admin.ch" && rest.endsWith("/identify") -> {
                val (lon, lat) = (q["geometry"] ?: "0,0").split(',').map { it.toDouble() }
                val near = Math.abs(lat - 46.7580) < 0.05 && Math.abs(lon - 7.6280) < 0.05
                json(ex, JSONObject().put("results", JSONArray(if (!near) emptyList() else listOf(
                    JSONObject().put("layerBodId", "ch.astra.veloland-sperrungen_umleitungen").put("featureId", 42)
                        .put("attributes", JSONObject().put("sperrungen_type", "closure").put("sperrungen_type_de", "Sperrung")
                            .put("title_de", "Aareweg Thun gesperrt").put("reason_de", "Bauarbeiten")
                            .put("duration_de", "bis 31.12.2026").put("abstract_de", "Umleitung über die Hauptstrasse.")
                            .put("content_provider_de", "Kanton Bern").put("url1_link_de", "https://www.be.ch")),
                ))))
            }
            host == "transport.opendata.ch" && rest == "/v1/locations" -> {
                // For x and y, the public API answers with stations near the given point; here
                // every STATIONS entry comes back in list order whatever the position, each with a
                // rough planar distance.
                val list = if (q["query"] != null) STATIONS.filter { fold(it[1] as String).contains(fold(q["query"]!!)) }.map { station(it) }
                else {
                    val x = q["x"]?.toDoubleOrNull() ?: 0.0; val y = q["y"]?.toDoubleOrNull() ?: 0.0
                    STATIONS.map { station(it, Math.hypot(((it[2] as Double) - x) * 111_000, ((it[3] as Double) - y) * 76_000)) }
                }
                json(ex, JSONObject().put("stations", JSONArray(list)))
            }
            host == "transport.opendata.ch" && rest == "/v1/stationboard" -> {
                val st = findStation(q["id"] ?: q["station"]) ?: return json(ex, JSONObject().put("stationboard", JSONArray()))
                // Four departures from now always come back, whatever limit or datetime the
                // request gives, where the public stationboard follows those parameters.
                json(ex, JSONObject().put("stationboard", JSONArray((0 until 4).map { k ->
                    JSONObject().put("category", if (k % 2 == 0) "IC" else "S").put("number", if (k % 2 == 0) "61" else "1")
                        .put("to", if (st[1] == "Bern") "Interlaken Ost" else "Bern")
                        .put("stop", JSONObject().put("station", station(st)).put("departure", time(now, 5L + 15 * k))
                            .put("platform", "${k + 1}").put("delay", if (k == 1) 2 else 0))
                })))
            }
            host == "transport.opendata.ch" && rest == "/v1/connections" -> {
                val a = findStation(q["from"]); val b = findStation(q["to"])
                if (a == null || b == null || a === b) return json(ex, JSONObject().put("connections", JSONArray()))
                val ia = STATIONS.indexOf(a); val ib = STATIONS.indexOf(b)
                val stops = (if (ia < ib) ia..ib else ia downTo ib).map { STATIONS[it] }
                val start = java.time.LocalDateTime.parse("${q["date"]}T${q["time"]}").atZone(zone)
                // The public API plans connections across lines and changes; here two IC 61 runs
                // pass straight through the STATIONS lying between the two ends in list order, 12
                // minutes per stop, whatever lines really serve them.
                json(ex, JSONObject().put("connections", JSONArray((0 until 2).map { k ->
                    val dep = 10L + 30 * k; val arr = dep + 12L * (stops.size - 1)
                    JSONObject().put("sections", JSONArray().put(JSONObject()
                        .put("departure", JSONObject().put("station", station(a)).put("departure", time(start, dep)).put("platform", "3").put("delay", JSONObject.NULL))
                        .put("arrival", JSONObject().put("station", station(b)).put("arrival", time(start, arr)).put("platform", "1"))
                        .put("journey", JSONObject().put("category", "IC").put("number", "61").put("to", b[1])
                            .put("passList", JSONArray(stops.mapIndexed { i, s ->
                                JSONObject().put("station", station(s)).put("arrival", if (i == 0) JSONObject.NULL else time(start, dep + 12L * i))
                                    .put("departure", time(start, dep + 12L * i))
                            })))))
                })))
            }
            // BRouter's rd5 files are binary; here E5_N45 is the text of NODES and WAYS, E10_N45
            // is empty, and any other tile answers 404.
            host == "brouter.de" && rest.startsWith("/brouter/segments4/") ->
                segments(rest.substringAfterLast('/').removeSuffix(".rd5"))?.let { file(ex, it.toByteArray(), "application/octet-stream") }
                    ?: send(ex, 404, ByteArray(0))
            host == "vectortiles.geo.admin.ch" && rest.startsWith("/styles/") -> file(ex, style().toByteArray(), "application/json")
            host == "vectortiles.geo.admin.ch" && rest.endsWith("tiles.json") ->
                file(ex, JSONObject().put("tilejson", "2.2.0").put("tiles", JSONArray().put("https://vectortiles.geo.admin.ch/tiles/ch.swisstopo.base.vt/v1.0.0/{z}/{x}/{y}.pbf")).toString().toByteArray(), "application/json")
            // An MBTiles file is an SQLite database; these 4096 bytes are not one.
            host == "vectortiles.geo.admin.ch" && rest.endsWith(".mbtiles") -> file(ex, ByteArray(4096) { (it % 251).toByte() }, "application/octet-stream")
            // Every WMS request gets the same 1×1 PNG, whatever size, layers or bounding box it
            // asks for.
            host == "wms.geo.admin.ch" -> file(ex, PNG, "image/png")
            // github.com answers a release download with a redirect to its file storage; here the
            // manifest and the gzip bodies come straight back as 200, 206 or 304.
            host == "github.com" && "/releases/download/" in rest -> {
                val name = rest.substringAfterLast('/')
                when {
                    name.endsWith(".json") -> manifest(name.removeSuffix(".json"))?.let { file(ex, it.toByteArray(), "application/json") }
                    name.endsWith(".gz") -> packs[name.removeSuffix(".gz")]?.let { file(ex, it.gzipped, "application/gzip") }
                    else -> null
                } ?: send(ex, 404, ByteArray(0))
            }
            host == "api.github.com" && "/releases/tags/" in rest -> {
                val release = rest.substringAfterLast('/')
                // In the GitHub API an asset's url field is an API address and the download
                // address is browser_download_url; here url holds the download address, no other
                // asset fields are given, and only the .json manifests are listed, not the .gz
                // files.
                json(ex, JSONObject().put("tag_name", release).put("assets", JSONArray(packs.keys.map {
                    JSONObject().put("name", "$it.json").put("url", "https://github.com/example-dev/swiss-bike-hike-map/releases/download/$release/$it.json")
                })))
            }
            else -> send(ex, 404, ByteArray(0))
        }
    }

    private fun json(ex: HttpExchange, o: JSONObject) = file(ex, o.toString().toByteArray(), "application/json")

    /** A file with validators; HEAD, If-None-Match and "Range: bytes=N-" are honoured. */
    private fun file(ex: HttpExchange, body: ByteArray, type: String) {
        val tag = "\"" + Integer.toHexString(body.contentHashCode()) + "\""
        ex.responseHeaders.add("Content-Type", type)
        ex.responseHeaders.add("ETag", tag)
        ex.responseHeaders.add("Last-Modified", "Tue, 01 Dec 2026 00:00:00 GMT")
        if (ex.requestHeaders.getFirst("If-None-Match") == tag) return send(ex, 304, ByteArray(0))
        // Only the start of a range is read: for bytes=N-M this still sends from N to the end, and
        // a suffix range bytes=-N yields no start, so the full body goes out with 200, where HTTP
        // defines these as bytes N to M and as the last N bytes.
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        if (from != null && (ex.requestHeaders.getFirst("If-Range") ?: tag) == tag) {
            if (from >= body.size) return send(ex, 416, ByteArray(0))
            return send(ex, 206, body.copyOfRange(from, body.size))
        }
        send(ex, 200, body)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        val head = ex.requestMethod == "HEAD" || code == 304
        if (head) ex.responseHeaders.add("Content-Length", body.size.toString())
        ex.sendResponseHeaders(code, if (head) -1 else if (body.isEmpty()) -1 else body.size.toLong())
        if (!head && body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    /** A 1×1 transparent PNG. */
    private val PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")
}
