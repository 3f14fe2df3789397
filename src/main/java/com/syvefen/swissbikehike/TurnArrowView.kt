/*
 * Draws a white turn pictogram, centred and scaled into the largest square that fits the view. The
 * view holds a command code and a roundabout exit number. set() stores them and triggers a redraw.
 * onDraw maps the code to a shape helper working in 100×100 design units. Every arrow shaft is
 * shortened with back() so that its round cap ends inside the filled triangle that head() draws.
 */
package com.syvefen.swissbikehike

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Big turn pictogram, drawn with Canvas. White shapes on a transparent background.
 * Roundabouts use a circle that shows the exit number.
 */
class TurnArrowView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    /**
     * Pictogram code read by onDraw. Codes that are not listed there, including the default 1,
     * draw the straight-ahead arrow.
     */
    private var cmd = 1
    /**
     * Exit number; roundabout() prints it only when it is above zero.
     */
    private var exit = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); style = Paint.Style.FILL }
    private val ghost = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF777777.toInt(); style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    // arrow-head geometry (100×100 design units)
    private val headLen = 30f
    private val headHalf = 17f
    private val shaftGap = 14f          // where the shaft stops so it doesn't poke out of the tip

    /**
     * invalidate() schedules onDraw, so new values appear on the next frame.
     */
    fun set(c: Int, exitNum: Int = 0) { cmd = c; exit = exitNum; invalidate() }

    override fun onDraw(c: Canvas) {
        // For example, a 300×200 view gives s = 200, so the next step shifts the drawing 50 px
        // right and 0 px down.
        val s = minOf(width, height).toFloat()
        if (s <= 0f) return
        c.save()
        c.translate((width - s) / 2f, (height - s) / 2f)
        val u = s / 100f
        c.scale(u, u)                 // 100×100 design units — pictogram lives in cols 0..100 (centre 50)
        // Widths are set again on every draw because roundabout and code 100 change
        // paint.strokeWidth, and a later arrow would otherwise keep that width.
        paint.strokeWidth = 13f; ghost.strokeWidth = 9f; text.textSize = 34f

        when (cmd) {
            2 -> bent(c, 50f, 88f, 50f, 40f, 8f, 40f)    // ⤴ left
            5 -> bent(c, 50f, 88f, 50f, 40f, 92f, 40f)   // ⤴ right (mirror)

            3 -> bent(c, 50f, 88f, 50f, 50f, 16f, 12f)
            6 -> bent(c, 50f, 88f, 50f, 50f, 84f, 12f)

            4 -> bent(c, 62f, 88f, 62f, 30f, 8f, 84f)
            7 -> bent(c, 38f, 88f, 38f, 30f, 92f, 84f)

            // Codes 9 and 18 draw keep-right; codes 8 and 17 draw keep-left.
            8, 9, 17, 18 -> keep(c, cmd == 9 || cmd == 18)

            // Code 10 turns back on the left; codes 11 and 15 turn back on the right.
            10, 11, 15 -> uturn(c, cmd != 10)

            13, 14 -> roundabout(c)

            100 -> {
                paint.strokeWidth = 8f
                c.drawCircle(50f, 50f, 36f, paint)
                c.drawCircle(50f, 50f, 16f, fill)
            }

            else -> arrow(c, 50f, 90f, 50f, 14f)         // ↑
        }
        c.restore()
    }

    private fun arrow(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        // stop the shaft before the tip so the two strokes don't overlap/stick out
        val (cx, cy) = back(x1, y1, x2, y2, shaftGap)
        c.drawLine(x1, y1, cx, cy, paint)
        head(c, x1, y1, x2, y2)
    }

    private fun bent(c: Canvas, ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float) {
        val (ix, iy) = back(bx, by, cx, cy, shaftGap)
        val p = Path().apply { moveTo(ax, ay); lineTo(bx, by); lineTo(ix, iy) }
        c.drawPath(p, paint)
        head(c, bx, by, cx, cy)
    }

    /** point `d` units short of (x,y) along the line from (px,py) — so the stroke butts up
     *  against the arrow-head base instead of running through the tip. */
    private fun back(px: Float, py: Float, x: Float, y: Float, d: Float): Pair<Float, Float> {
        // For example, back(50, 90, 50, 14, 14) gives an angle of −90°, so cos = 0 and sin = −1,
        // and the result is (50, 28).
        val a = atan2((y - py).toDouble(), (x - px).toDouble())
        return (x - d * cos(a).toFloat()) to (y - d * sin(a).toFloat())
    }

    private fun head(c: Canvas, px: Float, py: Float, x: Float, y: Float) {
        val a = atan2((y - py).toDouble(), (x - px).toDouble())
        val dx = cos(a).toFloat(); val dy = sin(a).toFloat()
        // (bx, by) is the base centre, headLen back from the tip. (−dy, dx) is the perpendicular,
        // so for an upward arrow the corners are (67, 44) and (33, 44).
        val bx = x - headLen * dx; val by = y - headLen * dy
        val p = Path().apply {
            moveTo(x, y)
            lineTo(bx - headHalf * dy, by + headHalf * dx)
            lineTo(bx + headHalf * dy, by - headHalf * dx)
            close()
        }
        c.drawPath(p, fill)
    }

    private fun keep(c: Canvas, right: Boolean) {
        val s = if (right) 1f else -1f
        c.drawLine(50f, 90f, 50f, 60f, paint)
        // Grey stub toward the opposite side, ending at y 22 instead of 10.
        c.drawLine(50f, 60f, 50f - 18f * s, 22f, ghost)   // the road not taken
        arrow(c, 50f, 60f, 50f + 24f * s, 10f)            // the road to take
    }

    private fun uturn(c: Canvas, right: Boolean) {
        val s = if (right) 1f else -1f
        val p = Path().apply {
            moveTo(50f - 20f * s, 90f)
            lineTo(50f - 20f * s, 45f)
            // The oval spans x 30..70. It starts at the point above the rising shaft (180° for a
            // right U-turn, 0° for a left one), and the ±180° sweep ends at the other side, so
            // the loop crosses over the top.
            arcTo(30f, 20f, 70f, 70f, if (right) 180f else 0f, 180f * s, false)
            // The descending shaft stops shaftGap above y 82, where head() places the downward
            // tip.
            lineTo(50f + 20f * s, 82f - shaftGap)
        }
        c.drawPath(p, paint)
        head(c, 50f + 20f * s, 50f, 50f + 20f * s, 82f)
    }

    private fun roundabout(c: Canvas) {
        paint.strokeWidth = 10f
        c.drawCircle(50f, 58f, 24f, paint)
        c.drawLine(50f, 96f, 50f, 84f, paint)   // entry stub
        arrow(c, 50f, 34f, 50f, 8f)             // exit out the top
        // Baseline 70 sits the digits inside the circle centred at y 58.
        if (exit > 0) c.drawText("$exit", 50f, 70f, text)
    }
}
