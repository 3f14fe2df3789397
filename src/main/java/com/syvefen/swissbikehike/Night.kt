/*
 * Darkens a map style for night use and works out when it is night. darken walks the style's
 * layers, skips the app's own overlays, caps raster brightness and sends every color paint value
 * through remap. remap descends through arrays and stop ramps, and each color string goes through
 * parse to RGBA fractions, then through dark back to a CSS color string. isNight stands apart: it
 * computes sunrise and sunset in UTC minutes for a position and reports whether the given time
 * falls outside them.
 */
package com.syvefen.swissbikehike

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

import org.json.JSONArray
import org.json.JSONObject

/**
 * Day/night map theme. Darkens a map style's JSON in place: every `*-color` paint
 * property, including stop colors inside ramps like `{stops:[[zoom, color],...]}`,
 * is parsed (rgb/rgba/hex) and remapped to a night color; raster layers get a
 * lower maximum brightness.
 */
object Night {
    const val AUTO = "auto"
    const val ON = "on"
    const val OFF = "off"

    /**
     * Group 4 is the optional alpha, which is already on a 0..1 scale, so unlike the channels it
     * is not divided by 255.
     */
    private val rgb = Regex("""rgba?\(\s*(\d+)\s*,\s*(\d+)\s*,\s*(\d+)\s*(?:,\s*([\d.]+)\s*)?\)""")
    /**
     * Requires exactly six digits plus an optional two-digit alpha, because parse uses
     * matchEntire; three-digit forms fall through to hex3.
     */
    private val hex = Regex("""#([0-9a-fA-F]{6})([0-9a-fA-F]{2})?""")
    private val hex3 = Regex("""#([0-9a-fA-F]{3})$""")

    /** Darken all layers of [style] except the app's own overlays. Raster layers get
     *  `raster-brightness-max` 0.75; other layers have their colors remapped. */
    fun darken(style: JSONObject) {
        // getJSONArray throws a JSONException if the style has no layers array.
        val layers = style.getJSONArray("layers")
        for (i in 0 until layers.length()) {
            val l = layers.getJSONObject(i)
            val id = l.optString("id")
            // Skip the app's own overlays: trail/route/transit/journey/pin/results.
            if (id.startsWith("trail-") || id.startsWith("veloland") || id.startsWith("mtbland") ||
                id.startsWith("route-") || id.startsWith("pt-") || id.startsWith("journey-") ||
                id == "track-line" || id == "pin" || id.startsWith("results")) continue
            val paint = l.optJSONObject("paint")
                ?: if (l.optString("type") == "raster") JSONObject().also { l.put("paint", it) } else continue
            // Raster layers only get the brightness cap; their color properties are not remapped.
            if (l.optString("type") == "raster") {
                paint.put("raster-brightness-max", 0.75)
                continue
            }
            // The keys are copied to a list first because paint.put runs inside the loop, and that
            // would change the object whose keys are being iterated.
            for (k in paint.keys().asSequence().toList()) {
                if (!k.endsWith("-color")) continue
                paint.put(k, remap(paint.get(k)))
            }
            // Hillshade layers get a fixed fill opacity.
            if (id.startsWith("hillshade")) {
                // Runs after the color remap and overwrites any fill-opacity the layer already
                // had.
                paint.put("fill-opacity", 0.6)
            }
        }
    }

    // Remap color(s) nested anywhere in a paint value.
    private fun remap(v: Any): Any = when (v) {
        is String -> {
            // Strings that parse rejects, such as operator names inside expression arrays, are
            // returned unchanged.
            val c = parse(v) ?: return v
            dark(c[0], c[1], c[2], c[3])
        }
        is JSONArray -> {
            // Arrays are rebuilt into a new JSONArray, while ramp objects below are changed in
            // place and returned as the same object.
            val out = JSONArray()
            for (i in 0 until v.length()) out.put(remap(v.get(i)))
            out
        }
        is JSONObject -> {
            // A ramp: {stops:[[zoom, color], ...]}; remap stop colors in place
            val stops = v.optJSONArray("stops")
            if (stops != null) {
                for (i in 0 until stops.length()) {
                    val pair = stops.getJSONArray(i)
                    // Only index 1, the color, is remapped; the zoom at index 0 is left as it is.
                    pair.put(1, remap(pair.get(1)))
                }
            }
            v
        }
        else -> v
    }

