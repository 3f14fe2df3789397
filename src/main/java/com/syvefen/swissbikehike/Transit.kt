/*
 * Reads a binary transit timetable from a memory-mapped file or a byte array, and answers stop
 * lookups, name searches, departure boards and door-to-door journey plans from it. The constructor
 * reads the section offsets from the header once. After that every accessor is a positional read
 * into the shared buffer, and the only state that changes is the lazily filled cache of folded
 * stop names. Times inside the pack are minutes from a service day's midnight, converted to and
 * from epoch millis in the Zurich zone by dayOf and epoch. plan picks stops within walking reach
 * of both ends with nearest and calls planOnce again and again with later start times; planOnce
 * labels stops round by round, and rebuild turns those labels into legs.
 */
package com.syvefen.swissbikehike

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

import org.maplibre.android.geometry.LatLng

/**
 * Reads a transit pack and plans journeys over it.
 *
 * The header holds the feed's first day and the byte offsets of the sections; all integers are
 * little-endian.
 *
 * Planning is round-based (RAPTOR): walk to the stops near the origin, then relax transit round
 * by round, up to ROUNDS boardings. For the best destination of each round the recorded labels
 * are followed back to rebuild the journey.
 */
class Transit private constructor(private val buffer: ByteBuffer) {
    /**
     * One row of a departure board; departures fills time with an absolute instant, so rows from
     * trips that started yesterday or start tomorrow sort together with today's.
     */
    class Departure(
        val time: Long,      // epoch millis
        val kind: Int,       // from Journey.kindOf
        val line: String,
        val headsign: String,
        val platform: String,
        val number: String,  // trip number
    )

    /** The feed's first covered day. */
    val feedStart: LocalDate

    /** Covered days from [feedStart]; bitmap bit i is that date + i days. */
    val nDays: Int

    // section start positions
    private val secStrings: Int
    private val secStops: Int
    private val secRoutes: Int
    private val secPatterns: Int
    private val secPatternStops: Int
    private val secProfiles: Int
    private val secProfileData: Int
    private val secBitmaps: Int
    private val secTrips: Int
    private val secStopPatterns: Int
    private val secFootpaths: Int

    /**
     * Counts and record positions derived in init; each …At value skips the leading four bytes of
     * its section (six for bitmaps, which also carry a two-byte row length).
     */
    private val nStrings: Int
    val nStops: Int
    private val stopsAt: Int
    val nRoutes: Int
    private val routesAt: Int
    val nPatterns: Int
    private val patternsAt: Int
    private val patternStopsAt: Int
    val nProfiles: Int
    private val profileOffsAt: Int
    private val profileDataAt: Int
    private val nBitmaps: Int
    private val bitmapLen: Int
    private val bitmapsAt: Int
    val nTrips: Int
    private val tripsAt: Int
    private val stopPatternsDataAt: Int
    private val footpathsDataAt: Int

    init {
        // Construction throws IllegalArgumentException unless the first int equals MAGIC and the
        // second is version 1.
        require(buffer.getInt(0) == MAGIC) { "not a transit pack" }
        require(buffer.getInt(4) == 1) { "unknown pack version" }
        // The start day is packed as year * 10000 + month * 100 + day, so integer division and
        // modulo split it back into its parts.
        val ymd = buffer.getInt(8)
        feedStart = LocalDate.of(ymd / 10000, ymd / 100 % 100, ymd % 100)
        // Shorts are masked with 0xFFFF throughout, so values up to 65535 read as unsigned.
        nDays = buffer.getShort(12).toInt() and 0xFFFF
        // The header layout is fixed: eleven ints from byte 14 give the byte position of each
        // section.
        secStrings = buffer.getInt(14)
        secStops = buffer.getInt(18)
        secRoutes = buffer.getInt(22)
        secPatterns = buffer.getInt(26)
        secPatternStops = buffer.getInt(30)
        secProfiles = buffer.getInt(34)
        secProfileData = buffer.getInt(38)
        secBitmaps = buffer.getInt(42)
        secTrips = buffer.getInt(46)
        secStopPatterns = buffer.getInt(50)
        secFootpaths = buffer.getInt(54)

        nStrings = buffer.getInt(secStrings)
        nStops = buffer.getInt(secStops)
        stopsAt = secStops + 4
        nRoutes = buffer.getInt(secRoutes)
        routesAt = secRoutes + 4
        nPatterns = buffer.getInt(secPatterns)
        patternsAt = secPatterns + 4
        patternStopsAt = secPatternStops + 4
        nProfiles = buffer.getInt(secProfiles)
        profileOffsAt = secProfiles + 4
        profileDataAt = secProfileData + 4
        nBitmaps = buffer.getInt(secBitmaps)
        // Every bitmap row has the same length in bytes, stored as a short after the count, so row
        // b starts at bitmapsAt + b * bitmapLen.
        bitmapLen = buffer.getShort(secBitmaps + 4).toInt() and 0xFFFF
        bitmapsAt = secBitmaps + 6
        nTrips = buffer.getInt(secTrips)
        tripsAt = secTrips + 4
        // Per-stop offsets are read from an int table at the section start, indexed by stop, and
        // count from a data area that begins after nStops ints and four more bytes.
        stopPatternsDataAt = secStopPatterns + nStops * 4 + 4
        // Footpaths have the same shape: an offset per stop at the section start, with the data
        // after nStops ints and four more bytes.
        footpathsDataAt = secFootpaths + nStops * 4 + 4
    }

