/*
 * Queries a public timetable web service and turns its JSON into station lists, departure boards
 * and journeys. Each public suspend function moves to the IO dispatcher, builds a query with
 * URL-encoded values, calls the blocking get helper, and maps the returned array through the
 * station, time, delay, plat and lineName helpers. The connections function also passes each
 * result through journey, which builds one Leg per section. No mutable state is kept; the only
 * shared value is the date formatter.
 */
package com.syvefen.swissbikehike

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

/**
 * Real public-transport connections via the keyless Opendata.ch transport API
 * (transport.opendata.ch/v1). Privacy: a plain timetable query is sent to that
 * server; no account is used. Results are folded into our [Journey]/[Leg] model
 * for the planner/navigator to draw and ride.
 */
object TransitOnline {
    private const val BASE = "https://transport.opendata.ch/v1/"
    const val CREDIT = "Timetable: transport.opendata.ch (Opendata.ch)"

    /** A bookable stop near a point. */
    class Station(val id: String, val name: String, val at: LatLng, val distanceM: Double)

    /** One upcoming board/departure from a station. */
    class Board(val time: Long, val kind: Int, val line: String, val headsign: String,
                val platform: String, val delayMin: Int)

    // ───────────────────────────── HTTP ─────────────────────────────

    private fun get(path: String): JSONObject {
        /**
         * Timeouts are in milliseconds. The finally block disconnects the connection whether
         * parsing succeeds or throws.
         */
        val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 12000
            setRequestProperty("User-Agent", "SwissBikersPedestriansMap")
        }
        try {
            // Any status other than 200 becomes an exception. The public functions do not catch
            // it, so it reaches their callers.
            if (conn.responseCode != 200) throw Exception("transport.opendata.ch: HTTP ${conn.responseCode}")
            return JSONObject(conn.inputStream.bufferedReader().readText())
        } finally { conn.disconnect() }
    }

    /** "RE"+"37680" → "RE"; "S"+"3" → "S3" (no doubled category). */
    private fun lineName(cat: String, num: String): String {
        // Numbers of four or more digits, optionally zero-padded, are treated as run numbers and
        // dropped, so "RE"+"37680" gives "RE". A blank number or the text "null" also gives the
        // bare category.
        if (num.isBlank() || num == "null" || num.matches(Regex("0*\\d{4,}"))) return cat
        val nu = num.uppercase(); val cu = cat.uppercase()
        return when {
            // The category is not repeated when the number already starts with it, ignoring case,
            // so "IC"+"IC5" gives "IC5".
            nu.startsWith(cu) -> num
            // A short category and short number are joined directly, so "S"+"3" gives "S3". Longer
            // ones get a space, so "Bus"+"33" gives "Bus 33".
            cat.length <= 2 && num.length <= 3 -> "$cat$num"
            else -> "$cat $num"
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * The pattern letter Z accepts offsets written without a colon, such as +0100, which is the
     * form time parses.
     */
    private val isoFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

    /**
     * Returns null when the coordinate or either axis is missing. An id of "null" becomes empty,
     * so callers fall back to the station name.
     */
    private fun station(o: JSONObject): Station? {
        val c = o.optJSONObject("coordinate") ?: return null
        if (c.isNull("x") || c.isNull("y")) return null
        return Station(o.optString("id", "").let { if (it == "null") "" else it },
            o.optString("name", ""), LatLng(c.getDouble("x"), c.getDouble("y")),
            o.optDouble("distance", 0.0))
    }

    /** Find stations by name (station/stop places only). */
    suspend fun search(q: String, limit: Int = 20): List<Station> = withContext(Dispatchers.IO) {
        val arr = get("locations?type=station&query=${enc(q)}").optJSONArray("stations") ?: JSONArray()
        (0 until arr.length()).mapNotNull { station(arr.getJSONObject(it)) }.filter { it.name.isNotBlank() }.take(limit)
    }

    /** Stations nearest a point (uses the server's `distance`). */
    suspend fun nearest(p: LatLng, limit: Int = 8): List<Station> = withContext(Dispatchers.IO) {
        val arr = get("locations?type=station&x=${p.latitude}&y=${p.longitude}").optJSONArray("stations") ?: JSONArray()
        (0 until arr.length()).mapNotNull { station(arr.getJSONObject(it)) }
            .filter { it.name.isNotBlank() }.sortedBy { it.distanceM }.take(limit)
    }

    /**
     * Returns 0 for null, blank, "null" or unparsable text, so callers treat 0 as an unknown time.
     */
    private fun time(s: String?): Long =
        if (s.isNullOrBlank() || s == "null") 0L
        else runCatching { java.time.OffsetDateTime.parse(s, isoFmt).toInstant().toEpochMilli() }.getOrDefault(0L)

    // ───────────────────────── Connections ──────────────────────────

    /**
     * Timetable solutions from [from] to [to], leaving at [depart], folded into
     * [Journey]/[Leg]. Each transit section carries its real intermediate stop list
     * so the navigator can advance station-by-station.
     */
    suspend fun connections(from: Station, to: Station, depart: Long, limit: Int = 4): List<Journey> =
        withContext(Dispatchers.IO) {
            // The departure is shown as local wall-clock time in Transit.ZONE with seconds
            // dropped, so 08:05:59 is sent as "08:05".
            val ldt = java.time.Instant.ofEpochMilli(depart).atZone(Transit.ZONE)
            val date = ldt.toLocalDate().toString()
            val time = String.format(Locale.US, "%02d:%02d", ldt.hour, ldt.minute)
            val f = enc(if (from.id.isNotBlank()) from.id else from.name)
            val t = enc(if (to.id.isNotBlank()) to.id else to.name)
            val arr = get("connections?from=$f&to=$t&date=$date&time=$time&limit=$limit")
                .optJSONArray("connections") ?: JSONArray()
            (0 until arr.length()).mapNotNull {
                // A malformed connection is skipped instead of failing the whole list. journey can
                // also return null, which mapNotNull removes.
                runCatching { journey(arr.getJSONObject(it)) }.getOrNull()
            }
        }

    private fun journey(c: JSONObject): Journey? {
        val secs = c.getJSONArray("sections")
        val legs = mutableListOf<Leg>()
        for (i in 0 until secs.length()) {
            val s = secs.getJSONObject(i)
            val dep = s.getJSONObject("departure"); val arr = s.getJSONObject("arrival")
            // A section whose endpoints lack coordinates is skipped entirely, which can leave a
            // gap between legs.
            val depStation = station(dep.getJSONObject("station")) ?: continue
            val arrStation = station(arr.getJSONObject("station")) ?: continue
            val from = TStop(depStation.name, depStation.at, depStation.id); val to = TStop(arrStation.name, arrStation.at, arrStation.id)
            // Delay minutes are added to the scheduled time. If the scheduled time is unknown,
            // only the delay remains.
            val depAt = time(dep.optString("departure")) + delay(dep)
            val arrAt = time(arr.optString("arrival")) + delay(arr)
            val j = s.optJSONObject("journey")
            if (j == null) {   // walk section (no vehicle)
                legs += Leg(false, from, to, depAt, arrAt, 0, "", "", "", "",
                    emptyList(), listOf(from.at, to.at)); continue
            }
            val cat = j.optString("category", "")
            val num = j.optString("number", "")
            val line = lineName(cat, num)
            // passed stops after the first (which is the departure stop);
            // time is the arrival, else the departure.
            val pass = j.optJSONArray("passList") ?: JSONArray()
            val stops = mutableListOf<Pair<TStop, Long>>()
            for (k in 1 until pass.length()) {
                val p = pass.getJSONObject(k); val ps = station(p.getJSONObject("station")) ?: continue
                // Falls back to the departure time when the arrival time is unknown (0), as at a
                // first stop.
                val pt = time(p.optString("arrival")).let { if (it != 0L) it else time(p.optString("departure")) }
                stops += TStop(ps.name, ps.at, ps.id) to pt
            }
            // Makes sure the stop list ends at the leg's arrival stop, compared by name, without
            // adding it twice.
            if (stops.isEmpty() || stops.last().first.name != to.name) stops += to to arrAt
            legs += Leg(true, from, to, depAt, arrAt, Journey.kindOfCategory(cat), line,
                j.optString("to", ""), plat(dep), plat(arr), stops,
                listOf(from.at) + stops.map { it.first.at })
        }
        return if (legs.isEmpty()) null else Journey(legs, false)
    }

    /** Delay in minutes, as milliseconds. */
    private fun delay(o: JSONObject): Long {
        // A null delay counts as zero. Otherwise minutes become milliseconds, so 3 becomes 180000.
        if (o.isNull("delay")) return 0L
        val d = o.optInt("delay", 0)
        return d * 60_000L
    }
    private fun plat(o: JSONObject): String {
        // The forecast platform is preferred over the scheduled one. Blank or "null" values fall
        // through, and the result is empty if nothing is left.
        val p = o.optJSONObject("prognosis")?.optString("platform", "")?.takeIf { it.isNotBlank() && it != "null" }
        return p ?: o.optString("platform", "").takeIf { it != "null" }.orEmpty()
    }

    // ─────────────────────────── Departures ─────────────────────────

    /** Next boards leaving [st]. */
    suspend fun departures(st: Station, limit: Int = 20): List<Board> = withContext(Dispatchers.IO) {
        // The station id is preferred, and the name is used only when the id is blank.
        val sel = if (st.id.isNotBlank()) "id=${enc(st.id)}" else "station=${enc(st.name)}"
        val arr = get("stationboard?$sel&limit=$limit").optJSONArray("stationboard") ?: JSONArray()
        (0 until arr.length()).mapNotNull {
            val sb = arr.getJSONObject(it); val stt = sb.optJSONObject("stop") ?: return@mapNotNull null
            val cat = sb.optString("category", ""); val num = sb.optString("number", "")
            // Here the delay stays in minutes and is not added to the time, unlike in journey.
            Board(time(stt.optString("departure")), Journey.kindOfCategory(cat), lineName(cat, num),
                sb.optString("to", ""), plat(stt), if (stt.isNull("delay")) 0 else stt.optInt("delay", 0))
        }
    }
}
