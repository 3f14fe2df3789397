/*
 * Draws an elevation-versus-distance chart for a trip and marks the current position on it. `set`
 * stores the trip and clears any progress. `progress` stores a distance in metres. Both trigger a
 * redraw. `onDraw` finds the elevation range and widens very flat ranges. It snaps the range to a
 * round gridline step and maps metres and elevations to pixels with the local `x` and `y`. It then
 * draws the gridlines, the filled profile, the outline, the stop ticks and the distance labels,
 * and finally a red puck at the progress distance.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Elevation-vs-distance graph with stop markers and a red puck that tracks live progress. */
class ProfileView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f * resources.displayMetrics.density }
    private val fill = Paint().apply { color = Color.parseColor("#3A3A3A"); style = Paint.Style.FILL }
    private val grid = Paint().apply { color = Color.parseColor("#555555"); style = Paint.Style.STROKE; strokeWidth = 1f }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E30613"); style = Paint.Style.FILL }
    private val tick = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 2f * resources.displayMetrics.density }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#BBBBBB"); textSize = 11f * resources.displayMetrics.scaledDensity; typeface = Typeface.MONOSPACE }
    private var trip: Trip? = null
    /**
     * A negative value means no progress is known, so `onDraw` draws no puck.
     */
    private var doneM = -1.0

    /**
     * Progress is reset so a puck from the previous trip cannot appear on the new one.
     */
    fun set(t: Trip?) { trip = t; doneM = -1.0; invalidate() }
    fun progress(m: Double) { doneM = m; invalidate() }

    override fun onDraw(c: Canvas) {
        val t = trip ?: return
        // At least two points and elevation data are needed to draw a line.
        if (!t.hasElevation || t.points.size < 2) return
        val w = width.toFloat(); val h = height.toFloat()
        // The width of four digits plus a space matches the "%4.0f" altitude labels drawn at x =
        // 0.
        val lp = text.measureText("8888 ")          // y-axis label gutter
        val bot = text.textSize + 10f; val topPad = text.textSize * 0.7f   // bottom gutter for x labels, top for max
        val plotW = w - lp - 8f; val plotH = h - topPad - bot

        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (e in t.ele) if (!e.isNaN()) { if (e < lo) lo = e; if (e > hi) hi = e }
        // Example: lo 400 and hi 410 give a centre of 405, so the range becomes 380..430. If every
        // elevation is NaN, lo and hi are still the extremes, and the line-building loop later
        // returns without drawing.
        if (hi - lo < 50) { val c0 = (hi + lo) / 2; lo = c0 - 25; hi = c0 + 25 }   // keep flat trips visible
        // "Nice" gridlines: snap the range to multiples of a 1/2/5/10×10ⁿ step so every y-label is a clean number.
        val step = niceStep(hi - lo)
        // Example: 380..430 gives a step of 20 (50/4 = 12.5, which rounds up to 2×10). lo stays
        // 380 and hi becomes 440.
        lo = floor(lo / step) * step; hi = ceil(hi / step) * step
        // Clamping to at least 1 m avoids dividing by zero when the total distance is 0.
        val dTot = t.cum.last().coerceAtLeast(1.0)
        // Screen y grows downwards, so hi maps to topPad and lo maps to the plot's bottom edge.
        fun y(e: Double) = topPad + ((hi - e) / (hi - lo) * plotH).toFloat()
        fun x(m: Double) = lp + (m / dTot * plotW).toFloat()

        // Y-axis gridlines + altitude labels
        var e = lo
        // The 0.1 tolerance keeps the top gridline when repeated additions of step land slightly
        // above hi.
        while (e <= hi + 0.1) {
            c.drawLine(lp, y(e), w - 8f, y(e), grid)
            // Shifting the baseline down by a third of the text size roughly centres the label on
            // its gridline.
            c.drawText(String.format(Locale.US, "%4.0f", e), 0f, y(e) + text.textSize / 3, text)
            e += step
        }

        val path = Path()
        var started = false; var lastE = Double.NaN
        for (i in t.points.indices) {
            // A missing elevation reuses the last valid one. Leading NaNs have nothing to reuse
            // and are skipped.
            var e = t.ele[i]; if (e.isNaN()) e = lastE
            if (e.isNaN()) continue
            if (!started) { path.moveTo(x(t.cum[i]), y(e)); started = true } else path.lineTo(x(t.cum[i]), y(e))
            lastE = e
        }
        if (!started) return
        // The outline is copied so `path` stays an open line, while the copy is closed down to the
        // baseline and filled.
        val down = Path(path)
        down.lineTo(x(dTot), topPad + plotH); down.lineTo(x(0.0), topPad + plotH); down.close()
        c.drawPath(down, fill)
        c.drawPath(path, line)
        // stop markers (stop boundaries)
        for (k in 0 until t.stopIdx.size - 1) {
            val mx = x(t.cum[t.stopIdx[k]])
            c.drawLine(mx, topPad, mx, topPad + plotH, tick)
        }
        // x-axis labels: 0 and total, under the baseline
        val bl = h - 2f
        c.drawText("0", lp, bl, text)
        val totStr = String.format(Locale.US, "%.1f km", dTot / 1000)
        c.drawText(totStr, w - 8f - text.measureText(totStr), bl, text)
        // live position
        if (doneM >= 0) {
            // This takes the first point at or beyond the progress distance. A distance past the
            // end falls back to the last point.
            var i = t.cum.indexOfFirst { it >= doneM }; if (i < 0) i = t.points.size - 1
            // The search walks back to the nearest earlier point with a known elevation. The
            // puck's x still uses doneM itself, not that point's distance.
            var e = t.ele[i]; while (e.isNaN() && i > 0) { i--; e = t.ele[i] }
            if (!e.isNaN()) c.drawCircle(x(doneM), y(e), 6f * resources.displayMetrics.density, mark)
        }
    }
    // Step of 1, 2, 5 or 10 × 10ⁿ that splits the range into about four parts.
    private fun niceStep(range: Double): Double {
        // Example: a range of 60 gives target 15, mag 10 and n 1.5, so the step is 20.
        val target = range / 4.0
        val mag = 10.0.pow(floor(log10(target)))
        val n = target / mag
        return mag * (if (n <= 1) 1.0 else if (n <= 2) 2.0 else if (n <= 5) 5.0 else 10.0)
    }
}
