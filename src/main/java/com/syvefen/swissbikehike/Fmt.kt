/*
 * Number formatting for the screens: kilometres, hours and minutes, byte sizes and distances.
 */
package com.syvefen.swissbikehike

import java.util.Locale

object Fmt {
    /** Metres as kilometres without unit: two decimals under 10 km, one above. */
    fun km(m: Number): String {
        val k = m.toDouble() / 1000.0
        return String.format(Locale.US, if (k < 10) "%.2f" else "%.1f", k)
    }

    /** Seconds as "1 h 05" or "42 min". */
    fun hm(seconds: Int): String {
        val m = (seconds + 30) / 60
        return if (m < 60) "$m min" else String.format(Locale.US, "%d h %02d", m / 60, m % 60)
    }

    /** Bytes as kB, MB or GB. */
    fun size(bytes: Long): String = when {
        bytes >= 1_000_000_000L -> String.format(Locale.US, "%.1f GB", bytes / 1e9)
        bytes >= 1_000_000L -> String.format(Locale.US, "%.0f MB", bytes / 1e6)
        else -> String.format(Locale.US, "%.0f kB", bytes / 1e3)
    }

    /** Bytes as megabytes without unit. */
    fun mb(bytes: Long): String = String.format(Locale.US, "%.1f", bytes / 1e6)

    /** A distance appended to a line: "  ·  350 m" or "  ·  2.4 km". */
    fun dist(m: Double): String =
        "  ·  " + if (m < 1000) "${m.toInt()} m" else String.format(Locale.US, "%.1f km", m / 1000)
}