    // --- strings -----------------------------------------------------------

    fun string(i: Int): String {
        // Index 0 and any index outside the table give the empty string, so a stored 0 reads as a
        // missing name.
        if (i <= 0 || i >= nStrings) return ""
        // String i spans from its offset to the next entry's offset, so the table holds nStrings +
        // 1 entries and a length is the difference of neighbours.
        val off = buffer.getInt(secStrings + 4 + i * 4)
        val end = buffer.getInt(secStrings + 4 + (i + 1) * 4)
        val bytes = ByteArray(end - off)
        // The bytes lie after that offset table, and String(bytes) decodes them with the platform
        // default charset.
        for (k in bytes.indices) bytes[k] = buffer.get(secStrings + 4 + (nStrings + 1) * 4 + off + k)
        return String(bytes)
    }

    // --- stops -------------------------------------------------------------

    fun stopLat(i: Int) = buffer.getInt(stopsAt + i * 16) / 1e6
    fun stopLon(i: Int) = buffer.getInt(stopsAt + i * 16 + 4) / 1e6
    fun stopId(i: Int) = buffer.getInt(stopsAt + i * 16 + 8)
    fun stopName(i: Int) = string(buffer.getInt(stopsAt + i * 16 + 12))
    /**
     * Ids of zero or less become an empty id string in the returned stop.
     */
    fun stop(i: Int): TStop {
        val id = stopId(i)
        return TStop(stopName(i), LatLng(stopLat(i), stopLon(i)), if (id > 0) id.toString() else "")
    }

    /**
     * A linear scan over all stops that returns the first index carrying that id, or -1 when none
     * does.
     */
    fun stopByDidok(id: Int): Int {
        for (i in 0 until nStops) if (stopId(i) == id) return i
        return -1
    }

    // --- routes, patterns, profiles, trips, bitmaps ------------------------

    private fun routeType(r: Int) = buffer.getShort(routesAt + r * 14).toInt() and 0xFFFF
    private fun routeShort(r: Int) = string(buffer.getInt(routesAt + r * 14 + 2))
    private fun routeDesc(r: Int) = string(buffer.getInt(routesAt + r * 14 + 10))

    /**
     * Pattern records are 18 bytes: route, stop count, offset into the pattern-stop ints, first
     * trip and trip count, so a pattern's trips are consecutive in the trip table.
     */
    private fun patRoute(p: Int) = buffer.getInt(patternsAt + p * 18)
    private fun patN(p: Int) = buffer.getShort(patternsAt + p * 18 + 4).toInt() and 0xFFFF
    private fun patStopsOff(p: Int) = buffer.getInt(patternsAt + p * 18 + 6)
    private fun patTripFirst(p: Int) = buffer.getInt(patternsAt + p * 18 + 10)
    private fun patTripCount(p: Int) = buffer.getInt(patternsAt + p * 18 + 14)
    /**
     * Position i of pattern p is the stop index stored at entry patStopsOff(p) + i of the
     * pattern-stop section.
     */
    private fun patStop(p: Int, i: Int) = buffer.getInt(patternStopsAt + (patStopsOff(p) + i) * 4)

    /**
     * Profile f is found through an int offset table and counts from the profile data. Inside a
     * profile, byte 4 holds the stop count n and byte 6 the platform flag; n arrival minutes start
     * at byte 7, followed by n departure minutes and, when flagged, n platform string indices.
     */
    private fun profAt(f: Int) = profileDataAt + buffer.getInt(profileOffsAt + f * 4)
    private fun profN(at: Int) = buffer.getShort(at + 4).toInt() and 0xFFFF
    private fun profArr(at: Int, i: Int) = buffer.getShort(at + 7 + i * 2).toInt() and 0xFFFF
    /**
     * Departures follow the n arrival shorts, hence the extra profN(at) * 2 bytes.
     */
    private fun profDep(at: Int, i: Int) = buffer.getShort(at + 7 + profN(at) * 2 + i * 2).toInt() and 0xFFFF

    /** Byte 6 of a profile flags whether it carries platforms. */
    private fun profPlat(at: Int, i: Int): String {
        if (buffer.get(at + 6).toInt() == 0) return ""
        // Platform string indices sit after both time arrays, 4 * n bytes past byte 7.
        val off = buffer.getShort(at + 7 + profN(at) * 4 + i * 2).toInt() and 0xFFFF
        return string(off)
    }

    /**
     * Trip records are 18 bytes: profile index, start minute, bitmap row, headsign and trip-number
     * string indices; a stop time is tripStart plus the profile's minute offset.
     */
    private fun tripProfile(t: Int) = buffer.getInt(tripsAt + t * 18)
    private fun tripStart(t: Int) = buffer.getShort(tripsAt + t * 18 + 4).toInt() and 0xFFFF
    private fun tripBitmap(t: Int) = buffer.getInt(tripsAt + t * 18 + 6)
    private fun tripHeadsign(t: Int) = string(buffer.getInt(tripsAt + t * 18 + 10))
    private fun tripNumber(t: Int) = string(buffer.getInt(tripsAt + t * 18 + 14))

