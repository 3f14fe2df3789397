package com.syvefen.swissbikehike

import android.content.Context

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Data pack holding the offline firms index.
 */
object FirmsPack : DataPack("firms-data", "switzerland.firms",
    "firms", Offline.Part.PLACES) {

    @Volatile private var cached: Firms? = null
    @Volatile private var cachedStamp: Long = 0

    /** Returns the opened pack, cached until the file changes; null if the
     *  file is missing, still being unpacked, or cannot be opened. */
    fun open(ctx: Context): Firms? {
        val f = file(ctx)
        if (!f.exists() || unpacking) return null
        cached?.let { if (cachedStamp == f.lastModified()) return it }
        // A file that fails to open yields null and is not cached.
        val fresh = runCatching { Firms.open(f) }.getOrNull() ?: return null
        cached = fresh
        cachedStamp = f.lastModified()
        return fresh
    }

    /** Drops the cached handle once the pack file has been replaced. */
    override fun replaced() {
        cached = null
    }

    override fun info(o: JSONObject, remote: Boolean) = DataPack.Info(
        version = o.optInt("firms").toString(),
        built = o.optString("built"),
        bytes = o.optLong(if (remote) "gz_bytes" else "bytes"))

    /** A valid pack holds more than 100,000 firms. */
    @Throws(IOException::class)
    override fun check(f: File) = Firms.open(f).nFirms > 100_000

    override fun local(ctx: Context): DataPack.Info? = super.local(ctx) ?: open(ctx)?.let {
        DataPack.Info(it.nFirms.toString(), it.built, file(ctx).length())
    }

}
