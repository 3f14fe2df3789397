/*
 * Supplies the transit timetable data pack and keeps one opened Transit, reopening it when the
 * file's modification time changes or the pack is replaced.
 */
package com.syvefen.swissbikehike

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException

object Timetable : DataPack("transit-data", "switzerland.transit", "transit", Offline.Part.TIMETABLE) {

    override fun info(o: JSONObject, remote: Boolean) = Info(
        o.optString("feed"), o.optString("built"),
        // The remote size is the compressed one, the local size the unpacked one.
        if (remote) o.optLong("gz_bytes") else o.optLong("bytes"),
    )

    /**
     * A pack counts as good only if it opens and has at least one stop.
     */
    @Throws(IOException::class)
    override fun check(f: File) = Transit.open(f).nStops > 0

    // Kept across calls, checked against the file's time and dropped when the pack is replaced.
    @Volatile private var cached: Transit? = null
    @Volatile private var cachedStamp = 0L

    override fun replaced() { cached = null }

    fun open(ctx: Context): Transit? {
        // No timetable while the file is missing or still being unpacked.
        val f = file(ctx).takeIf { it.exists() && !unpacking } ?: return null
        val hit = cached
        if (hit != null && cachedStamp == f.lastModified()) return hit
        // A file that fails to open yields null and leaves the cache as it was.
        val t = runCatching { Transit.open(f) }.getOrNull() ?: return null
        cached = t; cachedStamp = f.lastModified()
        return t
    }

    override fun local(ctx: Context): Info? = super.local(ctx) ?: open(ctx)?.let {
        // Without stored info, the feed start of the opened file stands in.
        Info(it.feedStart.toString(), "", file(ctx).length())
    }
}
