/*
 * Holds one planned or imported trip as a polyline with per-vertex elevations, turns and stops,
 * and locates a rider along it. Construction precomputes cumulative metres per vertex and each
 * stop's nearest vertex. along() then combines nearest() with a projection onto the two adjoining
 * segments to turn a position into metres done. The companion builds trips from a router result or
 * from a recorded track. For tracks it derives distance, climb via climb(), and turn instructions
 * by simplifying the shape with simplify() and segDist() and comparing headings from heading().
 */
package com.syvefen.swissbikehike

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.maplibre.android.geometry.LatLng

// one trip's geometry with cumulative distance so we can say how much is done and
// how much remains while we're somewhere in the middle of it.
class Trip(
    val points: List<LatLng>,
    val ele: DoubleArray,
    val turns: List<Router.Turn>,
    val distanceM: Int,
    val ascendM: Int,
    val descendM: Int,
    val seconds: Int,          // travel time
    val stops: List<Stop>,
    val fromGpx: Boolean,
    val name: String,
) {
    /**
     * Metres from the first vertex to each vertex, filled by init. cum[0] stays 0, and the last
     * entry is the summed geometric length, which need not equal distanceM.
     */
    val cum = DoubleArray(points.size)
    // index of the nearest vertex for each stop
    val stopIdx = IntArray(stops.size) { nearest(stops[it].at) }
    // road name at each vertex
    var names: List<String> = emptyList()
    // the import this trip came from, if any
    var keep: Imported? = null

    init {
        for (i in 1 until points.size) cum[i] = cum[i - 1] + points[i - 1].distanceTo(points[i])
    }

    // true if any elevation value is known
    val hasElevation: Boolean get() = ele.any { !it.isNaN() }

    /**
     * Returns names[k + 1], or an empty string when names is unset or too short.
     */
    fun nameAfter(k: Int) = names.getOrNull(k + 1).orEmpty()

    // where along the trip the rider is - measured from the nearest point on the line
    // (projected onto the neighbouring segments) rather than vertex to vertex
    fun along(here: LatLng): Along {
        // The nearest vertex is the fallback answer; the loop then checks whether a point on
        // either adjoining segment is closer.
        val i = nearest(here)
        var best = here.distanceTo(points[i])
        var doneM = cum[i]
        val cosLat = cos(Math.toRadians(here.latitude))
        for (j in listOf(i - 1, i + 1)) {
            if (j !in points.indices) continue
            // a is always the lower index, so doneM below counts from cum at the segment start.
            val a = points[min(i, j)]
            val b = points[max(i, j)]
            val seg = a.distanceTo(b)
            // Segments under a metre are skipped, which also keeps the division below away from a
            // near-zero length.
            if (seg < 1.0) continue
            // scale longitude by cos(latitude) so it isn't stretched
            val ax = (b.longitude - a.longitude) * cosLat
            val ay = b.latitude - a.latitude
            // t is the projection parameter in a local plane of scaled degrees, 0 at a and 1 at b.
            // For example, t = 0.5 puts the foot halfway and adds half of seg to cum[a].
            val t = (((here.longitude - a.longitude) * cosLat) * ax +
                    (here.latitude - a.latitude) * ay) / (ax * ax + ay * ay)
            val tc = t.coerceIn(0.0, 1.0)
            // Dividing by cosLat undoes the scaling to recover real longitude.
            val foot = LatLng(a.latitude + tc * ay, a.longitude + tc * ax / cosLat)
            val d = here.distanceTo(foot)
            if (d < best) { best = d; doneM = cum[min(i, j)] + tc * seg }
        }
        return Along(i, best, doneM)
    }

    /**
     * index is the nearest vertex, offM the metres off the line, doneM the metres covered from the
     * start.
     */
    class Along(val index: Int, val offM: Double, val doneM: Double)

    // index of the vertex closest to p; 0 when there are no points
    fun nearest(p: LatLng): Int {
        /**
         * Linear scan; only a strictly smaller distance replaces the best, so on ties the earlier
         * vertex wins.
         */
        var best = Double.MAX_VALUE
        var idx = 0
        for (i in points.indices) {
            val d = p.distanceTo(points[i])
            if (d < best) { idx = i; best = d }
        }
        return idx
    }

    companion object {
        /**
         * Needs at least one stop, because the trip name is the last stop's name; road names are
         * copied in after construction.
         */
        fun fromRoute(r: Router.Result, stops: List<Stop>) = Trip(
            r.points, r.elevations, r.turns, r.distanceM, r.ascendM, r.descendM,
            r.seconds, stops, false, stops.last().name).also { it.names = r.names }

        fun fromTrack(t: Track, name: String, seconds: Int = 0): Trip? {
            // Fewer than two points gives null, which also keeps simplify() and turnsFromShape()
            // off empty input.
            if (t.points.size < 2) return null
            val p = t.latLngs
            val e = DoubleArray(p.size) { t.points[it].ele }
            var d = 0.0
            // Distance is summed along the raw track, not along the simplified shape.
            for (i in 1 until p.size) d += p[i - 1].distanceTo(p[i])
            val (up, down) = climb(e)
            val end = p.last()
            return Trip(
                points = p, ele = e, turns = turnsFromShape(p), distanceM = d.toInt(),
                ascendM = up, descendM = down, seconds = seconds, fromGpx = true, name = name,
                stops = listOf(Stop(end, name.ifBlank { Favourites.coordsName(end.latitude, end.longitude) }))
            )
        }

        // turn instructions derived from the shape of the track
        fun turnsFromShape(pts: List<LatLng>): List<Router.Turn> {
            // The tolerance is in the metres segDist() returns, so wiggles under 6 m off the chord
            // are dropped before headings are taken.
            val keep = simplify(pts, 6.0)
            val turns = mutableListOf<Router.Turn>()
            var lastIdx = -1
            // k walks over simplified points: i is the corner's index in the full track,
            // prev/next decide how sharp
            for (k in 1 until keep.size - 1) {
                val i = keep[k]
                // Outgoing minus incoming heading, wrapped into -180..180. For example, in 10° and
                // out 350° gives 340, which wraps to -20 and is then ignored as under 30.
                var d = heading(pts[i], pts[keep[k + 1]]) - heading(pts[keep[k - 1]], pts[i])
                if (d > 180) d -= 360
                if (d < -180) d += 360
                // ignore bends under 30 degrees
                if (abs(d) < 30) continue
                // skip a turn within 15 m of the previous one
                if (lastIdx >= 0 && pts[lastIdx].distanceTo(pts[i]) < 15) continue
                lastIdx = i
                // Negative changes map to 4, 2 or 3 and positive ones to 7, 5 or 6, from sharpest
                // to mildest, with thresholds at 135 and 60 degrees.
                val form = when {
                    d <= -135 -> 4
                    d <= -60 -> 2
                    d < 0 -> 3
                    d >= 135 -> 7
                    d >= 60 -> 5
                    else -> 6
                }
                turns += Router.Turn(i, form, 0)
            }
            // A final entry with form 100 always marks the last track point.
            turns += Router.Turn(pts.size - 1, 100, 0)
            return turns
        }

        fun heading(a: LatLng, b: LatLng): Double {
            // Initial great-circle bearing from a to b; adding 360 before the modulo moves atan2's
            // -180..180 into 0..360.
            val φ1 = Math.toRadians(a.latitude)
            val φ2 = Math.toRadians(b.latitude)
            val dλ = Math.toRadians(b.longitude - a.longitude)
            val y = sin(dλ) * cos(φ2)
            val x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(dλ)
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }

        // distance from p to the segment from a to b, on the same flat-earth
        // projection every other distance in this file uses
        fun segDist(p: LatLng, a: LatLng, b: LatLng): Double {
            val cosLat = cos(Math.toRadians(a.latitude))
            // Multiplying by 111 320 turns degree offsets into metres, with longitude scaled by
            // the cosine of a's latitude.
            val bx = (b.longitude - a.longitude) * 111_320 * cosLat
            val by = (b.latitude - a.latitude) * 111_320
            val px = (p.longitude - a.longitude) * 111_320 * cosLat
            val py = (p.latitude - a.latitude) * 111_320
            val len2 = bx * bx + by * by
            val t = if (len2 < 1e-6) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
            val dx = px - t * bx
            val dy = py - t * by
            return sqrt(dx * dx + dy * dy)
        }

        // which points survive - Ramer-Douglas-Peucker, done with a stack instead of recursion
        fun simplify(pts: List<LatLng>, tol: Double): List<Int> {
            val keep = BooleanArray(pts.size)
            // Both ends are always kept; pts must hold at least one point.
            keep[0] = true; keep[pts.size - 1] = true
            val stack = ArrayDeque<Pair<Int, Int>>()
            stack += 0 to pts.size - 1
            while (stack.isNotEmpty()) {
                val (i, j) = stack.removeLast()
                if (j - i < 2) continue
                // wd starts at tol, so a point survives only if it lies strictly farther than tol
                // from the chord.
                var worst = -1; var wd = tol
                for (k in i + 1 until j) {
                    val d = segDist(pts[k], pts[i], pts[j])
                    if (d > wd) { worst = k; wd = d }
                }
                if (worst < 0) continue
                keep[worst] = true
                // Both halves wait on the stack, so the order they are popped in does not change
                // which points survive.
                stack += i to worst; stack += worst to j
            }
            // Kept indices come back in ascending order.
            return keep.indices.filter { keep[it] }
        }

        // total ascent and descent, ignoring changes smaller than NOISE
        private const val NOISE = 10.0
        /**
         * Counts a change only once it reaches NOISE from lo or hi since the last counted change.
         * For example, 100, 105, 112 adds 12 up and resets both to 112; then 108, 100 adds 12
         * down. NaN samples are skipped, and totals are truncated to whole metres.
         */
        fun climb(ele: DoubleArray): Pair<Int, Int> {
            var up = 0.0; var down = 0.0
            var lo = Double.NaN; var hi = Double.NaN
            for (e in ele) {
                if (e.isNaN()) continue
                if (lo.isNaN()) { lo = e; hi = e; continue }
                if (e > hi) hi = e
                if (e < lo) lo = e
                if (e - lo >= NOISE) { up += e - lo; lo = e; hi = e }
                if (hi - e >= NOISE) { down += hi - e; hi = e; lo = e }
            }
            return up.toInt() to down.toInt()
        }
    }
}
