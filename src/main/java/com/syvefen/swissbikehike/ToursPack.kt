/*
 * Makes the tours index available as a data pack and judges each copy from its JSON descriptor or
 * the loaded index. Info is built from the descriptor: source, built stamp and size. A copy counts
 * as newer when no local copy loads or its version is higher. A downloaded file is accepted only
 * if its index parses and reports enough tours and bytes.
 */
package com.syvefen.swissbikehike

import android.content.Context
import java.io.File
import org.json.JSONObject

/** Data pack for the tours index. */
object ToursPack : DataPack(
    release = "tours-data",
    name = "switzerland.tours",
    key = "tours",
    part = Offline.Part.TOURS,
) {
    override fun has(ctx: Context) = true

    override fun info(o: JSONObject, remote: Boolean): Info {
        val built = o.optString("built")
        // A blank source falls back to the build stamp, so both Info fields then carry the same
        // value.
        val source = o.optString("source").ifBlank { built }
        // Remote descriptors give the compressed size under gz_bytes, while local ones give the
        // plain size under bytes.
        return Info(source, built, o.optLong(if (remote) "gz_bytes" else "bytes"))
    }

    override fun newer(local: Info?, remote: Info): Boolean =
        local == null || remote.version > local.version

    /**
     * Any failure while loading the local pack yields null, and newer then reports the remote copy
     * as newer.
     */
    override fun local(ctx: Context): Info? = runCatching {
        val pack = SwissTours.load(ctx)
        Info(pack.stamp, pack.built, pack.file?.length() ?: 0)
    }.getOrNull()

    override fun replaced() = SwissTours.forget()

    fun fetched(ctx: Context) = runCatching { SwissTours.load(ctx).file != null }.getOrDefault(false)

    /** Integrity-check the copy at `f` via the index: the index parses, is big enough to be a
     *  real pack, and the file is at least the bytes it declares. */
    override fun check(f: File): Boolean {
        // The stream is closed by use, and an exception from readIndex is not caught here but
        // leaves check.
        val pack = f.inputStream().buffered().use(SwissTours::readIndex)
        return pack.tours.size >= 1000 && f.length() >= pack.bytes
    }
}
