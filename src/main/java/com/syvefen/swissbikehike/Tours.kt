/*
 * Keeps a collection of tours as GPX files in app storage, with a JSON index holding each tour's
 * name, kind, figures, source, start point and geometry hash. An import reads bytes from a content
 * URI, parses them into tracks and passes each one to add, which skips known geometry, writes a
 * GPX file and puts a new record at the front of the index. list, add, update and remove all use
 * the same index file and are synchronized on the object, so each read-modify-write of the index
 * runs by itself.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.location.Location
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tours you collected: files (our own GPX tracks) in `filesDir/tours`, plus an
 * index with names and kinds.
 *
 * Dedupe by geometry: two imports of the same route collapse into one tour
 * (hash matches → second time it already exists).
 */
object Tours {
    /**
     * Values stored as a tour's source; list uses IMPORTED when a record has none.
     */
    const val SIGNPOSTED = "swiss" // Swiss signposted hikes
    const val RECORDED = "rec"     // our own track recording
    const val IMPORTED = "import"  // everything else
    const val WALK = "walk"
    const val BIKE = "bike"
    const val MTB = "mtb"
    val KINDS = listOf(WALK, BIKE, MTB)
    /**
     * Any kind other than BIKE or MTB, including unknown strings, gets the walk label.
     */
    fun kindLabel(kind: String): Int = when (kind) {
        BIKE -> R.string.tour_bike
        MTB -> R.string.tour_mtb
        else -> R.string.tour_walk
    }
    /** Default kind when creating something new: from the profile mode. */
    fun kindOf(mode: Mode): String = if (mode == Mode.BIKE) BIKE else WALK

