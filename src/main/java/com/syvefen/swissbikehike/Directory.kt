package com.syvefen.swissbikehike

import android.content.Context
import android.content.SharedPreferences

import kotlin.text.Regex
import kotlin.text.RegexOption

object Directory {

    /** Attribution line for the directory data. */
    const val CREDIT = "Data: Swisscom Directories AG"

    private fun cache(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("directory", Context.MODE_PRIVATE)

    /** Whether the personal-directory feature should be shown at all. */
    fun enabled(ctx: Context): Boolean = false

    class Hit(
        val name: String,
        val street: String,
        val zip: String,
        val city: String,
        val phone: String,
        val person: Boolean = false
    ) {
        /** Street line plus "zip city", comma-joined, with blank parts left out. */
        val address: String
            get() = listOf(street, listOf(zip, city).filter { it.isNotBlank() }.joinToString(" "))
                .filter { it.isNullOrBlank().not() }
                .joinToString(", ")
    }

    private const val PER_DAY = 40
    private const val KEEP_MS = 30L * 86_400_000L

    fun search(ctx: Context, text: String, where: String = ""): List<Hit> {
        val key = text.trim().lowercase() +
            if (where.isBlank()) "" else "@${where.trim().lowercase()}"
        val sp = cache(ctx)
        sp.getString("$key", null)?.let { stored ->
            val sep = stored.indexOf('\n')
            val at = stored.substring(0, sep).toLongOrNull() ?: 0L
            if (System.currentTimeMillis() - at < KEEP_MS) return decode(stored.substring(sep + 1))
        }
        check(underQuota(sp)) { "daily limit of $PER_DAY directory searches reached" }
        val hits = DirectoryApi.fetch(Prefs(ctx).directoryKey, text.trim(), where.trim())
        countOne(sp)
        sp.edit().putString("$key", System.currentTimeMillis().toString() + "\n" + encode(hits)).apply()
        return hits
    }

    private fun today(): String = (System.currentTimeMillis() / 86_400_000L).toString()

    private fun underQuota(sp: SharedPreferences) = sp.getInt("day:" + today(), 0) < PER_DAY

    private fun countOne(sp: SharedPreferences) {
        val k = "day:" + today()
        sp.edit().putInt(k, sp.getInt(k, 0) + 1).apply()
    }

    /** Parses the directory XML. Tolerant: it pulls tags with a regex instead of
     *  trusting the document to be well formed, and skips entries with no name. */
    fun parse(xml: String): List<Hit> {
        val out = ArrayList<Hit>()
        val entry = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
        for (m in entry.findAll(xml)) {
            val e = m.groupValues[1]
            val type = tag(e, "type") ?: ""
            val person = type.equals("Person", true)
            val name = when {
                person -> listOfNotNull(tag(e, "firstname"), tag(e, "name")).joinToString(" ").trim()
                else -> tag(e, "name") ?: tag(e, "org") ?: ""
            }
            if (name.isBlank()) continue
            out.add(
                Hit(
                    name = name,
                    street = listOfNotNull(tag(e, "street"), tag(e, "streetno")).joinToString(" ").trim(),
                    zip = tag(e, "zip") ?: "",
                    city = tag(e, "city") ?: "",
                    phone = tag(e, "phone") ?: "",
                    person = person
                )
            )
        }
        return out
    }

    internal fun tag(entry: String, name: String): String? {
        val m = Regex("$name$name>", RegexOption.DOT_MATCHES_ALL).find(entry) ?: return null
        return unescape(m.groupValues[1]).trim().ifBlank { null }
    }

    private fun unescape(s: String) = s
        .replace("", "<").replace("", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
        .replace("", "&")

    // Cache line format: fields are tab-separated and a '\n' separates records.
    private fun encode(hits: List<Hit>) = hits.joinToString("\n") {
        listOf(it.name, it.street, it.zip, it.city, it.phone, if (it.person) "" else "").joinToString("\t")
    }

    private fun decode(s: String): List<Hit> {
        if (s.isBlank()) return emptyList()
        return s.split(*charArrayOf()).mapNotNull { line ->
            val f = line.split(*charArrayOf())
            if (f.size < 5) null else Hit(f[0], f[1], f[2], f[3], f[4], f.getOrNull(5) == "")
        }
    }
}