    /**
     * Day d is bit d % 8 of byte d / 8 in the trip's bitmap row, so day 10 reads bit 2 of byte 1;
     * days outside the covered range never run.
     */
    private fun runs(bitmap: Int, day: Int): Boolean {
        if (day !in 0 until nDays) return false
        val byte = buffer.get(bitmapsAt + bitmap * bitmapLen + (day shr 3)).toInt() and 0xFF
        return byte and (1 shl (day and 7)) != 0
    }

    /** Change time at [s] in whole minutes, from the seconds at the head of its footpath record. */
    private fun changeMin(s: Int): Int {
        // Rounding is up: 90 s gives 2 minutes, 0 s gives 0.
        val at = footpathsDataAt + buffer.getInt(secFootpaths + s * 4)
        return ((buffer.getShort(at).toInt() and 0xFFFF) + 59) / 60
    }

    /** Footpath transfers out of [s]: calls [f] with (to stop, seconds). */
    private inline fun footpaths(s: Int, f: (Int, Int) -> Unit) {
        val at = footpathsDataAt + buffer.getInt(secFootpaths + s * 4)
        val n = buffer.getShort(at + 2).toInt() and 0xFFFF
        // Each entry is six bytes: the target stop as an int, then the walking seconds as an
        // unsigned short.
        for (k in 0 until n) {
            f(buffer.getInt(at + 4 + k * 6), buffer.getShort(at + 8 + k * 6).toInt() and 0xFFFF)
        }
    }

    /** Pattern memberships at [s]: calls [f] with (pattern index, position of s in it). */
    private inline fun patternsAt(s: Int, f: (Int, Int) -> Unit) {
        // The record is a count followed by six-byte entries, each holding a pattern index as an
        // int and the stop's position in that pattern as a short.
        val at = stopPatternsDataAt + buffer.getInt(secStopPatterns + s * 4)
        val n = buffer.getShort(at).toInt() and 0xFFFF
        for (k in 0 until n) {
            f(buffer.getInt(at + 2 + k * 6), buffer.getShort(at + 6 + k * 6).toInt() and 0xFFFF)
        }
    }

    // --- geometry ----------------------------------------------------------

    /** Equirectangular distance in meters from stop [i] to [p]. */
    fun distanceM(i: Int, p: LatLng): Double {
        // A degree of longitude shrinks with cos(latitude) at p; at latitude 47 it is about 75,900
        // m, against 111,320 m for a degree of latitude.
        val kx = 111_320.0 * cos(Math.toRadians(p.latitude))
        val dx = (stopLat(i) - p.latitude) * 111_320.0
        val dy = (stopLon(i) - p.longitude) * kx
        return hypot(dx, dy)
    }

    /** Served stop indices within [maxM] of [p], nearest first, capped at [limit]. */
    fun nearest(p: LatLng, maxM: Double = REACH_M, limit: Int = 8): List<Pair<Int, Double>> {
        // A box of maxM in each direction rejects most stops before the exact distance is
        // computed; 1000 m is about 0.009 degrees of latitude.
        val dLat = maxM / 111_320.0
        val dLon = dLat / cos(Math.toRadians(p.latitude))
        val out = ArrayList<Pair<Int, Double>>()
        for (i in 0 until nStops) {
            if (abs(stopLat(i) - p.latitude) > dLat || abs(stopLon(i) - p.longitude) > dLon) continue
            // Stops that belong to no pattern are skipped, so unserved stops never become origins
            // or destinations.
            if (!stopHasTrips(i)) continue
            val d = distanceM(i, p)
            if (d <= maxM) out.add(i to d)
        }
        // Sorting comes before take, so the limit keeps the nearest stops.
        out.sortBy { it.second }
        return out.take(limit)
    }

    /**
     * A stop is served when the count in its stop-pattern record is not zero.
     */
    private fun stopHasTrips(s: Int): Boolean {
        val at = stopPatternsDataAt + buffer.getInt(secStopPatterns + s * 4)
        return (buffer.getShort(at).toInt() and 0xFFFF) > 0
    }

    /**
     * Served stops whose folded name contains every term of the query; names starting with the
     * first term come first, then shorter names.
     */
    fun searchStops(q: String, limit: Int = 25): List<Int> {
        // Query and names are folded the same way, so accents and case do not affect matching.
        val foldedQuery = fold(q)
        // Commas and whitespace separate terms; a query made only of separators gives no terms and
        // no hits.
        val terms = foldedQuery.split(Regex("[\\s,]+")).filter(String::isNotBlank)
        if (terms.isEmpty()) return emptyList()
        val hits = ArrayList<Int>()
        for (i in 0 until nStops) {
            // stop names are folded once and cached
            val name = folded[i] ?: fold(stopName(i)).also { folded[i] = it }
            // Every term must occur somewhere in the name, in any order.
            if (terms.all(name::contains) && stopHasTrips(i)) hits.add(i)
        }
        // prefix matches on the first term first, then shorter names
        hits.sortWith(compareBy({ !folded[it]!!.startsWith(terms[0]) }, { folded[it]!!.length }))
        return hits.take(limit)
    }