    /**
     * Calls mkdirs every time, so callers always get a directory that exists.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "tours").apply { mkdirs() }
    private fun index(ctx: Context) = File(dir(ctx), "index.json")
    fun file(ctx: Context, r: Tour) = File(dir(ctx), r.file)

    @Synchronized
    fun list(ctx: Context): List<Tour> {
        // A missing index means an empty collection, not an error.
        val f = index(ctx); if (!f.exists()) return emptyList()
        // Any parse failure makes the whole list empty, and the result is sorted newest first by
        // addedAt.
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).run {
                    // file is required, since getString throws and empties the list; the other
                    // fields fall back to defaults.
                    Tour(
                        getString("file"), optString("name"),
                        optString("kind", WALK), optInt("dist"), optInt("asc"),
                        optInt("desc"), optLong("at"), optString("src", IMPORTED),
                        optDouble("lat", 0.0), optDouble("lon", 0.0), optString("hash")
                    )
                }
            }
        }.getOrElse { emptyList() }.sortedByDescending { it.addedAt }
    }

    /**
     * Replaces the whole index, so callers must pass every record they want to keep.
     */
    private fun write(ctx: Context, all: List<Tour>) {
        val arr = JSONArray()
        all.forEach { r ->
            arr.put(JSONObject().apply {
                put("file", r.file); put("name", r.name); put("kind", r.kind)
                put("dist", r.distanceM); put("asc", r.ascendM); put("desc", r.descendM)
                put("at", r.addedAt); put("src", r.source)
                put("lat", r.lat); put("lon", r.lon); put("hash", r.hash)
            })
        }
        // Write atomically: a temp file, then rename. A crash mid-write would
        // otherwise leave only a broken index, and list would see no tours.
        val tmp = File(dir(ctx), "index.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(index(ctx))
    }

    /** Geometry signature: SHA-1 over the coordinates rounded to 5 decimals,
     *  first 16 hex digits. */
    fun hash(pts: List<TrackPoint>): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Locale.US keeps a dot as the decimal separator on every device, so lat 46.948, lon
        // 7.4474 becomes "46.94800,7.44740;". Point order counts, so a reversed route hashes
        // differently. Elevation is not part of the hash.
        for (p in pts) md.update("%.5f,%.5f;".format(Locale.US, p.lat, p.lon).toByteArray())
        // The 20-byte digest gives 40 hex digits, and the first 16 are kept.
        return md.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    class Figures(val distanceM: Int, val ascendM: Int, val descendM: Int)

    /** Distance and altitude sums of a track. */
    fun figures(pts: List<TrackPoint>): Figures {
        val buf = FloatArray(1)
        var dist = 0.0
        /**
         * Sums the segments between neighbouring points, so fewer than two points give 0 m.
         */
        for (i in 1 until pts.size) {
            Location.distanceBetween(
                pts[i - 1].lat, pts[i - 1].lon, pts[i].lat, pts[i].lon, buf)
            dist += buf[0]
        }
        /**
         * climb returns ascent first and descent second, as used below.
         */
        val climb = Trip.climb(DoubleArray(pts.size) { pts[it].ele })
        /**
         * toInt drops the fractional metres.
         */
        return Figures(dist.toInt(), climb.first, climb.second)
    }

    /** Create a tour from a parsed track. false = already collected
     *  (recognised by geometry signature), the existing tour is returned. */
    @Synchronized
    fun add(ctx: Context, t: Imported, kind: String, source: String,
            at: Long = System.currentTimeMillis()): Pair<Tour, Boolean> {
        val all = list(ctx)
        val h = hash(t.points)
        // Returns early with false, and no file is written.
        all.firstOrNull { it.hash == h }?.let { return it to false }

        var ts = at                        // collision-safe name
        // If 5000.gpx exists, the name becomes 5001.gpx. addedAt still stores the original at
        // value.
        while (File(dir(ctx), "$ts.gpx").exists()) ts++
        val name = t.name.ifBlank { ctx.getString(R.string.tour_unnamed) }
        File(dir(ctx), "$ts.gpx").writeText(Gpx.write(name, t.points))

        val fig = figures(t.points)
        // A kind given by the file wins over the kind passed in. The first point is read below, so
        // points must not be empty.
        val r = Tour("$ts.gpx", name, t.kind.ifBlank { kind },
            fig.distanceM, fig.ascendM, fig.descendM,
            at, source, t.points[0].lat, t.points[0].lon, h)
        // The new record goes first in the index.
        write(ctx, listOf(r) + all)
        return r to true
    }

    @Synchronized
    fun update(ctx: Context, r: Tour) {
        // Matches by file name; if nothing matches, the index is rewritten unchanged.
        write(ctx, list(ctx).map { if (it.file == r.file) r else it })
    }

    @Synchronized
    fun remove(ctx: Context, r: Tour) {
        // Deletes the GPX file before dropping its record from the index.
        file(ctx, r).delete()
        write(ctx, list(ctx).filterNot { it.file == r.file })
    }

    /** Load a tour as a track. */
    fun track(ctx: Context, r: Tour): Track? {
        val t = runCatching { FileInputStream(file(ctx, r)).use { Gpx.readTrack(it) } }.getOrNull()
        // An unreadable file or fewer than two points gives null.
        if (t == null || t.points.size < 2) return null
        return Track(r.name, t.points)
    }

    class Result(val added: List<Tour>, val known: List<Tour>) {
        /**
         * Computed on every call, with added tours first.
         */
        val all get() = added + known
    }

    /** Read a track from outside and turn it into tours. The kind the file
     *  gives wins, otherwise the given kind is used. */
    fun import(ctx: Context, uri: Uri, kind: String): Result? {
        // Returns null if the stream can't be opened or read.
        val bytes = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull() ?: return null
        val imported = Tracks.read(bytes, displayName(ctx, uri))
        val added = ArrayList<Tour>()
        val known = ArrayList<Tour>()
        // Each track in the file is added on its own, so a repeat within the same file ends up in
        // known.
        imported.forEach { t ->
            val (r, isNew) = add(ctx, t, kind, IMPORTED)
            if (isNew) added += r else known += r
        }
        return Result(added, known)
    }

    fun displayName(ctx: Context, uri: Uri): String =
        runCatching {
            // Falls back to the last path segment if the query fails or returns no row.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty()

    /** File name suggestion for the GPX export from a tour name. */
    fun fileName(r: Tour): String {
        // Replaces characters not allowed in file names, collapses whitespace, trims and cuts to
        // 60 characters, so "A/B: Tour" becomes "A B Tour".
        val base = r.name
            .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), " ")
            .replace(Regex("\\s+"), " ").trim().take(60)
            .ifBlank { "tour" }
        return "$base.gpx"
    }
}
