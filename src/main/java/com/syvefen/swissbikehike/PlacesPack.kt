/*
 * Describes the places pack to its DataPack base: where its files live, which JSON fields give its
 * size, build stamp and byte count, and how a fetched file is checked. It keeps one opened Places
 * instance and reuses it until the file's modification time changes. replaced() drops that
 * instance, so the next open reads the new file.
 */
package com.syvefen.swissbikehike

import android.content.Context
import org.json.JSONObject
import java.io.File

/** The places pack: points of interest built from OpenStreetMap data. */
object PlacesPack : DataPack(
    "places-data",
    "switzerland.places",
    "places",
    Offline.Part.PLACES,
) {
    /**
     * A remote listing reports the compressed size and a local one the unpacked size; missing
     * fields give 0 or "".
     */
    override fun info(o: JSONObject, remote: Boolean) = Info(
        /* version = */ o.optInt("places").toString(),
        /* built = */ o.optString("built"),
        /* bytes = */ o.optLong(if (remote) "gz_bytes" else "bytes"),
    )

    /**
     * A file is accepted only if it opens and holds at least one place.
     */
    override fun check(f: File): Boolean = Places.open(f).nPlaces > 0

    // Cached by the file's modification time: reopened only when the pack changed on disk.
    @Volatile private var cached: Places? = null
    /**
     * Zero until the first successful open.
     */
    @Volatile private var cachedStamp = 0L

    /** The open pack, or null when it is missing, being unpacked or unreadable. */
    fun open(ctx: Context): Places? {
        val f = file(ctx)
        if (!f.exists() || unpacking) return null     // a replacement in progress is torn
        // A cached pack is returned only when the file on disk has not been touched since it was
        // opened.
        cached?.let { if (cachedStamp == f.lastModified()) return it }
        // Any failure while opening gives null and leaves the earlier cache in place.
        val p = runCatching { Places.open(f) }.getOrNull() ?: return null
        cached = p; cachedStamp = f.lastModified()
        return p
    }

    /**
     * When the base has no stored info, the counts are read from the opened pack itself.
     */
    override fun local(ctx: Context): Info? =
        super.local(ctx) ?: open(ctx)?.let { Info(it.nPlaces.toString(), it.built, file(ctx).length()) }

    override fun replaced() { cached = null }

    const val CREDIT = "© OpenStreetMap contributors"
}