    /** Folded stop names, built lazily. */
    private val folded = arrayOfNulls<String>(nStops)

    // --- the clock ---------------------------------------------------------

    private fun dayOf(t: Long): Pair<Int, Int> {
        // Splits an instant into a day index counted from feedStart and minutes since the start of
        // that local day, both in ZONE; the day index is negative before the feed and can exceed
        // nDays after it.
        val zdt = Instant.ofEpochMilli(t).atZone(ZONE)
        val day = java.time.temporal.ChronoUnit.DAYS.between(feedStart, zdt.toLocalDate()).toInt()
        val mins = Duration.between(zdt.toLocalDate().atStartOfDay(ZONE), zdt).toMinutes().toInt()
        return day to mins
    }

    /** Day index + minutes-from-midnight → epoch millis in Zurich. Times run past 24:00. */
    private fun epoch(day: Int, minutes: Int): Long =
        feedStart.plusDays(day.toLong()).atStartOfDay(ZONE).plusMinutes(minutes.toLong()).toInstant().toEpochMilli()

    /** Day index of [t], counted from [feedStart]. */
    fun dayIndexOf(t: Long) = dayOf(t).first
    /**
     * The time is hour * 60 + minute, so hour 25 addresses the next morning, the same way the
     * pack's times do.
     */
    fun epochOnDay(day: Int, hour: Int, minute: Int) = epoch(day, hour * 60 + minute)
    /**
     * Converts epoch millis to a date-time in ZONE.
     */
    fun startOf(t: Long): ZonedDateTime = Instant.ofEpochMilli(t).atZone(ZONE)

    // --- departures --------------------------------------------------------

    fun departures(stop: Int, from: Long, limit: Int = 20): List<Departure> {
        // Only trips leaving between now and 180 minutes later are listed, with both limits
        // measured from today's midnight.
        val (day, minOfDay) = dayOf(from)
        val horizon = minOfDay + 180 // three hours ahead
        val out = ArrayList<Departure>()

        val at = stopPatternsDataAt + buffer.getInt(secStopPatterns + stop * 4)
        val n = buffer.getShort(at).toInt() and 0xFFFF
        for (k in 0 until n) {
            val p = buffer.getInt(at + 2 + k * 6)
            val idx = buffer.getShort(at + 6 + k * 6).toInt() and 0xFFFF
            // Positions come from the stop-pattern record; the last position of a pattern has no
            // departure.
            if (idx >= patN(p) - 1) continue // nothing leaves at the last stop
            val first = patTripFirst(p)
            val last = first + patTripCount(p)
            // Kind and line name depend only on the pattern's route, so they are computed once per
            // pattern.
            val kind = Journey.kindOf(routeType(patRoute(p)))
            val line = lineName(patRoute(p))
            for (t in first until last) {
                val prof = profAt(tripProfile(t))
                // local is the trip's departure here, in minutes from the trip's own service day.
                val local = tripStart(t) + profDep(prof, idx)
                // yesterday's trips that run past midnight, today's, and tomorrow's early hours
                for (dd in -1..1) {
                    // dd 1 moves a trip of yesterday onto today's clock: local 1450 becomes 10,
                    // which is 00:10 today. dd -1 moves tomorrow's trip 1440 minutes later, so
                    // local 5 becomes 1445 and shows only when minOfDay is 1265 or more.
                    val dep = local - dd * 1440
                    if (dep < minOfDay || dep > horizon) continue
                    // The bitmap is checked for the service day the trip belongs to, day - dd.
                    if (!runs(tripBitmap(t), day - dd)) continue
                    out.add(
                        Departure(
                            epoch(day, dep), kind, line, tripHeadsign(t),
                            profPlat(prof, idx), tripNumber(t),
                        ),
                    )
                }
            }
        }
        // Sorting by absolute time merges all patterns and service days before the limit applies.
        out.sortBy { it.time }
        return out.take(limit)
    }

    /** Display name of a route: the short name, prefixed by the description when that adds something. */
    private fun lineName(r: Int): String {
        val short = routeShort(r)
        val long = routeDesc(r)
        // descriptions "B" and "T" are never used as a prefix
        return when {
            short.isBlank() -> long
            long.isBlank() || short.startsWith(long) || long == "B" || long == "T" -> short
            else -> "$long $short"
        }
    }

    // --- routing (RAPTOR) --------------------------------------------------

