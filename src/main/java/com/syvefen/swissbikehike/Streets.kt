/*
 * Finds street names for a routed line from a binary section of the places pack. The section holds
 * a header of counts, then 20-byte way records, 4-byte delta steps, an 8-byte grid index and
 * 4-byte way references. of() checks the trailer, bind() supplies the string lookup, and
 * stepNames() samples each route step. For each sample, along() finds the nearest way running the
 * same way through cellWays() and points(), and the sampled names are voted on.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Reader for the road-name section of a places pack.
 */
class Streets private constructor(
    private val buffer: ByteBuffer,
    private val sec: Int,
) {
    /**
     * Offsets follow from the counts: the tables start 16 bytes after sec, and each table begins
     * where the previous one ends.
     */
    private val nWays = buffer.getInt(sec)
    private val nSteps = buffer.getInt(sec + 4)
    private val nIndex = buffer.getInt(sec + 8)
    private val secWays = sec + 16
    private val secSteps = secWays + nWays * 20
    private val secIndex = secSteps + nSteps * 4
    private val secRefs = secIndex + nIndex * 8

    val size: Int get() = nWays

    private var strings: ((Int) -> String?)? = null

    internal fun bind(string: (Int) -> String?) { strings = string }

    private fun nameOf(w: Int): String =
        strings?.invoke(buffer.getInt(secWays + w * 20)) ?: ""

    private val cache = HashMap<Int, IntArray>()   // decoded polylines, per-matching-call

    /**
     * Coordinates are microdegrees. The record holds the first point and a step start index, each
     * later point adds one pair of signed 16-bit deltas, and the point count is read as unsigned.
     */
    private fun points(w: Int): IntArray {
        cache[w]?.let { return it }
        val base = secWays + w * 20
        val i0 = buffer.getInt(base + 4)
        val count = buffer.getShort(base + 16).toInt() and 0xFFFF
        val a = IntArray(2 * count)
        var lat = buffer.getInt(base + 8)
        var lon = buffer.getInt(base + 12)
        a[0] = lat; a[1] = lon
        for (k in 1 until count) {
            val s = secSteps + 4 * (i0 + k - 1)
            lat += buffer.getShort(s); lon += buffer.getShort(s + 2)
            a[2 * k] = lat; a[2 * k + 1] = lon
        }
        cache[w] = a
        return a
    }

    /**
     * Index entries are sorted by key, and each range ends at the next entry's start, so the
     * search stops one before the last entry. A key that is not present gives null.
     */
    private fun cellWays(key: Int): IntRange? {          // binary search the grid index
        var a = 0; var b = nIndex - 2
        while (a <= b) {
            val m = (a + b) ushr 1
            val k = buffer.getInt(secIndex + 8 * m)
            when {
                k < key -> a = m + 1
                k > key -> b = m - 1
                else -> return buffer.getInt(secIndex + 8 * m + 4) until
                    buffer.getInt(secIndex + 8 * (m + 1) + 4)
            }
        }
        return null
    }

    /** The nearest way within [NEAR_M], honouring direction within ALONG_DEG. */
    private fun along(lat: Double, lon: Double, dLat: Double, dLon: Double): Int {
        // Degrees become local metres with the sample point as origin. A heading shorter than half
        // a metre gives -1.
        val kx = 111320.0 * cos(Math.toRadians(lat)); val ky = 110540.0
        val vx = dLon * kx; val vy = dLat * ky
        val vl = sqrt(vx * vx + vy * vy)
        if (vl < 0.5) return -1
        // Grid key is row * 2048 + column, in 0.01° cells counted from 45°N 5°E. For example,
        // 46.955, 7.445 gives row 195, column 244, key 399604. The 3 x 3 block of cells around it
        // is searched.
        val ci = floor((lat - LAT0) / CELL).toInt()
        val cj = floor((lon - LON0) / CELL).toInt()
        val cosA = cos(Math.toRadians(ALONG_DEG))
        val seen = HashSet<Int>(); var bestD = NEAR_M; var bestW = -1
        for (a in -1..1) for (b in -1..1) {
            val key = (ci + a) * 2048 + (cj + b)
            val range = cellWays(key) ?: continue
            for (idx in range) {
                val w = buffer.getInt(secRefs + 4 * idx)
                if (!seen.add(w)) continue
                val pts = points(w)
                for (k in 0 until pts.size / 2 - 1) {
                    val bx = (pts[2 * k + 1] / 1e6 - lon) * kx
                    val by = (pts[2 * k] / 1e6 - lat) * ky
                    val ex = (pts[2 * k + 3] / 1e6 - lon) * kx
                    val ey = (pts[2 * k + 2] / 1e6 - lat) * ky
                    val dx = ex - bx; val dy = ey - by
                    val len2 = dx * dx + dy * dy
                    if (len2 < 0.01) continue
                    val t = (-(bx * dx + by * dy) / len2).coerceIn(0.0, 1.0)
                    val px = bx + t * dx; val py = by + t * dy
                    val d = sqrt(px * px + py * py)
                    if (d >= bestD) continue
                    // The absolute cosine is used, so a way drawn in either direction counts if it
                    // lies within 35° of the heading.
                    if (Math.abs((vx * dx + vy * dy) / (vl * sqrt(len2))) < cosA) continue
                    bestD = d; bestW = w
                }
            }
        }
        return bestW
    }

    /**
     * One name per step: the way most of that step's samples lie near and
     * roughly along. [turns] gives the step boundaries (indices into [points]);
     * named "" where no name wins enough samples.
     */
    fun stepNames(
        points: List<LatLng>,
        turns: List<Router.Turn>,
    ): List<String> {
        val n = points.size
        if (n < 2) return emptyList()
        cache.clear()
        // cum is the distance from the first point. Bounds are 0, each turn index and the last
        // index, so a turn at index 0 gives an empty first step.
        val cum = DoubleArray(n); for (i in 1 until n)
        cum[i] = cum[i - 1] + points[i - 1].distanceTo(points[i])
        val bounds = mutableListOf(0)
        bounds += turns.map { it.index }
        if (bounds.last() != n - 1) bounds += n - 1

        val names = mutableListOf<String>()
        for (s in 0 until bounds.size - 1) {
            val a = bounds[s]; val b = bounds[s + 1]
            if (b <= a) { names += ""; continue }
            // Samples run from 8 m after the step start to 8 m before its end, every 15 m. Beyond
            // a 900 m gap the spacing widens to cap the count near 61: a 2016 m step has gap 2000
            // and span about 33.3.
            var d = cum[a] + 8.0
            val end = cum[b] - 8.0
            val gap = end - d
            val span = if (gap > SAMPLE_M * 60) gap / 60 else SAMPLE_M
            val votes = HashMap<String, Double>(); var total = 0.0
            var seg = a                                  // advancing polyline cursor
            while (d <= end || (total == 0.0 && d <= cum[b])) {
                while (seg < b - 1 && cum[seg + 1] < d) seg++
                val p0 = points[seg]; val p1 = points[seg + 1]
                val run = cum[seg + 1] - cum[seg]
                val t = if (run < 0.1) 0.0 else ((d - cum[seg]) / run).coerceIn(0.0, 1.0)
                val lat = p0.latitude + (p1.latitude - p0.latitude) * t
                val lon = p0.longitude + (p1.longitude - p0.longitude) * t
                val w = along(lat, lon, p1.latitude - p0.latitude, p1.longitude - p0.longitude)
                total += span
                if (w >= 0) nameOf(w).takeIf { nm -> nm.isNotBlank() }
                    ?.let { nm -> votes[nm] = (votes[nm] ?: 0.0) + span }
                d += span
                // A step shorter than its margins is sampled only once
                if (gap <= 0 && total > 0) break
            }
            val top = votes.maxByOrNull { it.value }
            // A name wins only with at least 40% of the total weight, and samples that matched no
            // way still add to that total.
            names += if (top != null && top.value >= total * 0.4) top.key else ""
        }
        cache.clear()
        while (names.size < turns.size + 1) names += ""
        return names
    }

    companion object {
        private const val MAGIC = 1397244499
        private const val CELL = 0.01
        private const val SAMPLE_M = 15.0
        private const val NEAR_M = 14.0
        private const val ALONG_DEG = 35.0
        private const val LAT0 = 45.0; private const val LON0 = 5.0

        fun of(buffer: ByteBuffer): Streets? {
            // A section is accepted only if the buffer has at least 64 bytes, ends with the MAGIC
            // int, and the int before it points past the first 32 bytes and inside the buffer.
            val size = buffer.capacity(); if (size < 64) return null
            if (buffer.getInt(size - 4) != MAGIC) return null
            val sec = buffer.getInt(size - 8)
            if (sec < 32 || sec >= size - 8) return null
            return Streets(buffer, sec)
        }

        /** The streets section of the installed places pack, if any. */
        fun open(ctx: android.content.Context): Streets? {
            return PlacesPack.open(ctx)?.streets
        }

        /**
         * A missing pack or any exception while naming gives an empty list, so callers must handle
         * fewer names than steps.
         */
        fun names(
            ctx: android.content.Context,
            points: List<LatLng>,
            turns: List<Router.Turn>,
        ): List<String> =
            open(ctx)?.let { runCatching { it.stepNames(points, turns) }.getOrElse { emptyList() } }
                ?: emptyList()
    }
}
