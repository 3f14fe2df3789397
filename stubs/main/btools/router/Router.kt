// Stand-in for BRouter (btools.router): only the members the app calls. It reads the segment
// files (*.rd5) of the given folder in a small text format of its own and runs Dijkstra through
// the via points.
//   N <id> <lat> <lon> <elevation m>      a node
//   W <id> <id> …                         a way through nodes (both directions)
package btools.router

import java.io.File
import java.util.PriorityQueue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sqrt

/** Routing settings; the profile file name picks walking or cycling speed. */
class RoutingContext {
    var localFunction: String = ""
    /**
     * This stub never reads memoryclass or turnInstructionMode; of the three settings, only
     * localFunction changes a run.
     */
    var memoryclass: Int = 64
    var turnInstructionMode: Int = 0
}

/** A via point, coordinates as BRouter keeps them (millionths of a degree, offset by 180 / 90). */
class OsmNodeNamed(val ilon: Int, val ilat: Int)

class RoutingParamCollector {
    fun readPositions(lons: DoubleArray, lats: DoubleArray): List<OsmNodeNamed> =
        lons.indices.map { OsmNodeNamed(((lons[it] + 180.0) * 1e6).toInt(), ((lats[it] + 90.0) * 1e6).toInt()) }
}

class OsmPathElement(val iLat: Int, val iLon: Int, val elev: Short)

class OsmTrack(val nodes: List<OsmPathElement>, val distance: Int, val ascend: Int, val totalSeconds: Int)

class RoutingEngine(
    @Suppress("UNUSED_PARAMETER") outfileBase: String?, @Suppress("UNUSED_PARAMETER") logfileBase: String?,
    private val segmentDir: File, private val waypoints: List<OsmNodeNamed>, private val rc: RoutingContext,
) {
    var quite = false
    var errorMessage: String? = null
    var foundTrack: OsmTrack? = null

    private class Node(val lat: Double, val lon: Double, val ele: Double) { val edges = ArrayList<Int>() }

    /**
     * maxRunningTime is ignored here, where BRouter's doRun uses it as a time limit; the route is
     * the shortest by summed straight-line edge length, with no profile costs.
     */
    fun doRun(@Suppress("UNUSED_PARAMETER") maxRunningTime: Long) {
        val files = segmentDir.listFiles { f -> f.name.endsWith(".rd5") }.orEmpty()
        if (files.isEmpty()) { errorMessage = "datafile E5_N45.rd5 not found"; return }
        val nodes = ArrayList<Node>(); val ids = HashMap<String, Int>()
        for (f in files) f.forEachLine { line ->
            val p = line.trim().split(Regex("\\s+"))
            if (p[0] == "N" && p.size >= 5) {
                ids[p[1]] = nodes.size; nodes += Node(p[2].toDouble(), p[3].toDouble(), p[4].toDouble())
            } else if (p[0] == "W") {
                for (k in 2 until p.size) {
                    val a = ids[p[k - 1]] ?: continue; val b = ids[p[k]] ?: continue
                    nodes[a].edges += b; nodes[b].edges += a
                }
            }
        }
        fun dist(a: Node, b: Node) = sqrt(
            ((a.lat - b.lat) * 111_000.0).let { it * it } +
                ((a.lon - b.lon) * 111_000.0 * cos(Math.toRadians(a.lat))).let { it * it })
        val via = waypoints.map { w ->
            val at = Node(w.ilat / 1e6 - 90.0, w.ilon / 1e6 - 180.0, 0.0)
            val best = nodes.indices.minByOrNull { dist(nodes[it], at) }
            if (best == null || dist(nodes[best], at) > 1000.0) {
                errorMessage = (if (w === waypoints.first()) "from" else "to") + "-position not mapped in existing datafile"
                return
            }
            best
        }
        val path = ArrayList<Int>()
        for (i in 1 until via.size) {
            val leg = dijkstra(nodes, via[i - 1], via[i], ::dist)
                ?: run { errorMessage = "no track found"; return }
            if (path.isNotEmpty()) path.removeAt(path.size - 1)
            path += leg
        }
        var d = 0.0; var up = 0.0
        for (k in 1 until path.size) {
            d += dist(nodes[path[k - 1]], nodes[path[k]])
            up += (nodes[path[k]].ele - nodes[path[k - 1]].ele).coerceAtLeast(0.0)
        }
        // Travel time is the distance divided by a fixed 4.5 or 15 km/h, picked by whether the
        // profile name contains "hiking", where BRouter computes the time along the track from the
        // profile.
        val speed = if ("hiking" in rc.localFunction) 4.5 / 3.6 else 15.0 / 3.6
        foundTrack = OsmTrack(
            path.map { val n = nodes[it]; OsmPathElement(((n.lat + 90.0) * 1e6).toInt(), ((n.lon + 180.0) * 1e6).toInt(), n.ele.toInt().toShort()) },
            d.toInt(), up.toInt(), (d / speed).toInt(),
        )
    }

    private fun dijkstra(nodes: List<Node>, from: Int, to: Int, dist: (Node, Node) -> Double): List<Int>? {
        val cost = DoubleArray(nodes.size) { Double.MAX_VALUE }; val prev = IntArray(nodes.size) { -1 }
        val q = PriorityQueue<Pair<Double, Int>>(compareBy { it.first })
        cost[from] = 0.0; q += 0.0 to from
        while (q.isNotEmpty()) {
            val (c, n) = q.poll()
            if (n == to) break
            if (c > cost[n]) continue
            for (m in nodes[n].edges) {
                val nc = c + dist(nodes[n], nodes[m])
                if (nc < cost[m]) { cost[m] = nc; prev[m] = n; q += nc to m }
            }
        }
        if (cost[to] == Double.MAX_VALUE) return null
        val out = ArrayList<Int>(); var n = to
        while (n != -1) { out += n; n = prev[n] }
        return out.reversed()
    }
}

/** Turn hints of a track as (node index, command, exit) triples: 2/5 left/right, 3/6 slight, 100 the end. */
object TurnHints {
    fun of(t: OsmTrack): IntArray {
        val out = ArrayList<Int>(); val n = t.nodes
        for (i in 1 until n.size - 1) {
            fun heading(a: OsmPathElement, b: OsmPathElement) = Math.toDegrees(atan2((b.iLon - a.iLon).toDouble(), (b.iLat - a.iLat).toDouble()))
            var turn = heading(n[i], n[i + 1]) - heading(n[i - 1], n[i])
            while (turn > 180) turn -= 360
            while (turn < -180) turn += 360
            val cmd = when {
                turn < -60 -> 2; turn < -25 -> 3; turn > 60 -> 5; turn > 25 -> 6; else -> 0
            }
            if (cmd != 0) { out += i; out += cmd; out += 0 }
        }
        if (n.isNotEmpty()) { out += n.size - 1; out += 100; out += 0 }
        return out.toIntArray()
    }
}
