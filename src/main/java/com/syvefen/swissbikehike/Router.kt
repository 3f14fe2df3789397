/*
 * Computes bike or hiking routes with the BRouter library. profilesDir copies the bundled lookup
 * table and profiles to disk. route then configures a RoutingContext with the mode's profile, runs
 * a RoutingEngine over the via points on Dispatchers.Default, and turns the found track into
 * LatLng points, elevations, a hysteresis-based descent total and turn hints. Failures surface as
 * RoutingException, and road names are attached last from the converted points and the filtered
 * turns.
 */
package com.syvefen.swissbikehike

import android.content.Context
import btools.router.RoutingContext
import btools.router.RoutingEngine
import btools.router.RoutingParamCollector
import btools.router.TurnHints
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

/**
 * BRouter as a library, run off the main thread.
 */
object Router {
    // Bundled lookup table and profiles; the mode picks which profile is used.
    private val assetFiles = listOf("lookups.dat", "trekking.brf", "hiking-mountain.brf")

    /** Copies the bundled profiles into filesDir so BRouter can read them from a path;
     *  a file is rewritten when its size differs from the asset. */
    @Throws(IOException::class)
    fun profilesDir(ctx: Context): File {
        // Runs on every route call, so all three assets are read into memory each time, even when
        // no file is rewritten.
        val dir = File(ctx.filesDir, "brouter/profiles")
        dir.mkdirs()
        for (f in assetFiles) {
            val out = File(dir, f)
            val bytes = ctx.assets.open("brouter/$f").use { it.readBytes() }
            if (!out.exists() || out.length() != bytes.size.toLong()) out.writeBytes(bytes)
        }
        return dir
    }

    class Turn(val index: Int, val cmd: Int, val exit: Int)
    class Result(
        val points: List<LatLng>, val elevations: DoubleArray,
        val distanceM: Int, val ascendM: Int, val descendM: Int,
        val seconds: Int, val turns: List<Turn>,
        /** Road names looked up by Streets; empty by default. */
        val names: List<String> = emptyList(),
    )

    /**
     * Two-point form: it wraps from and to in a list, so both overloads share one engine run.
     */
    suspend fun route(ctx: Context, mode: Mode, from: LatLng, to: LatLng): Result =
        route(ctx, mode, listOf(from, to))

    /** Routes through all via points in a single BRouter run. */
    suspend fun route(ctx: Context, mode: Mode, via: List<LatLng>): Result = withContext(Dispatchers.Default) {
        val rc = RoutingContext()
        rc.localFunction = File(profilesDir(ctx), "${mode.profile}.brf").absolutePath
        // A third of the heap in MB, clamped to 32..256.
        val mb = (Runtime.getRuntime().maxMemory() / (1024 * 1024)).toInt()
        /**
         * Example: a 512 MB heap gives 170; 64 MB gives 21, which is raised to 32; 1024 MB gives
         * 341, which is capped at 256.
         */
        rc.memoryclass = (mb / 3).coerceIn(32, 256)
        // Mode 2 makes BRouter produce turn hints.
        rc.turnInstructionMode = 2
        val rp = RoutingParamCollector()
        /**
         * Longitudes and latitudes are passed as two parallel arrays in via order, longitudes
         * first.
         */
        val pos = rp.readPositions(
            DoubleArray(via.size) { via[it].longitude }, DoubleArray(via.size) { via[it].latitude },
        )
        val engine = RoutingEngine(null, null, Segments.dir(ctx), pos, rc)
        engine.quite = true
        // 90 s time limit.
        engine.doRun(90_000)

        /**
         * An engine error message takes precedence over any track, and a missing track also
         * throws, so a Result is only built from a found track.
         */
        engine.errorMessage?.let { throw RoutingException(it) }
        val trk = engine.foundTrack ?: throw RoutingException("no track")

        // Descent with a 10 m hysteresis: only drops of at least 10 m below the running
        // peak are counted, so elevation noise doesn't add up.
        val pts = ArrayList<LatLng>(trk.nodes.size)
        val elevs = DoubleArray(trk.nodes.size)
        var peak = Double.NaN; var desc = 0.0
        for ((i, n) in trk.nodes.withIndex()) {
            // Node coordinates are integer millionths of a degree offset by 90 and 180, so
            // dividing and subtracting restores signed latitude and longitude.
            pts.add(LatLng(n.iLat / 1e6 - 90.0, n.iLon / 1e6 - 180.0))
            elevs[i] = n.elev.toDouble()
            if (peak.isNaN()) peak = elevs[i]
            if (elevs[i] > peak) peak = elevs[i]
            // Example: elevations 100, 105, 98, 94 raise the peak to 105, ignore the 7 m drop,
            // then count 11 m at 94 and restart the peak there.
            if (peak - elevs[i] >= 10.0) { desc += peak - elevs[i]; peak = elevs[i] }
        }
        // Turn hints come as 3 ints each (index, cmd, exit); the index refers to the track nodes.
        val h = TurnHints.of(trk)
        val turns = (h.indices step 3).map {
            Turn(h[it], h[it + 1], h[it + 2])
        }.filter { it.index in pts.indices }
        val names = Streets.names(ctx, pts, turns)
        Result(
            pts, elevs, trk.distance, trk.ascend, desc.toInt(),
            trk.totalSeconds, turns, names,
        )
    }
}
