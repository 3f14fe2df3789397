/*
 * Builds a cached GeoJSON FeatureCollection of the bike and mtb tours from the tour pack. url
 * writes the file at most once under a lock: into a temp file first, then old route files are
 * deleted and the temp file is renamed into place. write slices each tour's encoded bytes out of
 * the pack, decodes and thins them, and emits one LineString per tour with lon,lat pairs formatted
 * by five.
 */
package com.syvefen.swissbikehike

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Bike and MTB tours from the tour pack as a GeoJSON file for the route line layer.
 */
object Routes {
    // Douglas-Peucker tolerance in metres.
    private const val TOL_M = 4.0

    /**
     * Returns a `file://` URL to the route collection in filesDir, or null on failure.
     * The file is keyed by the pack's stamp + built, so a new pack rebuilds it and older
     * route files are deleted.
     */
    fun url(ctx: Context): String? = runCatching {
        val t = SwissTours.load(ctx)
        val fname = "routes-" + (t.stamp + t.built).filter { it.isLetterOrDigit() } + ".geojson"
        val out = File(ctx.filesDir, fname)
        // The existence check is repeated inside the lock so concurrent callers build the file
        // only once; a caller that waited returns the path the first one produced.
        if (!out.exists()) synchronized(this) {
            if (out.exists()) return@runCatching "file://${out.absolutePath}"
            // Lines come from the pack file when SwissTours.load gives one, otherwise from the
            // bundled asset.
            val all = (t.file?.inputStream() ?: ctx.assets.open("tours.pack")).use { it.readBytes() }
            val tmp = File(ctx.filesDir, "routes.tmp")
            tmp.bufferedWriter().use { write(it, t, all) }
            // The temp file's name does not match this filter, so it survives the cleanup and
            // becomes the only routes file after the rename.
            ctx.filesDir.listFiles { f -> f.name.startsWith("routes-") && f.name.endsWith(".geojson") }
                ?.forEach { it.delete() }
            tmp.renameTo(out)
        }
        "file://${out.absolutePath}"
    }.getOrNull()

    /** Hand-rolled writer with coordinates at 5 decimals. */
    @Throws(IOException::class)
    fun write(w: Appendable, t: SwissTours.Pack, all: ByteArray) {
        w.append("""{"type":"FeatureCollection","features":[""")
        var first = true
        for (tour in t.tours) {
            if (tour.land != "bike" && tour.land != "mtb") continue
            // Each tour's bytes start at the pack's line section offset plus the tour's own
            // offset.
            val off = (t.linesAt + tour.offset).toInt()
            val pts = thin(SwissTours.decode(all.copyOfRange(off, off + tour.bytes)), TOL_M)
            // Tours that thin to fewer than two points are skipped, and the first flag puts commas
            // only between features that are actually written.
            if (pts.size < 2) continue
            if (!first) w.append(',')
            first = false
            w.append("""{"type":"Feature","properties":{"l":"""").append(tour.land)
                .append(""""},"geometry":{"type":"LineString","coordinates":[""")
            var i = 0
            for (p in pts) {
                if (i++ > 0) w.append(',')
                w.append('[').append(five(p.lon)).append(',').append(five(p.lat)).append(']')
            }
            w.append("]}}")
        }
        w.append("]}")
    }

    /**
     * Builds exactly five decimals with integer math. The sign is added separately so values
     * between -1 and 0 keep it. Example: -7.123456 rounds to -712346, which gives "-7.12346".
     */
    private fun five(v: Double): String {
        val n = Math.round(v * 1e5)
        val a = kotlin.math.abs(n)
        return (if (n < 0) "-" else "") + "${a / 100_000}." + "${a % 100_000}".padStart(5, '0')
    }

    /** Ramer-Douglas-Peucker with endpoints forced, on a local equirectangular projection in metres. */
    fun thin(pts: List<TrackPoint>, tol: Double): List<TrackPoint> {
        if (pts.size < 3) return pts
        // Scales longitude degrees to metres at the first point's latitude, while latitude uses a
        // fixed factor, so distances become less accurate farther from that latitude.
        val k = kotlin.math.cos(Math.toRadians(pts[0].lat)) * 111_320.0
        val keep = BooleanArray(pts.size)
        keep[0] = true; keep[pts.size - 1] = true
        // Each stack entry is an index range whose endpoints are already kept; ranges with no
        // interior points are skipped.
        val stack = ArrayDeque<Pair<Int, Int>>().apply { addLast(0 to pts.size - 1) }
        while (stack.isNotEmpty()) {
            val (a, b) = stack.removeLast()
            if (b - a < 2) continue
            val ax = pts[a].lon * k
            val ay = pts[a].lat * 110_540.0
            val dx = pts[b].lon * k - ax
            val dy = pts[b].lat * 110_540.0 - ay
            val len2 = dx * dx + dy * dy
            var worst = -1.0
            var wi = -1
            for (i in a + 1 until b) {
                val cx = pts[i].lon * k - ax
                val cy = pts[i].lat * 110_540.0 - ay
                // t is the projection onto the segment, clamped to its ends, so the distance is to
                // the segment rather than the infinite line; a zero-length segment measures plain
                // distance to its start.
                val t = if (len2 == 0.0) 0.0 else ((cx * dx + cy * dy) / len2).coerceIn(0.0, 1.0)
                val ex = cx - t * dx
                val ey = cy - t * dy
                val d = ex * ex + ey * ey
                if (d > worst) {
                    worst = d
                    wi = i
                }
            }
            // Squared distances are compared with the squared tolerance, 16 for 4 m. Only a point
            // beyond it is kept, and both halves are then queued.
            if (worst > tol * tol) {
                keep[wi] = true
                stack.addLast(a to wi)
                stack.addLast(wi to b)
            }
        }
        return pts.filterIndexed { i, _ -> keep[i] }
    }
}