    companion object {
        private const val MAGIC = 0x54484253 // "SBHT" read little-endian
        /**
         * Rounds equal boardings, so a journey has at most six rides, and every per-round array
         * has ROUNDS + 1 rows, with row 0 for the origin walks.
         */
        private const val ROUNDS = 6 // boardings considered
        /**
         * Half of Int.MAX_VALUE, so adding minutes to an unreached label cannot overflow.
         */
        private const val INF = Int.MAX_VALUE / 2
        /**
         * All day boundaries and minute clocks are taken in this zone.
         */
        val ZONE: ZoneId = ZoneId.of("Europe/Zurich")

        const val REACH_M = 1000.0   // radius within which walking substitutes for the origin/destination
        const val WALK_MPS = 1.1     // walking speed, m/s
        // straight-line distance to walking distance
        const val WALK_FACTOR = 1.3
        /**
         * Straight-line meters become walking seconds with a 30 s floor; 500 m gives 500 * 1.3 /
         * 1.1 = 590 s after truncation.
         */
        fun walkSeconds(m: Double) = maxOf(30, (m * WALK_FACTOR / WALK_MPS).toInt())

        @Throws(IOException::class)
        fun open(f: File): Transit {
            // The whole file is mapped read-only, and every read goes through this little-endian
            // buffer.
            val ch = RandomAccessFile(f, "r").channel
            val buf = try {
                ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size()).order(ByteOrder.LITTLE_ENDIAN)
            } finally { ch.close() } // the mapping survives the channel
            return Transit(buf)
        }

