/*
 * Builds the map's MapLibre style as a JSON string in two steps: baseStyle fetches the swisstopo
 * base style on the IO dispatcher, keeping a week-long file cache with a bundled fallback, and its
 * text is then passed to build. build parses that text, drops the layers named in clutter, adds
 * raster closure sources and empty GeoJSON sources, then rebuilds the layer array in draw order.
 * Trails, bike networks and transit go just below the first label layer, and the closures, places,
 * favourites, results, track, route, journey and pin layers follow on top. The source-id constants
 * and layer-id lists are shared with callers, which find sources and toggle layer groups by the
 * same ids that build writes.
 */
package com.syvefen.swissbikehike

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The MapLibre style: swisstopo's ch.swisstopo.basemap.vt with clutter layers removed
 * and our own sources and layers added (routes, trails, public transport, closures, pins).
 */
object MapStyle {

    /**
     * The style that baseStyle downloads and caches.
     */
    const val STYLE_URL = "https://vectortiles.geo.admin.ch/styles/ch.swisstopo.basemap.vt/style.json"

    // WMS GetMap URL template for raster overlays; %s is the layer name.
    private const val WMS = "https://wms.geo.admin.ch/?SERVICE=WMS&VERSION=1.3.0&REQUEST=GetMap&LAYERS=%s&CRS=EPSG:3857&BBOX={bbox-epsg-3857}&WIDTH=512&HEIGHT=512&MAP_RESOLUTION=192&FORMAT=image/png&TRANSPARENT=true&STYLES="

    // Veloland / MTBland by network colour: l=="bike" → blue, l=="mtb" → orange.
    private const val VELO = "#0099FF"
    private const val VELO_EDGE = "#0032FD"
    /**
     * Network colours used by build's mtbland and veloland layers; each edge colour is the wider
     * casing drawn under its line.
     */
    private const val MTB = "#CC6600"
    private const val MTB_EDGE = "#663300"

    // Trail and route colours.
    const val YELLOW = "#FFD500"   // hiking trails, favourites
    const val RED = "#E30613"      // mountain hiking trails, search results
    const val BLUE = "#0063C6"      // alpine trails
    const val MAGENTA = "#E6007E"  // our planned route

    // Public transport line colours.
    const val PT_TRAIN = "#D40000"
    const val PT_TRAM = "#00843D"
    const val PT_BUS = "#7A4A00"
    const val PT_LIFT = "#8E24AA"
    const val PT_BOAT = "#0070C0"

    /**
     * Layers in build point at sources through these ids, so a source and its layers change
     * together when one is renamed.
     */
    const val SRC_ROUTE = "route"
    const val SRC_ROUTES = "routes"
    const val SRC_PIN = "pin"
    const val SRC_TRACK = "track"
    const val SRC_PLACES = "places"
    const val SRC_FAVS = "favs"
    const val SRC_RESULTS = "results"
    /**
     * The pin layer's icon-image names this image, so the map must hold an image under this name
     * for the pin to draw.
     */
    const val IMG_PIN = "pin"

    /**
     * Groups of layer ids that build creates with visibility "none", so that a group can be shown
     * or hidden as one; each id must match a layer id written in build.
     */
    val placeLayers = listOf("places", "places-name")
    val walkLayers = listOf(
        "trail-hiking-casing", "trail-hiking", "trail-mountain", "trail-mountain-dash",
        "trail-alpine", "trail-alpine-dash", "closures-walk",
    )
    val bikeLayers = listOf("veloland-edge", "veloland", "mtbland-edge", "mtbland", "closures-bike", "closures-mtb")
    val transitLayers = listOf("pt-rail-casing", "pt-rail", "pt-tram-casing", "pt-tram", "pt-lift", "pt-lift-dash", "pt-boat")
    val stopLayers = listOf("pt-stops", "pt-stops-name")

    /**
     * Path of a style.json file in the app's private files directory.
     */
    fun styleFile(ctx: Context) = File(ctx.filesDir, "style.json")

