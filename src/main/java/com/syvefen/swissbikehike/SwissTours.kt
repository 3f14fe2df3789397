/*
 * Reads a tours pack laid out as a five-byte signature, a four-byte little-endian length, that
 * many bytes of JSON listing the tours, then the encoded lines back to back. load parses only the
 * header and list, chooses a downloaded copy or the shipped asset, and caches the result. line
 * seeks into the same source by the pack's linesAt plus a tour's offset and hands the bytes to
 * decode, which turns zigzag varint deltas into points. page builds a route address from a tour's
 * land, number and a language.
 */
package com.syvefen.swissbikehike

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * The tours pack: a header, the JSON list, then the encoded lines in one region of the same file.
 */
object SwissTours {

    const val WALK = "walk"
    const val BIKE = "bike"
    const val MTB = "mtb"

    /**
     * One parsed header and list; linesAt together with each tour's offset and bytes locates that
     * tour's line in the file.
     */
    class Pack(
        val built: String,
        val source: String,
        val tours: List<SwissTour>,
        /** Where the lines begin, counted from the start of the file. */
        val linesAt: Long,
    ) {
        /**
         * Set only when the pack came from a downloaded copy; null means line reads from the
         * shipped asset.
         */
        var file: File? = null

        /** The source, or the build date where that is blank. */
        val stamp get() = source.ifBlank { built }

        /** Where the lines begin plus the end of the furthest line. */
        val bytes: Long get() = linesAt + (tours.maxOfOrNull { it.offset + it.bytes } ?: 0L)
    }

    /**
     * Shared across threads; volatile so the unlocked read in load sees a pack stored inside the
     * lock.
     */
    @Volatile
    private var pack: Pack? = null

    /** Parses the list, but not the lines. */
    @Throws(IOException::class, JSONException::class)
    fun load(ctx: Context): Pack = pack ?: synchronized(this) {
        pack?.let { return@synchronized it }
        val asset = ctx.assets.open(ASSET).use { readIndex(it) }
        // A downloaded copy that can be read and is newer wins. An older one is deleted, one that
        // cannot be read is left alone and the one that shipped is used.
        val downloaded = ToursPack.file(ctx).takeIf { it.exists() && !ToursPack.unpacking }
            ?.let { f -> runCatching { f.inputStream().buffered().use(::readIndex) }.getOrNull()?.also { it.file = f } }
        // Stamps compare as strings, with build dates breaking ties; only a strictly greater
        // download wins, so an equal one is deleted too and the asset used.
        val picked = when {
            downloaded != null && compareValuesBy(downloaded, asset, { it.stamp }, { it.built }) > 0 -> downloaded
            downloaded != null -> { ToursPack.delete(ctx); asset }
            else -> asset
        }
        pack = picked
        picked
    }

    /** Drops the cached pack, so the next load reads it again. */
    fun forget() {
        pack = null
    }

