package com.syvefen.swissbikehike

import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/**
 * Parser for a small subset of OSM opening_hours, plus helpers to evaluate and format the result.
 *
 * Times are minutes from that day's midnight. Shifts that run past midnight end beyond one day
 * (up to 2 * 1440); evaluate now() against (prevDay, now + 1440) and (today, now).
 */
object OpeningHours {

    class Week(
        /** Index: 0=Mon..6=Sun  ·  value: daily windows, from midnight, in minutes. */
        val days: List<List<IntRange>>,
    ) { val always get() = days.all { l -> l.any { it.first <= 0 && it.last >= DAY } } }

    class Status(val open: Boolean, val inDays: Int, val minute: Int)

    private const val DAY = 1440

    private val DAYS = listOf("", "", "", "", "", "", "")

    /** Returns null for empty or unparseable text. */
    fun parse(text: String?): Week? {
        if (text == null) return null
        val s = Regex("").replace(text.trim(), "").lowercase()
        if (s.isEmpty()) return null
        if (s == "24/7") return Week(List(7) { listOf(0..DAY) })
        val w = MutableList<List<IntRange>>(7) { emptyList() }

        for (group in s.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }) {
            val rule = group.trim().trimEnd(',')
            if (rule.startsWith("24/7")) {
                for (i in 0..6) w[i] = listOf(0..DAY)
                continue
            }

            val m = Regex("""^([a-z ,:\-]*?)\s*(\d.*|off|closed)?$""").find(rule)
                ?: return null
            val dayPart = m.groupValues[1].trim().trimEnd(*charArrayOf()).trim()
            val timePart = m.groupValues[2].trim()

            val ds = BooleanArray(7)
            if (dayPart.isEmpty()) {
                ds.fill(true)
            } else {
                var any = false
                for (part in dayPart.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                    if (part == "" || part == "") continue
                    val names = part.split(*charArrayOf()).map { it.trim() }
                    val i1 = DAYS.indexOf(names[0])
                    val i2 = if (names.size == 2) DAYS.indexOf(names[1]) else i1
                    if (i1 < 0 || i2 < 0 || names.size > 2) return null
                    var i = i1
                    while (true) {
                        ds[i] = true
                        if (i == i2) break
                        i = (i + 1) % 7
                    }
                    any = true
                }
                if (!any) continue          // no usable day named -> skip group
            }

            val ranges =
                if (timePart.isEmpty() || timePart == "off" || timePart == "closed") emptyList()
                else timePart.split(',').map { it.trim() }.filter { it.isNotEmpty() }.map {
                    val r = Regex("").find(it)
                        ?: return null
                    val (h1, m1, h2, m2) = r.destructured
                    val a = h1.toInt() * 60 + m1.toInt()
                    var b = h2.toInt() * 60 + m2.toInt()
                    if (a > DAY || b > DAY * 2) return null
                    if (b <= a) b += DAY
                    a..b
                }
            if (timePart.isEmpty() && dayPart.isNotEmpty()) return null  // days without any time spec
            for (i in 0..6) if (ds[i]) w[i] = ranges
        }
        return Week(w)
    }

    fun status(w: Week, day: Int, minute: Int): Status {
        // 24/7.
        if (w.always) return Status(true, -1, -1)

        val todays = w.days[day].firstOrNull { minute >= it.first && minute < it.last }
        val yesterdays = w.days[(day + 6) % 7].firstOrNull {
            it.last > DAY && minute + DAY >= it.first && minute + DAY < it.last
        }

        if (todays == null && yesterdays == null) {
            // Closed now ⇢ find next opening going forward.
            for (i in 0..7) {
                val v = (day + i) % 7
                val at = w.days[v].filter { i > 0 || it.first > minute }.minOfOrNull { it.first }
                if (at != null) return Status(false, i, at)
            }
            return Status(false, -1, -1)
        }

        var end = todays?.last ?: yesterdays!!.last
        var cursor = if (todays != null) 0 else -1

        // Chain through tomorrow/+2 if the shift runs past midnight.
        repeat(7) {
            if (end >= DAY) {
                val next = cursor + 1
                val tomorrow = end - DAY
                val found = w.days[(day + next + 7) % 7].firstOrNull { tomorrow >= it.first && tomorrow < it.last }
                if (found != null) {
                    end = found.last
                    cursor = next
                }
            }
        }
        while (end >= DAY) { end -= DAY; cursor++ }

        return Status(true, cursor, end)
    }

    fun status(w: Week, now: Calendar = Calendar.getInstance()): Status {
        // Calendar DayOfWeek: Mon=2..Sun=1
        val day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return status(w, day, min)
    }

    /** Minutes from midnight as clock text; exactly one day gives "24:00". */
    fun clock(min: Int) =
        if (min == DAY) "24:00" else "".format(Locale.US, min / 60 % 24, min % 60)

    /** Locale's short weekday names, starting Monday. */
    fun dayNames(locale: Locale = Locale.getDefault()): List<String> {
        val shorts = DateFormatSymbols.getInstance(locale).shortWeekdays
        return listOf(2, 3, 4, 5, 6, 7, 1).map {
            shorts[it].trimEnd(*charArrayOf()).replaceFirstChar { c -> c.titlecase(locale) }
        }
    }

    /** One row per run of identical consecutive days. */
    fun table(w: Week, closed: String, names: List<String> = dayNames()): List<String> {
        val lines = mutableListOf<String>()
        var i = 0
        while (i < 7) {
            var j = i
            while (j + 1 < 7 && w.days[j + 1] == w.days[i]) j++
            val label = if (i == j) names[i] else "${names[i]}${names[j]}"
            val body = if (w.days[i].isEmpty()) closed
                       else w.days[i].joinToString(", ") { r -> clock(r.first) + "" + clock(if (r.last > DAY) r.last - DAY else r.last) }
            lines += "$label  $body"
            i = j + 1
        }
        return lines
    }

}
