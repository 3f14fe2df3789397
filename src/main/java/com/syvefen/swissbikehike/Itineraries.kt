/*
 * Stores each itinerary as its own JSON file and reads it back, then renders it as step lines, a
 * one-line summary and shareable text. list() parses every file through fromJson(). save() writes
 * toJson() and returns a copy that carries the file name. tripSteps() folds a bike or walk trip's
 * per-vertex turns into rider instructions, and both steps() and via() build on it. The only
 * shared state is the itineraries folder under the app's files directory.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.net.Uri
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

// Saved itineraries, one JSON file each in files/itineraries.
//
// Stored:
//   bike/walk  geometry + per-vertex elevation + turn instructions + road
//         names + stops.
//   transit  the journey: per-leg stop times, boarding times, platforms,
//         vehicle kind/line, and the geometry.
object Itineraries {
    /**
     * Every call creates the folder if it is missing, so list, save and remove need no separate
     * setup step.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "itineraries").apply { mkdirs() }

    fun list(ctx: Context): List<Itinerary> =
        (dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull {
                // runCatching turns any read or parse exception into null, and mapNotNull then
                // drops it, so one corrupt file never hides the others.
                runCatching { fromJson(JSONObject(it.readText()), it.name) }.getOrNull()
            }
            .sortedByDescending { it.depart }

    fun save(ctx: Context, itinerary: Itinerary): Itinerary {
        // A blank file name means the itinerary has not been saved yet, so a new name is built
        // from the current time to the second, in year-month-day_hourminutesecond form.
        val name = itinerary.file.ifBlank {
            SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date()) + ".json"
        }
        File(dir(ctx), name).writeText(toJson(itinerary).toString())
        // The returned copy carries the file name, so saving that copy again overwrites the same
        // file instead of adding a new one.
        return Itinerary(itinerary.mode, itinerary.from, itinerary.to, itinerary.depart, itinerary.trip, itinerary.journey, name)
    }

    fun remove(ctx: Context, itinerary: Itinerary) {
        // An itinerary with a blank file name was never written, so there is nothing to delete.
        if (itinerary.file.isNotBlank()) File(dir(ctx), itinerary.file).delete()
    }

    /**
     * A new formatter is created on each call, using the device's locale and time zone.
     */
    fun clock(t: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
    fun day(t: Long): String = SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(t))

    // Step-by-step, as plain lines.
    fun steps(ctx: Context, itinerary: Itinerary): List<String> {
        val out = mutableListOf<String>()
        val j = itinerary.journey
        val t = itinerary.trip
        // A journey takes precedence over a trip when both are set; when neither is set the result
        // is empty.
        if (j != null) {
            for (leg in j.legs) {
                // A ride leg yields three lines: boarding time, stop and platform; then the
                // vehicle line, headsign and stop count; then arrival time, stop and platform.
                if (leg.ride) {
                    out += "${clock(leg.dep)}  ${leg.from.name}" + plat(ctx, leg.platDep)
                    out += "      ${kindLabel(ctx, leg.kind, leg.line)}  → ${leg.headsign}  ·  " +
                        ctx.getString(R.string.nav_stops_left, leg.stops.size)
                    out += "${clock(leg.arr)}  ${leg.to.name}" + plat(ctx, leg.platArr)
                } else {
                    val m = pathLength(leg.path)
                    // A walk leg is shown only if it lasts at least 60 s or covers at least 50 m.
                    // Minutes are floored at 1, so a 45 s, 80 m transfer reads as 1 minute.
                    if (leg.seconds >= 60 || m >= 50)
                        out += "      " + ctx.getString(
                            R.string.step_walk,
                            NavService.navM(m),
                            ctx.getString(R.string.minutes_n, maxOf(1, leg.seconds / 60))
                        )
                }
            }
        } else if (t != null) {
            out += "${clock(itinerary.depart)}  ${itinerary.from.name}"
            for (s in tripSteps(ctx, t)) {
                // Command 100 is the arrival step that tripSteps appends. It is skipped here
                // because the timed arrival line follows the loop.
                if (s.cmd == 100) continue
                val glyph = NavService.glyph(s.cmd)
                val road = listOf(s.title, s.street).filter { x -> x.isNotBlank() }
                    .joinToString(" · ")
                // A step shorter than 1 m shows no distance part.
                val d = if (s.metres >= 1) "  ·  " + NavService.navM(s.metres) else ""
                out += "      $glyph  $road$d"
            }
            out += "${clock(itinerary.arrive)}  ${itinerary.to.name}"
        }
        return out
    }

    /**
     * A blank platform adds nothing to the line.
     */
    private fun plat(ctx: Context, p: String): String =
        if (p.isBlank()) "" else "  ·  " + ctx.getString(R.string.nav_platform, p)

    // Vehicle kind code → readable line prefix, localised. Metro is detected via
    // the line prefix ("m2").
    fun kindLabel(ctx: Context, kind: Int, line: String): String {
        // Kind 2 with line "m2" gives metro and with "11" gives tram. With a line of four or more
        // characters, such as "IR15", it gives no prefix. Unknown kinds also give no prefix.
        val mode = when (kind) {
            2 -> if (line.startsWith("m", true)) ctx.getString(R.string.kind_metro)
            else if (line.length <= 3) ctx.getString(R.string.kind_tram) else ""
            3 -> ctx.getString(R.string.kind_bus)
            4 -> ctx.getString(R.string.kind_boat)
            5 -> ctx.getString(R.string.kind_lift)
            else -> ""
        }
        // trim removes the leading space left when the prefix is empty, so "IR15" stays "IR15".
        return "$mode $line".trim()
    }

    fun pathLength(p: List<LatLng>): Double {
        var m = 0.0
        // Sums distanceTo between consecutive points, so a path with fewer than two points
        // measures 0.
        for (i in 1 until p.size) m += p[i - 1].distanceTo(p[i])
        return m
    }

    // ── Step-by-step ───────────────────────────────────────────────────────

    private class Raw(val cmd: Int, val exit: Int, val title: String, val street: String, val index: Int)

    // One navigation step, as the folded step list builds it.
    class Step(
        val cmd: Int,
        val exit: Int,
        val title: String,
        val street: String,
        val metres: Double,
        val index: Int,
        val at: LatLng
    )

    // Fold the per-vertex turns into the instructions a rider follows: an
    // instruction is a command plus the road it leads onto. The distance of
    // each step runs to the next instruction.
    fun tripSteps(ctx: Context, t: Trip): List<Step> {
        /**
         * A trip with fewer than two points yields no steps at all, not even the arrival.
         */
        if (t.points.size < 2) return emptyList()
        val out = mutableListOf<Raw>()
        /**
         * A synthetic start step with command 1 at vertex 0, named after the first road name if
         * there is one.
         */
        out += Raw(1, 0, ctx.getString(R.string.step_start), t.names.getOrElse(0) { "" }, 0)
        var inputIdx = 0
        for (turn in t.turns) {
            // Reading stops at the first arrival command, so any turns after it are ignored.
            if (turn.cmd == 100) break
            // inputIdx counts the turns read so far, and nameAfter receives that count rather than
            // turn.index. In the test below, commands outside slight() are always kept, commands 1
            // and 16 never are, and 3, 6, 8 and 9 are kept only when the road after is blank or
            // differs from the last kept step's street.
            val after = t.nameAfter(inputIdx)
            inputIdx++
            val last = out.last()
            // A straight-on is always dropped; a slight bend or keep is dropped
            // when it stays on the same named road.
            if (!slight(turn.cmd) || turn.cmd != 1 && turn.cmd != 16 &&
                (after.isBlank() || after != last.street)
            ) out += Raw(turn.cmd, turn.exit, turnText(ctx, turn.cmd, turn.exit), after, turn.index)
        }
        /**
         * The last vertex ends every step that has no following step.
         */
        val endIdx = t.points.size - 1
        // Drop an unnamed step shorter than 25 m, unless it is the last one.
        for (i in out.size - 1 downTo 1) {
            val cur = out[i]
            // Example: an unnamed step at vertex 40 with cum 1000 and the next step at vertex 45
            // with cum 1020 spans 20 m, so it is dropped unless it is the last entry.
            val nextIdx = out.getOrNull(i + 1)?.index ?: endIdx
            if (cur.street.isBlank() && t.cum[nextIdx] - t.cum[cur.index] < 25.0 &&
                i + 1 < out.size
            ) out.removeAt(i)
        }

        // Each intermediate stop becomes a step at its vertex; the final stop
        // is the arrival.
        t.stopIdx.forEachIndexed { n, ix ->
            if (n < t.stops.size - 1)
                // Only stops before the last one are added, numbered from 1, at the vertex given
                // by stopIdx.
                out += Raw(-1, 0, ctx.getString(R.string.stop_n, n + 1), t.stops[n].name, ix)
        }

        // A stop (cmd -1) sorts after other steps at the same vertex, so it sits
        // under the step it follows.
        out.sortWith(compareBy({ it.index }, { if (it.cmd == -1) 1 else 0 }))

        /**
         * Each step's metres are the cum difference from its own vertex to the next step's vertex,
         * or to the last vertex for the final step.
         */
        val steps = out.mapIndexed { i, s ->
            val nextIdx = out.getOrNull(i + 1)?.index ?: endIdx
            Step(s.cmd, s.exit, s.title, s.street, (t.cum[nextIdx] - t.cum[s.index]), s.index, t.points[s.index])
        }
        /**
         * The arrival step has zero metres, sits at the last vertex and is named after the last
         * stop, or blank when there are no stops.
         */
        return steps + Step(
            100, 0, ctx.getString(R.string.step_arrive),
            t.stops.lastOrNull()?.name ?: "", 0.0, endIdx, t.points[endIdx]
        )
    }

    // Instruction sentence for a turn command.
    fun turnText(ctx: Context, cmd: Int, exit: Int): String = when (cmd) {
            2 -> ctx.getString(R.string.step_left)
            5 -> ctx.getString(R.string.step_right)
            3 -> ctx.getString(R.string.step_slight_left)
            6 -> ctx.getString(R.string.step_slight_right)
            4 -> ctx.getString(R.string.step_sharp_left)
            7 -> ctx.getString(R.string.step_sharp_right)
            // Commands 10, 11 and 15 all map to the same U-turn sentence.
            10, 11, 15 ->
                ctx.getString(R.string.step_uturn)
            8, 17 -> ctx.getString(R.string.step_keep_left)
            9, 18 -> ctx.getString(R.string.step_keep_right)
            // A roundabout names its exit only when the exit number is positive; otherwise it
            // reads as continue.
            13, 14 ->
                if (exit > 0) ctx.getString(R.string.step_roundabout, exit) else ctx.getString(R.string.step_continue)
            100 -> ctx.getString(R.string.step_arrive)
            else -> ctx.getString(R.string.step_continue)
        }

    // The main named roads a ride follows (up to three), in route order — the
    // "via" line.
    fun via(ctx: Context, t: Trip): List<String> {
        // linkedMapOf keeps roads in order of first appearance, and the final filter relies on
        // that to return them in route order.
        val length = linkedMapOf<String, Double>()
        for (s in tripSteps(ctx, t)) {
            // Stop steps and unnamed roads are skipped. A road that appears several times has its
            // lengths summed.
            if (s.cmd == -1 || s.street.isBlank()) continue
            length[s.street] = (length[s.street] ?: 0.0) + s.metres
        }
        // Flooring at 1 keeps the 15 % threshold meaningful when the stored distance is 0.
        val total = t.distanceM.coerceAtLeast(1)
        // A road qualifies at 15 % of the total or at 1500 m, whichever is lower. On a 20 km ride
        // a 1600 m road qualifies through the 1500 m rule. The three longest qualifying roads are
        // then put back in route order.
        return length.entries
            .filter { it.value >= total * 0.15 || it.value >= 1500 }
            .sortedByDescending { it.value }
            .take(3)
            .map { it.key }
            .toSet()
            .let { keep -> length.keys.filter { it in keep } }
    }

    // ── One-line summaries + shareable text ────────────────────────────────

    fun summary(ctx: Context, itinerary: Itinerary): String {
        val j = itinerary.journey
        val t = itinerary.trip
        // A journey is summarised ahead of a trip, matching steps().
        return when {
            j != null -> {
                // 0 changes reads as direct, 1 uses its own wording, and anything higher is
                // formatted with the count.
                val change = when (j.changes) {
                    0 -> ctx.getString(R.string.direct)
                    1 -> ctx.getString(R.string.change_1)
                    else -> ctx.getString(R.string.changes_n, j.changes)
                }
                "${clock(j.dep)} → ${clock(j.arr)}   ${Fmt.hm(j.seconds)}   $change"
            }
            // The duration is appended only when the trip's seconds are positive.
            t != null -> "${clock(itinerary.depart)} → ${clock(itinerary.arrive)}   ${Fmt.km(t.distanceM)} km" +
                "  ↑${t.ascendM} m  ↓${t.descendM} m" +
                (if (t.seconds > 0) "  " + Fmt.hm(t.seconds) else "")
            else -> ""
        }
    }

    fun text(ctx: Context, itinerary: Itinerary): String {
        val mode = when (itinerary.mode) {
            Mode.BIKE -> R.string.bike
            Mode.WALK -> R.string.walk
            Mode.TRANSIT -> R.string.transit
        }
        // The header has three lines: mode and day, the title, then the summary. The step lines
        // follow after a blank line.
        val head = "${ctx.getString(mode)}  ·  ${day(itinerary.depart)}\n${itinerary.title}\n${summary(ctx, itinerary)}"
        val body = steps(ctx, itinerary).joinToString("\n")
        // A geo: link opens in any map app on the receiving end.
        val ll = "%.5f".format(Locale.US, itinerary.to.at.latitude) + "," +
            "%.5f".format(Locale.US, itinerary.to.at.longitude)
        // Locale.US guarantees a dot as decimal separator, so the comma between latitude and
        // longitude stays unambiguous, e.g. 47.00000,8.00000. The destination name is URI-encoded
        // for the query.
        return "$head\n\n$body\n\ngeo:$ll?q=$ll(${Uri.encode(itinerary.to.name)})"
    }

    // ── JSON ───────────────────────────────────────────────────────────────

    private fun stopJson(s: Stop) = JSONObject()
        .put("name", s.name).put("lat", s.at.latitude).put("lon", s.at.longitude)
        .put("kind", s.kind).put("detail", s.detail)
    /**
     * Coordinates are required, since getDouble throws when they are missing; name, kind and
     * detail fall back to defaults, with kind defaulting to "place".
     */
    private fun stopOf(o: JSONObject) = Stop(
        LatLng(o.getDouble("lat"), o.getDouble("lon")), o.optString("name"),
        o.optString("kind", "place"), o.optString("detail")
    )
    private fun tstopJson(s: TStop) = JSONObject()
        .put("name", s.name).put("lat", s.at.latitude).put("lon", s.at.longitude).put("id", s.id)
    private fun tstopOf(o: JSONObject) = TStop(
        o.optString("name"), LatLng(o.getDouble("lat"), o.getDouble("lon")), o.optString("id")
    )
    /**
     * Each point is written as a two-element [lat, lon] array, which pathOf reads back by
     * position.
     */
    private fun pathJson(p: List<LatLng>) = JSONArray().apply {
        p.forEach { put(JSONArray().put(it.latitude).put(it.longitude)) }
    }
    private fun pathOf(a: JSONArray) = (0 until a.length()).map {
        val v = a.getJSONArray(it); LatLng(v.getDouble(0), v.getDouble(1))
    }

    fun toJson(itinerary: Itinerary): JSONObject {
        val o = JSONObject().put("mode", itinerary.mode.name)
            .put("from", stopJson(itinerary.from)).put("to", stopJson(itinerary.to))
            .put("depart", itinerary.depart)
        itinerary.trip?.let { t ->
            val pts = JSONArray()
            // Each point becomes [lat, lon, ele], with a missing elevation (NaN) written as JSON
            // null because org.json rejects NaN. ele is indexed alongside points.
            t.points.forEachIndexed { i, p ->
                pts.put(JSONArray().put(p.latitude).put(p.longitude)
                    .put(if (t.ele[i].isNaN()) JSONObject.NULL else t.ele[i]))
            }
            val turns = JSONArray()
            // Turns are stored as [index, cmd, exit]; fromJson reads them back in this same order.
            t.turns.forEach { turns.put(JSONArray().put(it.index).put(it.cmd).put(it.exit)) }
            o.put("trip", JSONObject().put("points", pts).put("turns", turns)
                .put("dist", t.distanceM).put("asc", t.ascendM).put("desc", t.descendM)
                .put("sec", t.seconds).put("names", JSONArray(t.names))
                .put("stops", JSONArray().apply { t.stops.forEach { put(stopJson(it)) } })
                .put("name", t.name))
        }
        itinerary.journey?.let { j ->
            val legs = JSONArray()
            j.legs.forEach { leg ->
                legs.put(JSONObject().put("ride", leg.ride)
                    .put("from", tstopJson(leg.from)).put("to", tstopJson(leg.to))
                    .put("dep", leg.dep).put("arr", leg.arr).put("kind", leg.kind)
                    .put("line", leg.line).put("headsign", leg.headsign)
                    .put("platDep", leg.platDep).put("platArr", leg.platArr)
                    .put("stops", JSONArray().apply {
                        // Each intermediate stop is written as a stop object with an extra "t"
                        // field for its time.
                        leg.stops.forEach { (s, t) -> put(tstopJson(s).put("t", t)) }
                    })
                    .put("path", pathJson(leg.path)))
            }
            o.put("journey", JSONObject().put("legs", legs).put("offline", j.offline))
        }
        return o
    }

    /**
     * An empty file name marks the result as not yet saved, which save() relies on.
     */
    fun fromJson(o: JSONObject, file: String = ""): Itinerary {
        val t = o.optJSONObject("trip")?.let { tj ->
            val pts = tj.getJSONArray("points")
            val points = mutableListOf<LatLng>(); val ele = DoubleArray(pts.length())
            for (i in 0 until pts.length()) {
                val v = pts.getJSONArray(i)
                points += LatLng(v.getDouble(0), v.getDouble(1))
                // A null third element turns back into NaN, reversing what toJson writes.
                ele[i] = if (v.isNull(2)) Double.NaN else v.getDouble(2)
            }
            val ta = tj.getJSONArray("turns")
            val turns = (0 until ta.length()).map {
                // The constructor arguments follow the stored order: index, cmd, exit.
                val v = ta.getJSONArray(it); Router.Turn(v.getInt(0), v.getInt(1), v.getInt(2))
            }
            val sa = tj.getJSONArray("stops")
            // Road names are optional; they are assigned after construction only when the array
            // exists.
            Trip(
                points, ele, turns, tj.getInt("dist"), tj.getInt("asc"), tj.getInt("desc"),
                tj.getInt("sec"), (0 until sa.length()).map { stopOf(sa.getJSONObject(it)) },
                false, tj.optString("name")
            ).also { tr ->
                tj.optJSONArray("names")?.let { na ->
                    tr.names = (0 until na.length()).map { i -> na.optString(i) }
                }
            }
        }
        val j = o.optJSONObject("journey")?.let { jo ->
            val la = jo.getJSONArray("legs")
            // Line, headsign and platforms default through optString, while ride, from, to, dep,
            // arr, kind, stops and path must be present.
            Journey((0 until la.length()).map { i ->
                val v = la.getJSONObject(i)
                val sa = v.getJSONArray("stops")
                Leg(
                    v.getBoolean("ride"), tstopOf(v.getJSONObject("from")),
                    tstopOf(v.getJSONObject("to")), v.getLong("dep"), v.getLong("arr"),
                    v.getInt("kind"), v.optString("line"), v.optString("headsign"),
                    v.optString("platDep"), v.optString("platArr"),
                    (0 until sa.length()).map { s ->
                        val x = sa.getJSONObject(s); tstopOf(x) to x.getLong("t")
                    }, pathOf(v.getJSONArray("path"))
                )
            }, jo.optBoolean("offline"))
        }
        // from, to and depart are required and throw when missing, which makes list() skip the
        // file.
        return Itinerary(
            Mode.of(o.optString("mode")),
            stopOf(o.getJSONObject("from")), stopOf(o.getJSONObject("to")),
            o.getLong("depart"), t, j, file
        )
    }

    // Straight-on, slight bends and keeps: commands that may fold away.
    private fun slight(cmd: Int): Boolean =
        cmd == 3 || cmd == 6 || cmd == 8 || cmd == 9 || cmd == 1 || cmd == 16
}