    /** Lower case and without accents, so searches match either way. */
    fun fold(s: String): String = java.text.Normalizer
        .normalize(s.lowercase(), java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")

    @Throws(IOException::class, JSONException::class)
    fun readIndex(input: InputStream): Pack {
        val din = DataInputStream(input)
        val magic = ByteArray(5)
        din.readFully(magic)
        require(magic[0] == 'S'.code.toByte() && magic[1] == 'B'.code.toByte() &&
            magic[2] == 'H'.code.toByte() && magic[3] == 'T'.code.toByte() && magic[4] == 1.toByte()) {
            "not a tours file"
        }
        val ln = ByteArray(4); din.readFully(ln)
        // Little-endian length of the JSON: bytes 10 02 00 00 give 0x0210 = 528.
        val n = ln[0].toInt() and 0xff or (ln[1].toInt() and 0xff shl 8) or
            (ln[2].toInt() and 0xff shl 16) or (ln[3].toInt() and 0xff shl 24)
        val buf = ByteArray(n); din.readFully(buf)
        val o = JSONObject(String(buf))
        val arr = o.getJSONArray("tours")
        val tours = ArrayList<SwissTour>(arr.length())
        // A missing l, lat, lon, o or b throws JSONException; the rest fall back, k to 'l', of to
        // 1, lat2 and lon2 to lat and lon, and loop is true only for 1.
        for (i in 0 until arr.length()) {
            val t = arr.getJSONObject(i)
            tours += SwissTour(
                i,
                t.getString("l"),
                t.optString("k", "l").first(),
                t.optString("nr"), t.optString("name"),
                t.optInt("st"), t.optInt("of", 1),
                t.optString("from"), t.optString("to"),
                t.optInt("m"), t.optInt("up"), t.optInt("down"),
                t.optInt("fit"), t.optInt("tech"),
                t.optInt("min"), t.optInt("back"),
                t.optInt("loop") == 1,
                t.getDouble("lat"), t.getDouble("lon"),
                t.optDouble("lat2", t.getDouble("lat")), t.optDouble("lon2", t.getDouble("lon")),
                t.getLong("o"), t.getInt("b"),
            )
        }
        // Lines start after the signature, the length and the JSON, so n = 528 gives linesAt 537.
        return Pack(o.optString("built"), o.optString("source"), tours, (5 + 4 + n).toLong())
    }

    /** Reads one tour's line, from the downloaded pack if there is one, else from the asset. */
    @Throws(IOException::class, JSONException::class)
    fun line(ctx: Context, t: SwissTour): List<TrackPoint> {
        val p = load(ctx)
        // A pack read from a download carries its file; otherwise the list came from the asset and
        // so must the lines.
        p.file?.let { return it.inputStream().buffered().use { f -> line(f, p, t) } }
        return ctx.assets.open(ASSET).use { input -> line(input, p, t) }
    }

    @Throws(IOException::class)
    fun line(input: InputStream, p: Pack, t: SwissTour): List<TrackPoint> {
        // Skip to the line; where skip makes no progress, read one byte instead.
        var skip = p.linesAt + t.offset
        // If the stream ends early the loop stops and readFully below throws EOFException.
        while (skip > 0) {
            val s = input.skip(skip)
            if (s > 0) skip -= s
            else if (input.read() >= 0) skip--
            else break
        }
        val bytes = ByteArray(t.bytes)
        DataInputStream(input).readFully(bytes)
        return decode(bytes)
    }

    fun decode(bytes: ByteArray): List<TrackPoint> {
        var pos = 0
        fun next(): Long {
            var shift = 0; var v = 0L
            while (true) {
                // Seven bits per byte, lowest group first; a clear top bit ends the number.
                val b = bytes[pos++].toInt()
                v = v or ((b and 0x7f).toLong() shl shift)
                if ((b and 0x80) == 0) break
                shift += 7
            }
            // Zigzag back to signed: 3 gives -2, 4 gives 2.
            return (v ushr 1) xor -(v and 1L)
        }
        val pts = ArrayList<TrackPoint>(bytes.size / 5)
        var la = 0L; var lo = 0L; var al = 0L
        while (pos < bytes.size) {
            // Each point stores three deltas from the one before; latitude and longitude sum to
            // millionths of a degree and altitude to tenths of a metre, so 46950000 becomes 46.95.
            la += next(); lo += next(); al += next()
            pts += TrackPoint(la / 1e6, lo / 1e6, al / 10.0, 0)
        }
        return pts
    }

    /** The route's page on schweizmobil.ch, in German, French or Italian, else in English. */
    fun page(t: SwissTour, language: String): String {
        // Any land other than MTB or BIKE, WALK included, takes the walking path.
        fun of(walk: String, bike: String, mtb: String) = when (t.land) { MTB -> mtb; BIKE -> bike; else -> walk }
        val path = when (language) {
            "de" -> "de/" + of("wanderland", "veloland", "mountainbikeland") + "/route-"
            "fr" -> "fr/suisse-" + of("a-pied", "a-velo", "a-vtt") + "/itineraire-"
            "it" -> "it/svizzera-" + of("a-piedi", "in-bici", "in-mountain-bike") + "/percorso-"
            else -> "en/" + of("hiking", "cycling", "mountainbiking") + "-in-switzerland/route-"
        }
        return "https://schweizmobil.ch/" + path + t.nr
    }

    private const val ASSET = "tours.pack"
}
