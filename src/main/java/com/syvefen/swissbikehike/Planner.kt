/*
 * Plans public-transport journeys, departure boards and stop searches, trying the live service
 * first and falling back to the on-device timetable. plan asks planOnline for journeys, which
 * queries pairs of nearby stations, wraps each connection in walking legs and prunes the results
 * with dominated. Whichever source answers, routeWalks then replaces the estimated walks with
 * routed paths. A live failure that offline data covers is reported through notice, which the UI
 * reads once via takeNotice. departures keeps each board for 30 seconds in boardCache, which is
 * only touched inside synchronized blocks.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CancellationException
import org.maplibre.android.geometry.LatLng

/**
 * Public-transport facade: online first, the on-device timetable when offline or when the live query fails.
 */
object Planner {

    /**
     * Thrown by plan and departuresFresh when there is no live result, no live error to report and
     * the timetable cannot be opened.
     */
    class NoTimetable : Exception("no timetable")

    /** One-shot message, read and cleared by [takeNotice]. */
    @Volatile
    var notice: String? = null

    /**
     * Returns null when nothing has been set since the last call.
     */
    fun takeNotice(): String? {
        val n = notice
        notice = null
        return n
    }

    fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Both capabilities are required, so a network the system has not validated counts as
        // offline.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Up to [count] itineraries. Throws [NoTimetable] when offline and no timetable is available. */
    suspend fun plan(ctx: Context, from: LatLng, to: LatLng, depart: Long, count: Int = 4): List<Journey> {
        // Holds the live-query error, which later decides between throwing it, throwing
        // NoTimetable, or setting a notice.
        var fail: String? = null
        var journeys: List<Journey> = emptyList()
        if (online(ctx)) {
            try {
                journeys = planOnline(from, to, depart, count)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                fail = e.message ?: e.javaClass.simpleName   // live query failed → fall through to offline
            }
        }
        // Also reached when the live query succeeded but found nothing, so the timetable gets a
        // second try.
        if (journeys.isEmpty()) {
            val tt = Timetable.open(ctx) ?: run {
                // A live failure with no timetable surfaces the live error rather than
                // NoTimetable.
                if (fail != null) throw Exception(ctx.getString(R.string.live_failed, fail))
                // Online with an empty but error-free result yields an empty list instead of an
                // exception.
                if (online(ctx)) return routeWalks(ctx, emptyList(), depart)  // online, but no connection found
                throw NoTimetable()
            }
            // The timetable search runs on the Default dispatcher, off the caller's thread.
            journeys = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                tt.plan(from, to, depart, count)
            }
            // The notice is set only when offline data actually answered after a live failure.
            if (fail != null) notice = ctx.getString(R.string.live_failed_offline_used, fail)
        }
        return routeWalks(ctx, journeys, depart)
    }

    private suspend fun planOnline(from: LatLng, to: LatLng, depart: Long, count: Int): List<Journey> {
        val fromS = TransitOnline.nearest(from)
        val toS = TransitOnline.nearest(to)
        // No station near either end gives an empty list, which plan treats like no connection and
        // retries offline.
        if (fromS.isEmpty() || toS.isEmpty()) return emptyList()

        fun picks(list: List<TransitOnline.Station>): List<TransitOnline.Station> {
            // The nearest station, plus the nearest one without a comma in its name within 1.5 km, if that is another.
            val nearest = list.first()
            // For example, a nearest entry "Bern, Bahnhof" at 300 m and an entry "Bern" at 500 m
            // gives both; if the first comma-free entry is the nearest itself, only one is
            // returned.
            val reachable = list.firstOrNull { ',' !in it.name && it.distanceM <= 1500.0 }
            return listOfNotNull(nearest, reachable?.takeIf { it.id != nearest.id })
        }

        var firstProblem: String? = null
        val all = ArrayList<Journey>()
        // At most two picks per side, so up to four connection queries.
        for (fs in picks(fromS)) for (ts in picks(toS)) {
            // A pair with the same station at both ends is skipped.
            if (fs.id == ts.id) continue
            // The query departs after this walk, so the first ride is catchable on foot from the
            // start point.
            val walkMs = Transit.walkSeconds(fs.distanceM) * 1000L          // estimated walk to the departure station
            val conns = try {
                TransitOnline.connections(fs, ts, depart + walkMs, count)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // Only the first error is kept; the other pairs are still queried.
                if (firstProblem == null) firstProblem = e.message ?: e.javaClass.simpleName
                emptyList()
            }
            for (j in conns) {
                // The start walk ends at the first ride's departure and begins walkMs earlier; the
                // end walk starts at the last arrival and lasts the walk from the destination
                // station.
                val front = j.legs.first(); val back = j.legs.last()
                val legs = ArrayList<Leg>()
                // Walking legs from the start point to the first stop and from the last stop to the destination.
                legs.add(Leg(false, TStop("", from), front.from, front.dep - walkMs, front.dep, 0, "", "", "", "", emptyList(), listOf(from, front.from.at)))
                legs += j.legs
                legs.add(Leg(false, back.to, TStop("", to), back.arr, back.arr + Transit.walkSeconds(ts.distanceM) * 1000L, 0, "", "", "", "", emptyList(), listOf(back.to.at, to)))
                all.add(Journey(legs, false))
            }
        }
        // The same rides (line@dep of every ride leg) offered via different stations are kept once, earliest arrival first.
        val distinct = LinkedHashMap<String, Journey>()
        // Sorting by arrival, then latest departure, means the first journey seen for each key is
        // the one kept.
        for (j in all.sortedWith(compareBy({ it.arr }, { -it.dep }))) {
            val rides = j.legs.filter { it.ride }
            // For example "IC 1@t1|S 3@t2"; journeys without rides all share the empty key and
            // collapse into one.
            val key = rides.joinToString("|") { "${it.line}@${it.dep}" }
            if (key !in distinct) distinct[key] = j
        }
        // Nothing found and a query failed: report the failure instead of an empty result.
        if (distinct.isEmpty() && firstProblem != null) throw Exception(firstProblem)
        // Pruning happens before the cut to count.
        return dominated(distinct.values).take(count)
    }

    /**
     * Drops every journey that arrives at the same time as an already kept one with no more changes.
     */
    fun dominated(js: Collection<Journey>): List<Journey> {
        val kept = ArrayList<Journey>()
        // Within one arrival time, the fewest changes come first, then the latest departure.
        for (j in js.sortedWith(compareBy<Journey>({ it.arr }, { it.changes }, { -it.dep }))) {
            // Two journeys arriving at 10:00 with 1 and 2 changes keep only the first; journeys
            // with different arrival times are all kept.
            if (kept.any { it.arr == j.arr && it.changes <= j.changes }) continue
            kept.add(j)
        }
        return kept
    }

    private suspend fun routeWalks(ctx: Context, journeys: List<Journey>, depart: Long): List<Journey> {
        // Without segment data, journeys keep their estimated walks unchanged.
        if (!Segments.isReady(ctx)) return journeys
        val out = ArrayList<Journey>()
        for (j in journeys) {
            // Walking legs between 40 m and 3 km get a routed path and time; a journey whose routed first walk
            // would have to start more than a minute before the requested departure is dropped.
            var unrouted = false
            for ((idx, leg) in j.legs.withIndex()) {
                if (leg.ride) continue
                // Straight-line metres between the leg's ends decide whether it is routed.
                val m = leg.from.at.distanceTo(leg.to.at)
                if (m < 40.0 || m > 3000.0) continue
                // A routing error is treated like no route, and the leg keeps its estimate.
                val seg = try { Router.route(ctx, Mode.WALK, leg.from.at, leg.to.at) } catch (e: Throwable) { null }
                if (seg != null) {
                    leg.path = seg.points
                    // The routed time never falls below the distance-based estimate.
                    val walked = maxOf(seg.seconds, Transit.walkSeconds(seg.distanceM.toDouble()))
                    // The last index is checked first, so a journey made of a single walk is timed
                    // like an end walk.
                    if (idx == j.legs.size - 1) leg.setTimes(leg.dep, leg.dep + walked * 1000L)   // last walk: starts on arrival
                    else if (idx == 0) {
                        val arrival = leg.arr
                        leg.setTimes(arrival - walked * 1000L, arrival)               // first walk: ends at the first departure
                        // With depart 12:00, a first ride at 12:05 and a 7-minute routed walk, the
                        // walk starts at 11:58, more than a minute early, so the journey is
                        // dropped.
                        if (arrival - walked * 1000L < depart - 60_000L) unrouted = true
                    }
                }
            }
            if (!unrouted) out.add(j)
        }
        return out
    }

    /** One board row. */
    class Departure(val time: Long, val kind: Int, val line: String, val headsign: String, val platform: String,
                    val delayMin: Int, val realtime: Boolean)

    /** The board for [stop]: online first, the offline timetable otherwise; kept for 30 seconds.
     *  Throws [NoTimetable] only when neither source has data. */
    suspend fun departures(ctx: Context, stop: TStop): List<Departure> {
        /**
         * A stop without an id is cached under its name.
         */
        val key = stop.id.ifBlank { stop.name }
        val cached = synchronized(boardCache) { boardCache[key] }
        if (cached != null && System.currentTimeMillis() - cached.first < 30_000) return cached.second
        /**
         * The lock covers only map access, so concurrent callers can both fetch and the later
         * write wins.
         */
        return departuresFresh(ctx, stop).also {
            synchronized(boardCache) { boardCache[key] = System.currentTimeMillis() to it }
        }
    }

    // Recent boards per stop key, with the time they were fetched.
    private val boardCache = HashMap<String, Pair<Long, List<Departure>>>()

    private suspend fun departuresFresh(ctx: Context, stop: TStop): List<Departure> {
        var failure: String? = null
        // The station is built with distance 0.0 and asks for 40 rows.
        val online = if (online(ctx)) try {
            TransitOnline.departures(TransitOnline.Station(stop.id, stop.name, stop.at, 0.0), 40)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            failure = e.message ?: e.javaClass.simpleName   // live query failed → offline timetable with a notice
            emptyList()
        } else emptyList()
        // Live rows carry their delay and are flagged realtime; offline rows always get delay 0
        // and realtime false.
        if (online.isNotEmpty()) return online.map {
            Departure(it.time, it.kind, it.line, it.headsign, it.platform, it.delayMin, true)
        }
        // With no timetable, a live error wins over NoTimetable.
        val tt = Timetable.open(ctx)
            ?: throw (if (failure != null) Exception(ctx.getString(R.string.live_failed, failure)) else NoTimetable())
        if (failure != null) notice = ctx.getString(R.string.live_failed_offline_used, failure)
        // The stop by its DiDok number, else the nearest stop within 150 m.
        val idx = stop.id.toIntOrNull()?.let { tt.stopByDidok(it) }?.takeIf { it >= 0 }
            ?: tt.nearest(stop.at, 150.0, 1).firstOrNull()?.first ?: return emptyList()
        // The offline board always starts at the current time.
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            tt.departures(idx, System.currentTimeMillis(), 40)
        }.map { Departure(it.time, it.kind, it.line, it.headsign, it.platform, 0, false) }
    }

    /** Stop search: online first, offline fallback. */
    suspend fun searchStops(ctx: Context, q: String): List<TStop> {
        if (online(ctx)) {
            // Search errors are swallowed without a notice.
            val r = try { TransitOnline.search(q) } catch (e: Throwable) { if (e is CancellationException) throw e; emptyList() }   // errors fall through to offline
            if (r.isNotEmpty()) return r.map { TStop(it.name, it.at, it.id) }
        }
        // Without a timetable, the search yields an empty list rather than NoTimetable.
        val tt = Timetable.open(ctx) ?: return emptyList()
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            // Timetable indices are turned into TStop values.
            tt.searchStops(q).map { tt.stop(it) }
        }
    }
}
