/*
 * Keeps a history of recorded trips in the app's private trips folder, with each trip stored as a
 * GPX file plus an entry in history.json. add() writes the file and prepends the record, remove()
 * deletes both, and list() reads the index back. Every writer rebuilds the whole index from
 * list(), so the JSON file is the only record of what exists.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.location.Location
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Trips {
    /**
     * Most records the index holds; add() deletes the files of older trips it pushes out.
     */
    private const val KEEP = 200
    /**
     * Calling mkdirs on every access ensures the folder exists before any read or write.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "trips").apply { mkdirs() }
    private fun index(ctx: Context) = File(dir(ctx), "history.json")

    fun list(ctx: Context): List<TripRecord> {
        val f = index(ctx)
        if (!f.exists()) return emptyList()
        // A malformed record is skipped; an unreadable index is moved aside, so that the next
        // writer doesn't overwrite it, and yields an empty list. Records come back newest first.
        return runCatching {
            val a = JSONArray(f.readText())
            (0 until a.length()).mapNotNull {
                runCatching {
                    val o = a.getJSONObject(it)
                    TripRecord(o.getLong("at"), Mode.of(o.optString("mode")), o.optString("dest"),
                            o.optInt("dist"), o.optInt("sec"), o.optString("file"))
                }.getOrNull()
            }
        }.getOrElse { f.renameTo(File(dir(ctx), "history.bad.json")); emptyList() }.sortedByDescending { it.startedAt }
    }

    // saves the track as GPX and records it in the history
    fun add(ctx: Context, startedAt: Long, mode: Mode, dest: String, pts: List<TrackPoint>): TripRecord? {
        if (pts.size < 2) return null
        // skip tracks shorter than 100 m
        var m = 0.0
        for (i in 1 until pts.size) m += distance(pts[i - 1], pts[i])
        // Length comes from Location.distanceBetween per pair; tracks under 100 m are neither
        // saved nor recorded.
        if (m < 100) return null
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date(startedAt))
        // The name holds the start time to the second plus the lowercased mode.
        val name = "${stamp}_${mode.name.lowercase()}.gpx"
        File(dir(ctx), name).writeText(Gpx.write(dest, pts))
        val rec = TripRecord(startedAt, mode, dest, m.toInt(),
                ((pts.last().time - pts.first().time) / 1000).toInt().coerceAtLeast(0), name)
        val all = (listOf(rec) + list(ctx)).take(KEEP)
        // delete the files of records that fall out of the history
        list(ctx).drop(KEEP - 1).forEach { File(dir(ctx), it.file).delete() }
        index(ctx).writeText(JSONArray().apply {
            all.forEach { put(JSONObject().put("at", it.startedAt).put("mode", it.mode.name)
                .put("dest", it.dest).put("dist", it.distanceM).put("sec", it.seconds).put("file", it.file)) }
        }.toString())
        return rec
    }

    fun file(ctx: Context, r: TripRecord) = File(dir(ctx), r.file)

    fun remove(ctx: Context, r: TripRecord) {
        file(ctx, r).delete()
        // Records are matched by file name.
        val all = list(ctx).filter { it.file != r.file }
        index(ctx).writeText(JSONArray().apply {
            all.forEach { put(JSONObject().put("at", it.startedAt).put("mode", it.mode.name)
                .put("dest", it.dest).put("dist", it.distanceM).put("sec", it.seconds).put("file", it.file)) }
        }.toString())
    }

    private fun distance(a: TrackPoint, b: TrackPoint) =
        FloatArray(1).also { Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, it) }[0].toDouble()
}