        /**
         * Wraps a pack already in memory; the constructor runs the same header checks.
         */
        fun of(bytes: ByteArray): Transit = Transit(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))

        /** Folded for search: "Zurich HB" and "Zürich HB" match each other. */
        fun fold(s: String) = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase(java.util.Locale.ROOT)
    }

    /**
     * Up to [count] journeys from [from] to [to] whose first ride leaves within 12 hours of
     * [depart]. After each search the next one starts a minute after the best journey's first
     * ride; dominated journeys are dropped at the end.
     */
    fun plan(from: LatLng, to: LatLng, depart: Long, count: Int = 4): List<Journey> {
        val out = ArrayList<Journey>()
        // up to 40 stops within reach at each end
        val origins = nearest(from, REACH_M, 40)
        val dests = nearest(to, REACH_M, 40)
        if (origins.isEmpty() || dests.isEmpty()) return out
        var after = depart
        var attempts = 0
        // At most count + 3 searches run, so the loop stops even when searches keep returning
        // known journeys.
        while (out.size < count && attempts < count + 3) {
            attempts++
            val batch = planOnce(from, to, origins, dests, after) ?: break
            // only journeys whose first ride leaves within 12 hours
            val ok = batch.filter { (it.firstRide?.dep ?: it.dep) <= depart + 12 * 3_600_000L }
            val new = ok.minByOrNull { it.arr } ?: break
            for (j in ok) {
                // A journey matching a kept one replaces it only when it leaves later, so the
                // later start wins for the same arrival and last ride.
                val seen = out.indexOfFirst { same(it, j) }
                when {
                    seen < 0 -> out.add(j)
                    j.dep > out[seen].dep -> out[seen] = j // keep the later departure
                }
            }
            // plan again a minute after the best journey's first ride
            val took = new.firstRide?.dep ?: break
            after = took + 60_000
        }
        // The collected journeys pass through Planner.dominated before the count limit applies.
        return Planner.dominated(out).take(count)
    }

    /**
     * Two journeys count as the same when both lack rides, or when they arrive at the same time
     * and their last rides share departure and line; earlier legs are not compared.
     */
    private fun same(a: Journey, b: Journey): Boolean {
        val ra = a.legs.filter { it.ride }
        val rb = b.legs.filter { it.ride }
        if (ra.isEmpty() || rb.isEmpty()) return ra.isEmpty() && rb.isEmpty()
        return a.arr == b.arr && ra.last().dep == rb.last().dep && ra.last().line == rb.last().line
    }

    /**
     * One round-based search from [depart]. Returns null when no journey is found and the
     * points are too far apart to walk.
     */
    private fun planOnce(
        from: LatLng,
        to: LatLng,
        origins: List<Pair<Int, Double>>,
        dests: List<Pair<Int, Double>>,
        depart: Long,
    ): List<Journey>? {
        // Every label is in minutes from midnight of the departure's day; trips of neighbouring
        // days are shifted onto this clock.
        val (day, departMin) = dayOf(depart)
        // arrive[r][s] is the arrival at s with at most r rides; best is the earliest over all
        // rounds, and a new label must beat it.
        val arrive = Array(ROUNDS + 1) { IntArray(nStops) { INF } }
        val best = IntArray(nStops) { INF }
        // how each stop's current best arrival was set: 1 ride, 2 footpath, 3 walk from the origin
        val lastKind = ByteArray(nStops)
        // For walk labels vBoard holds the footpath seconds instead of a boarding position; vFrom
        // holds the previous stop for both rides and walks.
        val viaType = Array(ROUNDS + 1) { ByteArray(nStops) }   // 0 none, 1 ride, 2 walk, 3 depart-walk
        val vFrom = Array(ROUNDS + 1) { IntArray(nStops) }
        val vTrip = Array(ROUNDS + 1) { IntArray(nStops) }
        val vBoard = Array(ROUNDS + 1) { IntArray(nStops) }
        val vAlight = Array(ROUNDS + 1) { IntArray(nStops) }
        val vDay = Array(ROUNDS + 1) { ByteArray(nStops) }

        // Stops whose label changed in the last round; only their patterns are scanned in the next
        // round.
        val marked = HashSet<Int>()
        for ((s, m) in origins) {
            // Origin stops are reached after the walk from the point, rounded up to minutes, so
            // 590 s gives departMin + 10.
            val t = departMin + (walkSeconds(m) + 59) / 60
            arrive[0][s] = t
            best[s] = t
            lastKind[s] = 3
            viaType[0][s] = 3
            marked.add(s)
        }

        val destWalk = HashMap<Int, Int>()
        // Minutes of the final walk from each destination stop to the point, keyed by stop.
        for ((s, m) in dests) destWalk[s] = (walkSeconds(m) + 59) / 60

        // best arrival at the destination so far, final walk included; later labels are pruned
        var bound = INF

        // Each round rides once from the stops marked by the previous round, then walks footpaths
        // from the stops it improved.
        for (r in 1..ROUNDS) {
            // start the round from the previous round's arrivals
            arrive[r - 1].copyInto(arrive[r])

            // earliest position per pattern among the marked stops
            val q = HashMap<Int, Int>()
            // Only the earliest marked position in each pattern is kept, because scanning from
            // there covers every later boarding point.
            for (s in marked) patternsAt(s) { p, idx ->
                val k0 = q[p]
                if (k0 == null || idx < k0) q[p] = idx
            }

            // Stops improved by riding this round; they seed the footpaths and the next round.
            val used = HashSet<Int>()
            // Each pattern is scanned once, in stop order, carrying the trip currently ridden.
            for ((p, start) in q) {
                val n = patN(p)
                // trip being ridden on *this* pattern: (trip, boarded_at, day_offset)
                var tTrip = -1
                var tBoard = 0
                var tDay = 0
                // start minute and profile of that trip
                var tAt = 0
                var tProf = 0
                for (i in start until n) {
                    val s = patStop(p, i)
                    val riding = tTrip >= 0
                    if (riding) {
                        // Arrival on today's clock: a trip running since yesterday (tDay 1) that
                        // starts at 1430 and arrives 20 minutes later gives 1450 - 1440 = 10.
                        val cal = tAt + profArr(tProf, i) - tDay * 1440
                        // A label must beat both the stop's best over all rounds and the best
                        // destination arrival so far, which prunes journeys that cannot win.
                        if (cal < best[s] && cal < bound) {
                            arrive[r][s] = cal
                            best[s] = cal
                            lastKind[s] = 1
                            used.add(s)
                            viaType[r][s] = 1
                            vFrom[r][s] = patStop(p, tBoard)
                            vTrip[r][s] = tTrip
                            vBoard[r][s] = tBoard
                            vAlight[r][s] = i
                            vDay[r][s] = tDay.toByte()
                            // Reaching a destination stop tightens bound, with the final walk
                            // included.
                            if (destWalk.containsKey(s)) {
                                val a = cal + destWalk[s]!!
                                if (a < bound) bound = a
                            }
                        }
                    }
                    // board (or re-board an earlier trip) at this stop
                    val a = arrive[r - 1][s]
                    // Boarding uses the previous round's arrival, so each round adds exactly one
                    // ride; the last position is skipped because nothing departs there.
                    if (a < INF && i < n - 1) {
                        // arriving by a ride costs the stop's change time before boarding
                        val still = (lastKind[s] == 1.toByte()) && a == best[s] || viaType[r - 1][s] == 1.toByte()
                        // For example, arriving at minute 600 with a 90 s change time gives ready
                        // 602.
                        val ready = if (still) a + changeMin(s) else a
                        // departure of the current trip here; only an earlier trip is worth looking for
                        val boardCal = if (riding) tAt + profDep(tProf, i) - tDay * 1440 else INF
                        if (ready < boardCal) {
                            // When no trip leaves here, the rest of this position is skipped and
                            // the current trip, if any, is kept.
                            val cand = earliestTrip(p, i, ready, day) ?: continue
                            // An equal departure keeps the current trip, whose boarding position
                            // is earlier.
                            if (!(riding && cand.dep >= boardCal)) { // switch only to a trip leaving earlier
                                tTrip = cand.trip
                                tBoard = i
                                tDay = cand.dayOffset
                                // The new trip's start minute and profile are cached for the later
                                // positions of this scan.
                                val prof = profAt(tripProfile(tTrip))
                                tAt = tripStart(tTrip)
                                tProf = prof
                            }
                        }
                    }
                }
            }

            // When no ride improved any stop, the search ends; later rounds stay at INF and are
            // skipped when results are read.
            if (used.isEmpty()) break
            // footpath transfers from the stops improved by riding this round;
            // the walked-to stops are marked for the next round as well
            val walked = HashSet<Int>()
            // Footpaths are followed only from stops reached by riding this round, so two walks
            // never follow each other.
            for (s in used) {
                val base = arrive[r][s]
                footpaths(s) { to, secs ->
                    val a = base + (secs + 59) / 60
                    // Walking seconds are rounded up to minutes, like every walk in the search.
                    if (a < best[to] && a < bound) {
                        arrive[r][to] = a
                        best[to] = a
                        lastKind[to] = 2
                        walked.add(to)
                        viaType[r][to] = 2
                        vFrom[r][to] = s
                        // The raw seconds are kept, so rebuild can start the walk leg exactly this
                        // long before the arrival.
                        vBoard[r][to] = secs
                        if (destWalk.containsKey(to)) { val t2 = a + destWalk[to]!!; if (t2 < bound) bound = t2 }
                    }
                }
            }
            // Stops improved this round, by ride or by walk, seed the next round's pattern scan.
            marked.clear(); marked.addAll(used); marked.addAll(walked)
        }

        // best arrival at the destination, by round count
        val out = ArrayList<Journey>()
        // lastArr is the best destination time, final walk included, among the rounds already
        // returned.
        var lastArr = INF
        for (r in 1..ROUNDS) {
            var bestC = INF
            var bestS = -1
            // In each round the destination stop with the earliest arrival plus final walk is
            // chosen.
            for ((s, m) in destWalk) {
                val a = arrive[r][s]
                if (a >= INF) continue
                val c = a + m
                if (c < bestC) {
                    bestC = c
                    bestS = s
                }
            }
            // keep a round only if it beats the arrival of every round with fewer rides
            if (bestS < 0 || bestC >= lastArr) continue
            // skip a round that only carried the previous round's arrival over
            if (viaType[r][bestS].toInt() == 0 && r > 1 && arrive[r][bestS] == arrive[r - 1][bestS]) continue
            // When rebuild returns null the round is skipped without changing lastArr, so a later
            // round can still be kept.
            out.add(
                rebuild(
                    from, to, origins, destWalk, arrive, viaType, vFrom, vTrip, vBoard, vAlight,
                    vDay, r, bestS, day, depart,
                ) ?: continue,
            )
            lastArr = bestC
        }
        if (out.isEmpty()) {
            // no transit journey: walk directly when the points are within 2 km
            val direct = distanceOf(from, to)
            // 2 * REACH_M is 2000 m, which walks in 2000 * 1.3 / 1.1 = 2363 s.
            if (direct <= 2 * REACH_M) {
                val w = walkSeconds(direct)
                // The walk leg joins the two points directly and lasts walkSeconds of their
                // straight-line distance.
                val fs = TStop("", from)
                val ts = TStop("", to)
                return listOf(
                    Journey(
                        listOf(
                            Leg(false, fs, ts, depart, depart + w * 1000L, 0, "", "", "", "", emptyList(), listOf(from, to)),
                        ),
                        true,
                    ),
                )
            }
            // null ends plan's loop through its ?: break.
            return null
        }
        return out
    }

    /**
     * Result of earliestTrip: the trip index, its departure minute on today's clock and the day
     * offset used to shift it.
     */
    private class Found(val trip: Int, val dep: Int, val dayOffset: Int)

    /**
     * Earliest departure from pattern position `i` at or after `after`, over running days
     * [day-1 .. day+1]. `dayOffset` 1 is a trip running since yesterday, -1 one running tomorrow.
     * On equal departure times the first trip of the pattern wins.
     */
    private fun earliestTrip(p: Int, i: Int, after: Int, day: Int): Found? {
        val first = patTripFirst(p)
        val count = patTripCount(p)
        var best = INF
        var bestT = -1
        var bestDay = 0
        /**
         * Every trip of the pattern is scanned, so the result does not depend on the order of the
         * trip table.
         */
        for (t in first until first + count) {
            val b = tripBitmap(t)
            val prof = profAt(tripProfile(t))
            val base = tripStart(t) + profDep(prof, i)
            // The offsets are tried in this order, and only a strictly earlier time replaces the
            // best, so for one trip today's service wins a tie over yesterday's and tomorrow's.
            for (dd in intArrayOf(0, 1, -1)) { // today, runs since yesterday (departs past midnight), tomorrow
                // A base of 1450 with dd 1 gives 10, a trip that started yesterday and passes here
                // at 00:10 today.
                val dep = base - dd * 1440
                if (dep < after || dep >= best) continue
                // The bitmap is read for the service day the trip belongs to, day - dd, and only
                // once the time already improves on the best.
                if (runs(b, day - dd)) {
                    best = dep; bestT = t; bestDay = dd
                }
            }
        }
        return if (bestT < 0) null else Found(bestT, best, bestDay)
    }

    /** Equirectangular distance in meters between two points. */
    private fun distanceOf(a: LatLng, b: LatLng): Double {
        // Same approximation as distanceM, scaled by the cosine of a's latitude.
        val k = 111_320.0 * kotlin.math.cos(Math.toRadians(a.latitude))
        return kotlin.math.hypot((b.latitude - a.latitude) * 111_320.0, (b.longitude - a.longitude) * k)
    }

    /** Follows the labels of round [startRound] from [startStop] back to an origin stop. */
    private fun rebuild(
        from: LatLng,
        to: LatLng,
        origins: List<Pair<Int, Double>>,
        destWalk: Map<Int, Int>,
        arrive: Array<IntArray>,
        viaType: Array<ByteArray>,
        viaFrom: Array<IntArray>,
        viaTrip: Array<IntArray>,
        viaBoard: Array<IntArray>,
        viaAlight: Array<IntArray>,
        viaDay: Array<ByteArray>,
        startRound: Int,
        startStop: Int,
        day: Int,
        depart: Long,
    ): Journey? {
        // Legs are collected from the destination backwards and reversed at the end.
        val legs = ArrayList<Leg>()
        var round = startRound
        var stop = startStop
        // the closing walk, from where transit let you off to the user's point
        run {
            // The closing walk starts at the stop's arrival in the chosen round and lasts its
            // destWalk minutes.
            val s = stop(stop)
            legs.add(
                Leg(false, s, TStop("", to), epoch(day, arrive[round][stop]),
                    epoch(day, arrive[round][stop]) + (destWalk[stop] ?: 0) * 60_000L, 0, "", "", "", "", emptyList(),
                    listOf(s.at, to)),
            )
        }
        // follow the recorded labels back towards the origin
        var safety = 0
        // At most 40 labels are followed, which bounds the loop whatever the labels hold.
        while (safety++ < 40) {
            // skip rounds that only carried this stop's arrival over
            while (round > 0 && viaType[round][stop].toInt() == 0) round--
            if (round == 0) break
            // Round 0 holds only origin walks, so reaching it ends the trace at an origin stop.
            when (viaType[round][stop].toInt()) {
                3 -> break // depart-walk: we are at the origin
                // A ride moves to its boarding stop and down one round, because boarding used the
                // previous round's arrival.
                1 -> { // ride
                    val t = viaTrip[round][stop]
                    val b = viaBoard[round][stop]
                    val a = viaAlight[round][stop]
                    // dOff shifts the trip onto today's clock as in the search; epoch then turns
                    // minute 10 into ten minutes after the start of day.
                    val dOff = viaDay[round][stop].toInt() * 1440
                    val prof = profAt(tripProfile(t))
                    val tStart = tripStart(t)
                    // The first int of a profile is read as its pattern index, which gives both
                    // the route and the stop sequence.
                    val line = patRoute(buffer.getInt(prof))
                    // the stops after boarding up to and including alighting, with their scheduled times
                    val passThrough = ArrayList<Pair<TStop, Long>>()
                    // Positions b + 1 through a, so the alighting stop is the last entry and the
                    // boarding stop is left out.
                    for (i in b + 1..a) {
                        passThrough.add(stop(patStop(buffer.getInt(prof), i)) to
                            epoch(day, tStart + profArr(prof, i) - dOff))
                    }
                    val boarded = stop(patStop(buffer.getInt(prof), b))
                    val alighted = stop(stop)
                    legs.add(
                        Leg(
                            true, boarded, alighted,
                            epoch(day, tStart + profDep(prof, b) - dOff),
                            epoch(day, tStart + profArr(prof, a) - dOff),
                            Journey.kindOf(routeType(line)),
                            lineName(line), tripHeadsign(t),
                            profPlat(prof, b), profPlat(prof, a),
                            passThrough,
                            listOf(boarded.at) + passThrough.map { it.first.at },
                        ),
                    )
                    stop = viaFrom[round][stop]
                    round--
                }
                2 -> { // walk
                    val walkFrom = viaFrom[round][stop]
                    // A walk stays in the same round, because footpaths are labelled in the round
                    // of the ride they follow; its start is the labelled arrival minus the stored
                    // seconds.
                    legs.add(
                        Leg(
                            false, stop(walkFrom), stop(stop),
                            epoch(day, arrive[round][stop]) - viaBoard[round][stop] * 1000L,
                            epoch(day, arrive[round][stop]), 0,
                            "", "", "", "", emptyList(),
                            listOf(stop(walkFrom).at, stop(stop).at),
                        ),
                    )
                    stop = walkFrom
                }
                else -> break
            }
        }
        // the opening walk from the user's point to the origin stop
        val origin = origins.firstOrNull { it.first == stop } ?: return null
        // A trace that does not end at an origin stop has already returned null; legs.last() is
        // the earliest leg here because legs are still in reverse order.
        val firstDep = legs.last().dep // leave just in time for the first leg
        // The opening walk uses the unrounded seconds, so a 590 s walk starts 9 min 50 s before
        // the first leg.
        legs.add(
            Leg(false, TStop("", from), stop(stop), firstDep - walkSeconds(origin.second) * 1000L, firstDep,
                0, "", "", "", "", emptyList(), listOf(from, stop(stop).at)),
        )
        legs.reverse()
        // drop zero-length walks except the first and the last leg
        val cleaned = legs.filterIndexed { i, l ->
            l.ride || l.seconds > 0 || i == 0 || i == legs.size - 1
        }
        // The filter drops walks of zero seconds between other legs; the opening and closing walks
        // stay even then.
        return Journey(cleaned, true)
    }

    /**
     * Gives the day index and minute of day as "day/minutes" text.
     */
    fun debugDay(t: Long) = dayOf(t).let { "${it.first}/${it.second}" }
}