    // Parse a CSS-ish color to RGB+alpha (0..1 each); null if unrecognized.
    fun parse(s: String): DoubleArray? {
        val t = s.trim()
        rgb.matchEntire(t)?.let {
            return doubleArrayOf(
                it.groupValues[1].toDouble() / 255, it.groupValues[2].toDouble() / 255,
                it.groupValues[3].toDouble() / 255, it.groupValues[4].toDoubleOrNull() ?: 1.0,
            )
        }
        hex.matchEntire(t)?.let {
            // Example: "#336699" gives n = 0x336699, so red = 0x33 = 51, which becomes 0.2.
            val n = it.groupValues[1].toInt(16)
            val a = it.groupValues[2]
            return doubleArrayOf(
                (n shr 16 and 255) / 255.0, (n shr 8 and 255) / 255.0, (n and 255) / 255.0,
                if (a.isEmpty()) 1.0 else a.toInt(16) / 255.0,
            )
        }
        hex3.matchEntire(t)?.let {
            val h = it.groupValues[1]
            // #rgb -> #rrggbb
            return doubleArrayOf(
                h[0].digitToInt(16) * 17 / 255.0, h[1].digitToInt(16) * 17 / 255.0,
                h[2].digitToInt(16) * 17 / 255.0, 1.0,
            )
        }
        return null
    }

    // Night counterpart of a color, as a CSS rgb/rgba string: lightness is inverted and
    // compressed, saturation reduced.
    fun dark(r: Double, g: Double, b: Double, a: Double): String {
        // Converts to HSL first. Example: white gives l = 1 and s = 0, so nl = 0.12 + 0.08 * 4 =
        // 0.44 and the result is "rgb(112,112,112)". Black gives nl = 1.0, which is clamped to
        // 0.95, so the result is "rgb(242,242,242)".
        val max = maxOf(r, g, b); val min = minOf(r, g, b)
        val l = (max + min) / 2
        var h = 0.0; var s = 0.0
        if (max != min) {
            val d = max - min
            s = if (l > 0.5) d / (2 - max - min) else d / (max + min)
            h = when (max) {
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            } / 6
        }
        // Invert lightness: dark colors become light, light ones dark.
        val nl = when {
            // Three bands: l below 0.5 maps to 1.0..0.8, l from 0.5 to 0.92 maps to 0.5..0.122,
            // and l above 0.92 rises again from 0.12 to at most 0.44.
            l < 0.5 -> 1.0 - 0.4 * l
            l < 0.92 -> 0.5 - (l - 0.5) * 0.9
            else -> 0.12 + (l - 0.92) * 4.0
        }.coerceIn(0.05, 0.95)
        val s2 = if (l < 0.5) s * 0.7 else s * 0.5
        fun hue(p: Double, q: Double, t: Double): Double {
            var tt = t; if (tt < 0) tt += 1; if (tt > 1) tt -= 1
            return when {
                tt < 1.0 / 6 -> p + (q - p) * 6 * tt
                tt < 1.0 / 2 -> q
                tt < 2.0 / 3 -> p + (q - p) * (2.0 / 3 - tt) * 6
                else -> p
            }
        }
        // Standard conversion from HSL back to RGB, using the new lightness and reduced saturation
        // but the original hue.
        val q = if (nl < 0.5) nl * (1 + s2) else nl + s2 - nl * s2
        val p = 2 * nl - q
        val nr = hue(p, q, h + 1.0 / 3); val ng = hue(p, q, h); val nb = hue(p, q, h - 1.0 / 3)
        // toInt truncates, so channels round down.
        val ri = (nr * 255).toInt(); val gi = (ng * 255).toInt(); val bi = (nb * 255).toInt()
        // Locale.US keeps the decimal point in the alpha, since some locales would write a comma
        // and break the rgba syntax.
        return if (a >= 1.0) "rgb($ri,$gi,$bi)" else "rgba($ri,$gi,$bi," + "%.2f".format(Locale.US, a) + ")"
    }

    /** Standard solar-position algorithm: is it night at this location and time? */
    fun isNight(lat: Double, lon: Double, now: Long = System.currentTimeMillis()): Boolean {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = now }
        val doy = cal.get(Calendar.DAY_OF_YEAR)
        val hourUTC = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0
        // g is the fractional year in radians; it feeds the equation of time (in minutes) and the
        // solar declination (in radians).
        val g = 2 * PI / 365 * (doy - 1 + (hourUTC - 12) / 24)
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(g) - 0.032077 * sin(g) -
            0.014615 * cos(2 * g) - 0.040849 * sin(2 * g))
        val decl = 0.006918 - 0.399912 * cos(g) + 0.070257 * sin(g) - 0.006758 * cos(2 * g) +
            0.000907 * sin(2 * g) - 0.002697 * cos(3 * g) + 0.00148 * sin(3 * g)
        val latRad = Math.toRadians(lat)
        val zenith = Math.toRadians(90.833)
        val cosHa = (cos(zenith) / (cos(latRad) * cos(decl))) - tan(latRad) * tan(decl)
        if (cosHa >= 1) return true   // polar night
        if (cosHa <= -1) return false // polar day
        val ha = Math.toDegrees(Math.acos(cosHa))
        // East longitudes are positive, so they move sunrise earlier in UTC; both values are
        // compared against minutes since UTC midnight of the same day.
        val sunrise = 720 - 4 * (lon + ha) - eqTime  // minutes UTC
        val sunset = 720 - 4 * (lon - ha) - eqTime
        val minutes = hourUTC * 60
        return minutes < sunrise || minutes > sunset
    }
}
