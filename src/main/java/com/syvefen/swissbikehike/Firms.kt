package com.syvefen.swissbikehike

import java.io.File
import java.io.RandomAccessFile
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.text.Normalizer

/**
 * A pack of registered firms, searched by the words of their names. The pack is read straight
 * from a little-endian buffer: a header, a string table, the firms, their places, a sorted token
 * table and the postings lists of those tokens.
 *
 * A query is answered off its words in rarity order: walk the rare words, take their postings
 * lists, and check every firm found against ALL query words by prefix. A budget on the postings
 * read keeps a combination of frequent words from sweeping the entire firm list.
 */
class Firms private constructor(private val d: ByteBuffer) {

    val built: String
    val nFirms: Int
    private val nTokens: Int
    private val nLocs: Int
    private val secStrings: Int
    private val secFirms: Int
    private val secLocs: Int
    private val secTokens: Int
    private val secPostings: Int

    init {
        require(d.getInt(0) == MAGIC) { "not a firms pack" }
        require(d.getInt(4) == 1) { "firms pack of another version" }
        val b = d.getInt(8)
        built = "".format(b / 10_000, b / 100 % 100, b % 100)
        nFirms = d.getInt(12)
        nTokens = d.getInt(16)
        nLocs = d.getInt(20)
        secStrings = d.getInt(24)
        secFirms = d.getInt(28)
        secLocs = d.getInt(32)
        secTokens = d.getInt(36)
        secPostings = d.getInt(40)
    }

    private fun string(off: Int): String {
        val p = secStrings + off
        ByteArray(d.getShort(p).toInt() and 0xffff).also {
            d.duplicate().also { b -> b.position(p + 2); b.get(it) }
        }.let { return String(it, Charsets.UTF_8) }
    }

    private fun token(i: Int) = string(d.getInt(secTokens + i * 12))
    private fun postingsAt(i: Int) = d.getInt(secTokens + i * 12 + 4)
    private fun count(i: Int) = d.getInt(secTokens + i * 12 + 8)