    /** The base swisstopo style (raw JSON), cached for a week; falls back to the bundled asset. */
    suspend fun baseStyle(ctx: Context): String = withContext(Dispatchers.IO) {
        // The cache lives in filesDir, so it survives restarts and is rewritten in place by each
        // successful download.
        val cached = File(ctx.filesDir, "basemap-style.json")
        // The file is refreshed when it is missing or older than 7 × 24 × 3600 × 1000 =
        // 604,800,000 ms, one week, judged by its modification time.
        if (!cached.exists() || System.currentTimeMillis() - cached.lastModified() > 7 * 24 * 3600 * 1000L) {
            try {
                // Timeouts of 6 s to connect and 8 s to read. Any failure is swallowed, so an old
                // cache, however stale, is still used below.
                val conn = URL(STYLE_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 6000; conn.readTimeout = 8000
                val t = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                // A response without a "layers" key is never written, so a bad download leaves the
                // previous cache in place.
                if (t.contains("\"layers\"")) cached.writeText(t)
            } catch (_: Exception) {}
        }
        // The cache wins whenever the file exists. Only on a first run with no successful download
        // is the bundled asset read.
        if (cached.exists()) cached.readText()
        else ctx.assets.open("basemap-style.json").bufferedReader().use { it.readText() }
    }

    /** Base layers dropped from the style. */
    private val clutter = setOf(
        "housenumber", "poi_rank2", "poi_rank3_rotation_flat",
        "poi_lm", "poi_motorway", "area_name_field",
    )

    /**
     * Base swisstopo style + our overlay sources/layers.
     * [local] maps a source URL to a replacement URL, or null to keep it; [routes] is the URL of the
     * route network GeoJSON.
     */
    fun build(base: String, night: Boolean = false, local: (String) -> String? = { null }, routes: String? = null): String {
        // base must be a JSON object with a "sources" object and a "layers" array; otherwise the
        // getJSONObject and getJSONArray calls below throw JSONException.
        val o = JSONObject(base)

        val sources = o.getJSONObject("sources")
        // The base vector-tile source, which our trail and transit layers draw from.
        val baseSrc = sources.keys().asSequence().first {
            // first throws NoSuchElementException when no source URL contains this id, so build
            // fails on a base style without the swisstopo base vector tiles.
            sources.getJSONObject(it).optString("url").contains("ch.swisstopo.base.vt")
        }
        // Let [local] redirect any source URL.
        for (name in sources.keys().asSequence().toList()) {
            // Only the sources already in the base style pass through local; the routes, closure
            // and overlay sources added below are never redirected. The key list is copied first,
            // and only values are modified while it is walked.
            val s = sources.getJSONObject(name)
            local(s.optString("url"))?.let { s.put("url", it) }
        }
        // Route network lines (a GeoJSON URL), or empty.
        sources.put(SRC_ROUTES, JSONObject().put("type", "geojson").put("data", routes ?: emptyCollection()))
        // Route closures as WMS raster tiles.
        fun closureTiles(layer: String) = WMS.format(layer)
        // The three closure overlays share one WMS template and differ only in layer name; each
        // becomes a 256-pixel raster source up to zoom 18.
        sources.put("closures-walk", raster(closureTiles("ch.astra.wanderland-sperrungen_umleitungen"), 256, 18))
        sources.put("closures-bike", raster(closureTiles("ch.astra.veloland-sperrungen_umleitungen"), 256, 18))
        sources.put("closures-mtb", raster(closureTiles("ch.astra.mountainbikeland-sperrungen_umleitungen"), 256, 18))
        // These sources start as empty FeatureCollections, so the layers that reference them are
        // valid at load and draw nothing until data is set under the same id.
        for (sid in listOf(SRC_ROUTE, SRC_TRACK, SRC_PIN, SRC_JOURNEY, SRC_JOURNEY_PTS, SRC_PLACES, SRC_FAVS, SRC_RESULTS))
            sources.put(sid, JSONObject().put("type", "geojson").put("data", emptyCollection()))

        // Drop the clutter; remember where labels start so our trails sit just below them.
        val layers = o.getJSONArray("layers")
        val keptArr = JSONArray()
        // labelIdx is a position in keptArr, not in layers, because dropped layers shift
        // everything after them.
        var labelIdx = -1
        for (i in 0 until layers.length()) {
            val l = layers.getJSONObject(i)
            val id = l.getString("id")
            // The first of these ids seen marks where labels begin. When it is a clutter layer
            // such as housenumber, labelIdx still points at the next kept layer. Example: bg,
            // water, housenumber, road_label gives labelIdx 2, which is road_label's position
            // after housenumber is dropped.
            if (labelIdx < 0 && id in listOf("housenumber", "contour_line_pt", "transportation_label", "place_other"))
                labelIdx = keptArr.length()
            if (id !in clutter) keptArr.put(l)
        }
        // Veloland / MTBland: tag-filtered slices of the `routes` source (hidden until toggled).
        val insertAt = if (labelIdx < 0) keptArr.length() else labelIdx
        val belowLabels = JSONArray()
        // mtbland comes first, so veloland draws over it where the networks overlap. Within each
        // network the edge layer is added before the core, so the core sits inside its casing.
        for ((layerId, netkind, col, edgeCol) in listOf(
            listOf("mtbland", "mtb", MTB, MTB_EDGE), listOf("veloland", "bike", VELO, VELO_EDGE))
        ) {
            // A fresh filter array is built for each layer, so the casing and core never share one
            // mutable JSONArray. It matches features whose "l" property equals the network kind.
            fun netFilter() = JSONArray().put("==")
                .put(JSONArray().put("get").put("l")).put(netkind)
            // line's width of 0.0 is a placeholder, replaced just below by a zoom interpolation.
            // The edge runs 3.2 → 4.6 → 7.0 at zooms 10, 14 and 18, versus 2.0 → 3.0 → 5.0 for the
            // core.
            val casing = line("$layerId-edge", SRC_ROUTES, edgeCol, 0.0, null)
                .put("minzoom", 8).put("filter", netFilter())
            casing.getJSONObject("paint").put("line-width", byZoom(3.2, 4.6, 7.0))
            casing.getJSONObject("layout").put("visibility", "none")  // layer-visibility toggle
            belowLabels.put(casing)
            val core = line(layerId, SRC_ROUTES, col, 0.0, null)
                .put("minzoom", 8).put("filter", netFilter())
            core.getJSONObject("paint").put("line-width", byZoom(2.0, 3.0, 5.0))
            core.getJSONObject("layout").put("visibility", "none")
            belowLabels.put(core)
        }

        // SAC hiking trails from the base tiles, by sac_scale.
        belowLabels.put(trail("trail-hiking-casing", baseSrc, "hiking", "#5A4A00", 1.6, null))
        belowLabels.put(trail("trail-hiking", baseSrc, "hiking", YELLOW, 1.0, null))
        belowLabels.put(trail("trail-mountain", baseSrc, "mountain_hiking", RED, 1.0, null))
        // White dashes inside the mountain and alpine lines.
        belowLabels.put(trail("trail-mountain-dash", baseSrc, "mountain_hiking", "#FFFFFF", 0.4, JSONArray().put(2).put(2)))
        belowLabels.put(trail("trail-alpine", baseSrc, "alpine_hiking", BLUE, 1.0, null))
        belowLabels.put(trail("trail-alpine-dash", baseSrc, "alpine_hiking", "#FFFFFF", 0.4, JSONArray().put(2).put(2)))

        // Public transport ways from the base tiles, sidings excluded.
        val notSiding = JSONArray().put("!=").put(JSONArray().put("get").put("service")).put("siding")
        // rail and tram are both restricted by notSiding, so sidings are left out of both.
        val rail = JSONArray().put("all").put(JSONArray().put("==").put(JSONArray().put("get").put("class")).put("rail")).put(notSiding)
        val tram = JSONArray().put("all").put(JSONArray().put("==").put(JSONArray().put("get").put("class")).put("transit")).put(notSiding)
        // Aerial lifts and ferries.
        val lift = JSONArray().put("in").put(JSONArray().put("get").put("class"))
            .put(JSONArray().put("literal").put(JSONArray().put("cable_car").put("gondola").put("chair_lift").put("aerialway").put("aerialway_transportation")))
        // "in" with a literal array matches any listed class, here the two ferry classes.
        val ferry = JSONArray().put("in").put(JSONArray().put("get").put("class"))
            .put(JSONArray().put("literal").put(JSONArray().put("ferry").put("car_ferry")))
        // Each casing is added before its line, 1.6 × versus 1.0 × the widthX width.
        belowLabels.put(way("pt-rail-casing", baseSrc, rail, "#FFFFFF", 1.6, null))
        belowLabels.put(way("pt-rail", baseSrc, rail, PT_TRAIN, 1.0, null))
        belowLabels.put(way("pt-tram-casing", baseSrc, tram, "#FFFFFF", 1.6, null))
        belowLabels.put(way("pt-tram", baseSrc, tram, PT_TRAM, 1.0, null))
        belowLabels.put(way("pt-lift", baseSrc, lift, PT_LIFT, 0.9, null))
        belowLabels.put(way("pt-lift-dash", baseSrc, lift, "#FFFFFF", 0.35, JSONArray().put(3).put(3)))  // white dashes inside the lift line
        belowLabels.put(way("pt-boat", baseSrc, ferry, PT_BOAT, 0.9, JSONArray().put(2).put(1.5)))
        // Stations and stops, shown from zoom 12, names from zoom 14.
        val stop = JSONArray().put("all")
            .put(JSONArray().put("in").put(JSONArray().put("get").put("class"))
                .put(JSONArray().put("literal").put(JSONArray().put("bus").put("railway").put("ferry_terminal").put("funicular").put("aerialway"))))
            .put(JSONArray().put("!=").put(JSONArray().put("get").put("subclass")).put("stop_position"))
        // Only the listed POI classes qualify, and stop_position entries are excluded. Circle
        // radius grows linearly from 2.5 at zoom 12 to 6 at zoom 16, and stroke width from 1 to
        // 2.5.
        belowLabels.put(JSONObject().put("id", "pt-stops").put("type", "circle").put("source", baseSrc).put("source-layer", "poi")
            .put("minzoom", 12).put("filter", stop)
            .put("layout", JSONObject().put("visibility", "none"))
            .put("paint", JSONObject()
                .put("circle-color", "#FFFFFF")
                .put("circle-stroke-color", "#000000")
                .put("circle-radius", JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom")).put(12).put(2.5).put(16).put(6))
                .put("circle-stroke-width", JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom")).put(12).put(1).put(16).put(2.5))))
        // Uses the same stop filter as pt-stops, but starts at zoom 14 and places the name below
        // the point.
        belowLabels.put(JSONObject().put("id", "pt-stops-name").put("type", "symbol").put("source", baseSrc).put("source-layer", "poi")
            .put("minzoom", 14).put("filter", stop)
            .put("layout", JSONObject().put("visibility", "none")
                .put("text-field", JSONArray().put("get").put("name"))
                .put("text-font", JSONArray().put("Frutiger Neue Regular")).put("text-size", 11)
                .put("text-anchor", "top").put("text-offset", JSONArray().put(0).put(0.7)).put("text-max-width", 8))
            .put("paint", JSONObject().put("text-color", "#000000").put("text-halo-color", "#FFFFFF").put("text-halo-width", 1.5)))

        // Overlays are inserted before the kept layer at insertAt, so base layers from that index
        // onward, the labels, draw above them.
        val withOverlays = JSONArray()
        for (i in 0 until keptArr.length()) {
            if (i == insertAt) for (d in 0 until belowLabels.length()) withOverlays.put(belowLabels.get(d))
            withOverlays.put(keptArr.get(i))
        }
        // Needed when insertAt equals keptArr's length: the loop never reaches that index, so the
        // overlays are appended at the end instead.
        if (insertAt >= keptArr.length()) for (d in 0 until belowLabels.length()) withOverlays.put(belowLabels.get(d))

        // Closure overlays, above the trails and below our own layers.
        withOverlays.put(rasterLayer("closures-walk", "closures-walk", 10))
        withOverlays.put(rasterLayer("closures-bike", "closures-bike", 10))
        withOverlays.put(rasterLayer("closures-mtb", "closures-mtb", 10))

        // Places, each coloured by its own "c" property.
        withOverlays.put(JSONObject().put("id", "places").put("type", "circle").put("source", SRC_PLACES)
            .put("minzoom", 13).put("layout", JSONObject().put("visibility", "none"))
            .put("paint", JSONObject()
                .put("circle-color", JSONArray().put("get").put("c"))
                .put("circle-stroke-color", "#FFFFFF")
                .put("circle-radius", JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom")).put(13).put(3.5).put(17).put(7))
                .put("circle-stroke-width", 1.5)))
        // Places take both circle and text colour from each feature's "c" property and the name
        // from "n". The circles show from zoom 13 and the names from 15.
        withOverlays.put(JSONObject().put("id", "places-name").put("type", "symbol").put("source", SRC_PLACES)
            .put("minzoom", 15)
            .put("layout", JSONObject().put("visibility", "none")
                .put("text-field", JSONArray().put("get").put("n"))
                .put("text-font", JSONArray().put("Frutiger Neue Regular")).put("text-size", 11)
                .put("text-anchor", "top").put("text-offset", JSONArray().put(0).put(0.8))
                .put("text-max-width", 8).put("text-optional", true))
            .put("paint", JSONObject()
                .put("text-color", JSONArray().put("get").put("c"))
                .put("text-halo-color", "#FFFFFF")
                .put("text-halo-width", 1.5)))

        // Favourites: yellow disc with a black ring, the name beneath from zoom 12.
        withOverlays.put(JSONObject().put("id", "favs").put("type", "circle").put("source", SRC_FAVS)
            .put("paint", JSONObject()
                .put("circle-color", YELLOW)
                .put("circle-stroke-color", "#000000")
                .put("circle-radius", JSONArray().put("interpolate").put(JSONArray().put("linear"))
                    .put(JSONArray().put("zoom")).put(8).put(4).put(14).put(7))
                .put("circle-stroke-width", 2.5)))
        // Unlike places, favourites are visible from the start, with no visibility key. The name
        // shows from zoom 12, and text-optional lets it drop on collision.
        withOverlays.put(JSONObject().put("id", "favs-name").put("type", "symbol").put("source", SRC_FAVS)
            .put("minzoom", 12)
            .put("layout", JSONObject()
                .put("text-field", JSONArray().put("get").put("n"))
                .put("text-font", JSONArray().put("Frutiger Neue Regular"))
                .put("text-size", 12)
                .put("text-anchor", "top").put("text-offset", JSONArray().put(0).put(0.9))
                .put("text-max-width", 8).put("text-optional", true))
            .put("paint", JSONObject()
                .put("text-color", "#000000")
                .put("text-halo-color", "#FFFFFF")
                .put("text-halo-width", 1.8)))

        // Search-result badges (red disc, white number) above the trail lines.
        withOverlays.put(JSONObject().put("id", "results").put("type", "circle").put("source", SRC_RESULTS)
            .put("paint", JSONObject()
                .put("circle-color", RED).put("circle-stroke-color", "#FFFFFF")
                .put("circle-radius", 11).put("circle-stroke-width", 2)))
        // Overlap and placement checks are off, so every result number is drawn even where badges
        // crowd together.
        withOverlays.put(JSONObject().put("id", "results-num").put("type", "symbol").put("source", SRC_RESULTS)
            .put("layout", JSONObject()
                .put("text-field", JSONArray().put("get").put("k"))
                .put("text-font", JSONArray().put("Frutiger Neue Medium"))
                .put("text-size", 12)
                .put("text-allow-overlap", true).put("text-ignore-placement", true))
            .put("paint", JSONObject().put("text-color", "#FFFFFF")))
        // Name below the badge from zoom 14.
        withOverlays.put(JSONObject().put("id", "results-name").put("type", "symbol")
            .put("source", SRC_RESULTS).put("minzoom", 14)
            .put("layout", JSONObject()
                .put("text-field", JSONArray().put("get").put("n"))
                .put("text-font", JSONArray().put("Frutiger Neue Medium"))
                .put("text-size", 12)
                .put("text-anchor", "top").put("text-offset", JSONArray().put(0).put(1.1))
                .put("text-max-width", 9).put("text-optional", true))
            .put("paint", JSONObject()
                .put("text-color", "#000000")
                .put("text-halo-color", "#FFFFFF")
                .put("text-halo-width", 1.8)))

        // Recorded track (dotted) and the planned route on top: white casing, dark edge, magenta line.
        withOverlays.put(line("track-line", SRC_TRACK, "#000000", 3.0, JSONArray().put(1).put(2)))

        // The three route layers stack white, dark edge and magenta. At zoom 14 they are 18, 13
        // and 10 wide, so 2.5 of dark edge and 4 of white show on each side.
        val rcase = line("route-casing", SRC_ROUTE, "#FFFFFF", 0.0, null)
        rcase.getJSONObject("paint").put("line-width", byZoom(10.0, 18.0, 30.0))
        withOverlays.put(rcase)
        val redge = line("route-edge", SRC_ROUTE, "#5A0032", 0.0, null)
        redge.getJSONObject("paint").put("line-width", byZoom(7.0, 13.0, 22.0))
        withOverlays.put(redge)
        val rline = line("route-line", SRC_ROUTE, MAGENTA, 0.0, null)
        rline.getJSONObject("paint").put("line-width", byZoom(5.0, 10.0, 17.0))
        withOverlays.put(rline)

        // The computed journey: white casing, rides in their own colour, walks dotted black,
        // stop dots with their names beneath.
        withOverlays.put(line("journey-casing", SRC_JOURNEY, "#FFFFFF", 10.0, null))
        // Rides are features with w == 0, coloured by their own "c" property. The unfiltered
        // casing under them is 10 wide against the ride's 6.
        withOverlays.put(line("journey-ride", SRC_JOURNEY, JSONArray().put("get").put("c"), 6.0, null)
            .put("filter", JSONArray().put("==").put(JSONArray().put("get").put("w")).put(0)))       // rides
        // Walks are features with w == 1: black, 4 wide, with dashes of 0.5 and gaps of 2 line
        // widths, which reads as dots.
        withOverlays.put(line("journey-walk", SRC_JOURNEY, "#000000", 4.0, JSONArray().put(0.5).put(2))
            .put("filter", JSONArray().put("==").put(JSONArray().put("get").put("w")).put(1)))      // walks
        // Stop dots come after the journey lines, so they sit on top of them.
        withOverlays.put(JSONObject().put("id", "journey-pts").put("type", "circle").put("source", SRC_JOURNEY_PTS)
            .put("paint", JSONObject()
                .put("circle-color", "#FFFFFF").put("circle-stroke-color", "#000000")
                .put("circle-radius", 7).put("circle-stroke-width", 3)))
        // Draws each stop's name from its "n" property, placed beneath the dot.
        withOverlays.put(JSONObject().put("id", "journey-pts-name").put("type", "symbol").put("source", SRC_JOURNEY_PTS)
            .put("layout", JSONObject()
                .put("text-field", JSONArray().put("get").put("n"))
                .put("text-font", JSONArray().put("Frutiger Neue Medium"))
                        .put("text-size", 13)
                .put("text-anchor", "top").put("text-offset", JSONArray().put(0).put(0.9))
                .put("text-max-width", 10))
            .put("paint", JSONObject()
                .put("text-color", "#000000").put("text-halo-color", "#FFFFFF").put("text-halo-width", 2)))

        // Destination pin with its name above.
        withOverlays.put(JSONObject().put("id", "pin").put("type", "symbol").put("source", SRC_PIN)
            .put("layout", JSONObject()
                .put("icon-image", IMG_PIN).put("icon-anchor", "bottom")
                .put("icon-allow-overlap", true).put("icon-ignore-placement", true)
                .put("text-field", JSONArray().put("get").put("n"))
                .put("text-font", JSONArray().put("Frutiger Neue Medium"))
                .put("text-size", 16)
                // Nudge the label up so its bottom clears the pin tip.
                .put("text-offset", JSONArray().put(0).put(-2.9))
                .put("text-allow-overlap", true).put("text-ignore-placement", true))
            .put("paint", JSONObject()
                .put("text-color", "#000000").put("text-halo-color", "#FFFFFF")
                .put("text-halo-width", 2)))

        // The rebuilt array replaces the base layers, so dropped clutter and inserted overlays
        // both take effect.
        o.put("layers", withOverlays)
        // With night set, the finished style object is passed to Night.darken before serialising.
        if (night) Night.darken(o)
        return o.toString()
    }

    /**
     * Declared after build but usable inside it, since const vals in an object need no ordering.
     */
    const val SRC_JOURNEY = "journey"
    const val SRC_JOURNEY_PTS = "journey-pts"

    /**
     * Each call returns a new object, so no two sources share one mutable FeatureCollection.
     */
    fun emptyCollection(): JSONObject =
        JSONObject().put("type", "FeatureCollection").put("features", JSONArray())

    /** A raster XYZ source wrapping a WMS GetMap endpoint ({bbox-epsg-3857} is MapLibre's placeholder). */
    private fun raster(url: String, tileSize: Int, maxZoom: Int) = JSONObject()
        .put("type", "raster").put("tiles", JSONArray().put(url)).put("tileSize", tileSize)
        .put("minzoom", 6).put("maxzoom", maxZoom).put("attribution", "© swisstopo")

    /** A hidden raster layer over a source, without fade. */
    private fun rasterLayer(id: String, src: String, minZoom: Int) = JSONObject()
        .put("id", id).put("type", "raster").put("source", src).put("minzoom", minZoom)
        .put("layout", JSONObject().put("visibility", "none"))
        .put("paint", JSONObject().put("raster-fade-duration", 0))

    /**
     * Width at zooms 10, 14 and 17 is 1.5, 3 and 6 times f. Example: f = 1.6 gives 2.4, 4.8 and
     * 9.6, while f = 0.4 gives 0.6, 1.2 and 2.4.
     */
    private fun widthX(f: Double): JSONArray =
        JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom"))
            .put(10).put(1.5 * f).put(14).put(3.0 * f).put(17).put(6.0 * f)

    // SAC trail lines from the base tiles: filtered by sac_scale, one colour, width scaled by zoom;
    // dashed lines get butt caps. Hidden until toggled.
    private fun trail(id: String, src: String, sac: String, c: String, f: Double, dash: JSONArray?) = JSONObject().apply {
        // Draws from the base tiles' transportation layer from zoom 9, matching one exact
        // sac_scale value.
        put("id", id); put("type", "line"); put("source", src); put("source-layer", "transportation")
        put("minzoom", 9)
        put("filter", JSONArray().put("==").put(JSONArray().put("get").put("sac_scale")).put(sac))
        // Dashed lines get butt caps, because round caps would extend each dash into its gap.
        put("layout", JSONObject().put("line-cap", if (dash == null) "round" else "butt").put("line-join", "round").put("visibility", "none"))
        put("paint", JSONObject().put("line-color", c).put("line-width", widthX(f)).also { p ->
            if (dash != null) p.put("line-dasharray", dash)
        })
    }

    // Public-transport ways from the base tiles, same widening as `trail`.
    private fun way(id: String, src: String, filter: JSONArray, c: String, f: Double, dash: JSONArray?) = JSONObject().apply {
        // Same shape as trail, but takes any filter expression and starts at zoom 8.
        put("id", id); put("type", "line"); put("source", src); put("source-layer", "transportation")
        put("minzoom", 8).put("filter", filter)
        put("layout", JSONObject().put("line-cap", if (dash == null) "round" else "butt").put("line-join", "round").put("visibility", "none"))
        put("paint", JSONObject().put("line-color", c).put("line-width", widthX(f)).also { p ->
            if (dash != null) p.put("line-dasharray", dash)
        })
    }

    // Width interpolated linearly between zoom 10, 14 and 18.
    private fun byZoom(z10: Double, z14: Double, z18: Double): JSONArray =
        JSONArray().put("interpolate").put(JSONArray().put("linear")).put(JSONArray().put("zoom"))
            .put(10).put(z10).put(14).put(z14).put(18).put(z18)

    /**
     * color is Any, so it may be a colour string or an expression array such as ["get","c"]. No
     * minzoom or visibility is set, so these layers show at every zoom unless the caller adds
     * more.
     */
    private fun line(id: String, src: String, color: Any, width: Double, dash: JSONArray?) = JSONObject().apply {
        put("id", id); put("type", "line"); put("source", src)
        put("layout", JSONObject().put("line-cap", "round").put("line-join", "round"))
        put("paint", JSONObject().put("line-color", color).put("line-width", width).also {
            if (dash != null) it.put("line-dasharray", dash)
        })
    }
}