    private fun lowerBound(w: String): Int {
        var lo = 0
        var hi = nTokens
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (token(mid) < w) lo = mid + 1 else hi = mid }
        return lo
    }

    /** the token indices a word stands for: a word below 3 letters only its exact token, a
     * longer one every token it is a prefix of */
    private fun range(w: String): IntRange {
        val start = lowerBound(w)
        val end = if (w.length < 3) {
            if (start < nTokens && token(start) == w) start + 1 else start
        } else lowerBound(w + U1)
        return start until end
    }

    // -- reading

    class Hit(
        val name: String,
        val street: String,
        val zip: String,
        val city: String,
        val lat: Double,
        val lon: Double,
        val exact: Boolean,
        /** every query word (by prefix) sits in this firm's own name */
        val allInName: Boolean = true,
    ) {
        val address get() = listOf(street, listOf(zip, city).filter { it.isNotBlank() }.joinToString(" "))
            .filter { it.isNotBlank() }.joinToString(", ")
    }

    fun hit(i: Int, allInName: Boolean = true): Hit {
        val p = secFirms + i * 24
        val loc = d.getShort(p + 18).toInt() and 0xffff
        return Hit(
            name = string(d.getInt(p)),
            street = string(d.getInt(p + 4)),
            zip = "".format(d.getShort(p + 16).toInt() and 0xffff),
            city = if (loc < nLocs) string(d.getInt(secLocs + loc * 4)) else "",
            lat = d.getInt(p + 8) / 1e6,
            lon = d.getInt(p + 12) / 1e6,
            exact = d.getShort(p + 20).toInt() and 0xffff <= 1,
            allInName = allInName,
        )
    }

    /**
     * @param lat latitude of the point the hits are ranked by distance to
     * @param lon longitude of that point
     */
    fun search(text: String, lat: Double, lon: Double, limit: Int = 15): List<Hit> {
        val words = words(text)
        if (words.isEmpty()) return emptyList()
        val ranges = words.map { range(it) }
        val sizes = ranges.map { r -> r.sumOf { t -> count(t).toLong() } }
        // walk the rare words first; a word without postings or with more than MAX_READ of them
        // is never walked
        val order = words.indices.filter { sizes[it] in 1L..MAX_READ }
            .sortedBy { sizes[it] }
        if (order.isEmpty()) return emptyList()
        val seen = HashSet<Int>()
        val found = ArrayList<Pair<Hit, Double>>()
        for (pick in order) {
            for (t in ranges[pick]) {
                val p0 = secPostings + postingsAt(t) * 4
                firm@ for (j in 0 until count(t)) {
                    val id = d.getInt(p0 + j * 4)
                    if (!seen.add(id)) continue

                    // every query word must start a token of the name or of the place; only the
                    // name counts toward allInName
                    val base = secFirms + id * 24
                    val nameToks = tokens(string(d.getInt(base)))
                    var prefixHits = 0
                    var loc: List<String>? = null
                    for ((i, w) in words.withIndex()) {
                        if (i == pick || nameToks.any { it.startsWith(w) }) {
                            prefixHits++; continue
                        }
                        val city = loc ?: run {
                            val l = d.getShort(base + 18).toInt() and 0xffff
                            fold(if (l < nLocs) string(d.getInt(secLocs + l * 4)) else "").split(*charArrayOf())
                        }.also { loc = it }
                        if (city.none { it.startsWith(w) }) continue@firm // a word missing → not a candidate
                    }
                    val h = hit(id, allInName = prefixHits == words.size)
                    found += h to Places.distance(lat, lon, h.lat, h.lon)
                }
            }
            if (seen.size > 60_000) break
        }
        // all words in the name first, then nearest
        return found.sortedWith(
            compareBy({ !it.first.allInName }, { it.second })
        ).take(limit).map { it.first }
    }

    /** a firm entry taken from a link or a pasted address */
    class Copied(val name: String, val street: String, val zip: String, val city: String) {
        val address get() = listOf(street, "$zip $city").filter { it.isNotBlank() }.joinToString(", ")
    }

    companion object {
        private const val MAGIC = 0x46484253
        private const val U1 = ""
        private const val MAX_READ = 20_000
        /** distance in metres within which two points count as the same place */
        const val SAME_PLACE_M = 60.0
        private val MARKS = Regex("")
        private val NOT_WORD = Regex("")
        val STOP = "".split(*charArrayOf()).toSet()

        fun open(f: File): Firms = RandomAccessFile(f, "").use {
            Firms(it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()).order(ByteOrder.LITTLE_ENDIAN))
        }

        fun of(bytes: ByteArray): Firms = Firms(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))

        // -- folding and tokenizing

        /** normalizes a string for matching: decomposed, marks removed, lowercased, non-word runs
         * turned into single spaces, trimmed */
        fun fold(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "")
                .lowercase()
                .replace(NOT_WORD, " ")
                .trim()

        fun tokens(name: String): List<String> =
            fold(name).split(*charArrayOf())
                .filter { it.length >= 2 && it !in STOP }

        fun words(text: String): List<String> = tokens(text).distinct()

        /** the name's tokens, joined: a key for comparing names */
        fun nameKey(name: String): String = tokens(name).joinToString(" ")

        /** the street without the words that start with a digit */
        fun streetKey(street: String): String =
            fold(street).split(*charArrayOf()).filter { it.isNotEmpty() && !it[0].isDigit() }.joinToString(" ")

        /**
         * The same firm? The name tokens of one must all be in the other's, the ZIPs must agree
         * where both are given, and the streets must agree where both are known; without a street
         * a common ZIP, else the same city, decides.
         */
        fun same(
            nameA: String, streetA: String, zipA: String, cityA: String,
            nameB: String, streetB: String, zipB: String, cityB: String,
        ): Boolean {
            val wa = tokens(nameA)
            val wb = tokens(nameB)
            if (wa.isEmpty() || wb.isEmpty()) return false
            val small = if (wa.size <= wb.size) wa to wb else wb to wa
            if (!small.second.containsAll(small.first)) return false
            if (zipA.isNotBlank() && zipB.isNotBlank() && zipA.trim() != zipB.trim()) return false
            val sa = streetKey(streetA)
            val sb = streetKey(streetB)
            if (sa.isNotEmpty() && sb.isNotEmpty())
                return sa == sb || sa.startsWith(sb) || sb.startsWith(sa)
            // no street on one side: a common ZIP is enough, else both cities must be named and
            // be the same one
            if (zipA.isNotBlank() && zipB.isNotBlank()) return true
            val ca = fold(cityA)
            val cb = fold(cityB)
            if (ca.isEmpty() || cb.isEmpty()) return false
            return ca == cb || ca.startsWith("$cb ") || cb.startsWith("$ca ")
        }

        private val UPPER = setOf("", "", "", "")

        private fun webEntryWords(s: String) = s.substringBefore('.').split(*charArrayOf()).filter { it.isNotBlank() }
        private fun webEntryTitle(s: String) = webEntryWords(s).joinToString(" ") {
            if (it in UPPER) it.uppercase() else it.replaceFirstChar { c -> c.uppercase() }
        }

        /**
         * A search.ch entry link holds the place, maybe a street, and the name in its path; they
         * are read out of it. Any other link gives null.
         */
        fun webEntry(url: String): Copied? {
            val u = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            val h = u.host?.lowercase() ?: return null
            if (h != "search.ch" && !h.endsWith(".search.ch")) return null
            val seg = (u.path ?: return null).split(*charArrayOf()).filter { it.isNotBlank() }
            if (seg.size !in 3..4 || seg[0] != "") return null
            seg.drop(1).forEach { s ->
                if (webEntryWords(s).isEmpty()) return null
                if (s.any { !it.isLetterOrDigit() && it != '-' && it != '.' }) return null
            }
            return Copied(
                name = webEntryTitle(seg.last()),
                street = if (seg.size == 4) webEntryTitle(seg[2]) else "",
                zip = "", city = webEntryTitle(seg[1]),
            )
        }

        fun copiedAddress(text: String): Copied? {
            // a copied address fits in a few lines; longer text is not one
            if (text.length > 400) return null
            val lines = text.split('\n', ',', ';').map { it.trim() }.filter { it.isNotEmpty() }
            val zipLine = Regex("")
            lines.forEachIndexed { i, line ->
                val m = zipLine.find(line) ?: return@forEachIndexed
                fun street(s: String?) = s?.takeIf {
                    it.length <= 60 && it.any { c -> c.isLetter() } && !zipLine.matches(it) && '@' !in it
                    && !Regex("").matches(it)
                } ?: ""
                val street = street(lines.getOrNull(i - 1))
                // the name is only taken from the line above a street
                val name = if (street.isNotEmpty()
                        && lines.getOrNull(i - 2)?.let { it.length <= 80 && '@' !in it } == true)
                    lines[i - 2] else ""
                return Copied(name, street, m.groupValues[1], m.groupValues[2].trim())
            }
            return null
        }
    }
}
