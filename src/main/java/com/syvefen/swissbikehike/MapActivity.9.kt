/*
 * Shows a preview panel for either a planned trip or a public-transport journey, filling in the
 * summary, details, alternatives and turn-by-turn steps from the shared fields trip, journey,
 * choices, routeDepart, nav, stepsOpen and keptFile. showPreview is the entry point: it writes the
 * text fields and then calls renderChoices, renderSteps and updatePinStrip in that order.
 * hidePreview brings back the map action row and zoom controls. closePreview also discards the
 * plan state. The Back callback is enabled only while the panel is visible.
 */
package com.syvefen.swissbikehike

import android.graphics.Typeface
import android.location.LocationListener
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap

class MapActivity : AppCompatActivity(), LocationListener {

    companion object

    private lateinit var b: ActivityMapBinding
    private var map: MapLibreMap? = null

    /**
     * When trip and journey are both set, showPreview and renderSteps render the trip and ignore
     * the journey.
     */
    internal var trip: Trip? = null                      // active plan, or null
    internal var journey: Journey? = null                // active public-transport journey
    /**
     * Zero or below means no start time was recorded, and showPreview then takes the current clock
     * as the departure for the arrival estimate.
     */
    internal var routeDepart = 0L                        // clock-epoch ms the estimate started from
    /**
     * hidePreview resets this, so a preview that is shown again starts with the step list
     * collapsed.
     */
    private var stepsOpen = false                        // turn-by-turn list expanded
    /**
     * renderChoices draws rows only when there are at least two entries and a journey is set.
     */
    internal var choices = listOf<Journey>()             // alternatives for current segment
    internal var nav = false                             // live steering active: plan chrome hidden
    // Back button closes the plan preview.
    private val backClosesPreview = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closePreview()
        }
    }
    /**
     * showPreview shows the "saved" caption as soon as this is non-blank.
     */
    private var keptFile = ""                            // saved route file, blank until saved

    private fun showPreview() {
        val t = trip
        val j = journey
        // While navigating, or without a trip or journey, the preview stays hidden.
        if (nav || (t == null && j == null)) { hidePreview(); return }
        b.preview.visibility = View.VISIBLE
        b.actionRow.visibility = View.GONE
        b.zoomColumn.visibility = View.GONE
        backClosesPreview.isEnabled = true
        if (t != null) {
            // For example, with routeDepart still 0 and a trip of 1800 s, the arrival clock is now
            // plus 1,800,000 ms.
            val depart = if (routeDepart > 0) routeDepart else System.currentTimeMillis()
            b.pvSummary.text = Fmt.km(t.distanceM) + " km" +
                (if (t.seconds > 0) "  ·  " + duration(t.seconds) else "")
            val via = Itineraries.via(this, t)
            // Elevation gain/loss and, with a time estimate, the arrival clock
            // on one line; "via" or a no-names note on a second line.
            b.pvDetail.text = listOf(
                String.format(Locale.US, "↑ %d m   ↓ %d m",
                    t.ascendM, t.descendM) +
                    (if (t.seconds > 0) "   ·   " + getString(R.string.preview_arrive,
                        Itineraries.clock(depart + t.seconds * 1000L)) else ""),
                when {
                    via.isNotEmpty() -> getString(R.string.preview_via,
                        via.joinToString(", "))
                    t.names.isEmpty() -> getString(R.string.preview_no_names)
                    else -> null
                }
            ).filterNotNull().joinToString("\n")
            b.pvProfile.set(t)
            // Profile only when the trip has elevation data.
            b.pvProfile.visibility = if (t.hasElevation) View.VISIBLE else View.GONE
        } else if (j != null) {
            // Only riding legs are named in the mode chain; the other legs are left out of it.
            val modes = j.legs.filter { it.ride }
            b.pvSummary.text =
                "${Journey.clock(j.dep)} → ${Journey.clock(j.arr)}  ·  ${duration(j.seconds)}"
            b.pvDetail.text =
                "${changesText(j)}" +
                    (if (modes.isEmpty()) "" else "  ·  ${modes.joinToString(" · ") { kindLabel(it.kind, it.line) }}") +
                    "\n" + getString(if (j.offline) R.string.offline_timetable
                                     else R.string.realtime)
            b.pvProfile.visibility = View.GONE
        }
        // Save caption shows whether the route was already kept; hidden for a
        // GPX trip that has nothing to keep.
        b.pvSave.text = getString(
            if (keptFile.isBlank()) R.string.route_save else R.string.route_saved_ok)
        // The save button is hidden only for a GPX trip whose keep is null; journeys and planned
        // trips always show it.
        b.pvSave.visibility =
            if (t != null && t.fromGpx && t.keep == null) View.GONE else View.VISIBLE
        // The order matters: renderSteps sets pvProfile's visibility again, overriding the value
        // set above, so the profile is hidden while the steps are expanded.
        renderChoices()
        renderSteps()
        updatePinStrip()
    }

    private fun hidePreview() {
        b.preview.visibility = View.GONE
        b.actionRow.visibility = View.VISIBLE
        backClosesPreview.isEnabled = false
        stepsOpen = false
        b.zoomColumn.visibility = View.VISIBLE
    }

    // User close (Back). A GPX trip is cleared entirely; otherwise the plan,
    // journey and choices are dropped and the preview hidden.
    private fun closePreview() {
        val t = trip
        // A GPX trip goes through clearTrip instead of the reset below, and the method returns
        // straight away.
        if (t != null && t.fromGpx) { clearTrip(); return }
        trip = null; journey = null; choices = emptyList()
        clearTripDrawing(); clearJourneyDrawing()
        hidePreview()
        b.lDist.text = getString(R.string.dist)
        updateDist(); updatePinStrip()
    }

    private fun duration(seconds: Int): String {
        // Adding 30 before the integer division rounds to the nearest minute: 89 s gives 1 min, 29
        // s gives 0, and 3630 s gives 61 min, shown as 1 h 1 min.
        val m = (seconds + 30) / 60
        return if (m < 60) getString(R.string.minutes_n, m)
               else getString(R.string.dur_h_min, m / 60, m % 60)
    }

    // Segment alternatives: each row shows departure → arrival, duration,
    // changes and mode chain. Tap to select.
    private fun renderChoices() {
        b.pvChoices.removeAllViews()
        // The old rows are cleared first, so with fewer than two alternatives, or with no journey,
        // the container stays empty.
        if (choices.size < 2 || journey == null) return
        for (ch in choices) {
            val view = TextView(this)
            val modes = ch.legs.filter { it.ride }
            view.text =
                "${Journey.clock(ch.dep)} → ${Journey.clock(ch.arr)}   " +
                "${duration(ch.seconds)}   ${changesText(ch)}" +
                (if (modes.isEmpty()) "" else "\n${modes.joinToString(" · ") { kindLabel(it.kind, it.line) }}")
            view.textSize = 15f
            // setPadding takes pixels, so these padding values do not scale with density, unlike
            // the top margin below.
            view.setPadding(14, 10, 14, 10)
            view.setLineSpacing(2f, 1f)
            // The active row is matched by reference identity, so only the exact instance held in
            // journey is highlighted.
            val active = ch === journey
            view.setBackgroundResource(if (active) R.drawable.btn_active else R.drawable.btn)
            view.setTextColor(ContextCompat.getColor(this,
                if (active) R.color.paper else R.color.ink))
            // Tapping the row that is already active does nothing; any other row calls setJourney
            // and fits the map to it.
            view.setOnClickListener { if (ch !== journey) setJourney(ch, fit = true) }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            // Converts 6 dp to pixels, for example 12 px at density 2.0.
            lp.topMargin = (6 * resources.displayMetrics.density).toInt()
            b.pvChoices.addView(view, lp)
        }
    }

    // Turn-by-turn list under the preview: a nav glyph per row, bold street
    // line + condensed meta. Tapping a row zooms the map to that step.
    private fun renderSteps() {
        val t = trip
        val j = journey
        val dp = resources.displayMetrics.density
        b.pvSteps.removeAllViews()
        val views = mutableListOf<View>()
        when {
            t != null -> {
                for (st in Itineraries.tripSteps(this, t)) {
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, (8 * dp).toInt(), 0, (8 * dp).toInt())
                    }
                    row.addView(TextView(this).apply {
                        // A step with cmd -1 is drawn with a plain dot instead of a navigation
                        // glyph.
                        text = if (st.cmd == -1) "●" else NavService.glyph(st.cmd)
                        textSize = 24f
                        setTextColor(ContextCompat.getColor(context, R.color.ink))
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams((40 * dp).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT))
                    row.addView(TextView(this).apply {
                        // Bold street line, condensed meta underneath.
                        val bold = if (st.street.isBlank()) st.title else st.street
                        // With a blank street the title becomes the bold line and the meta holds
                        // only the distance; otherwise the street is bold and the meta holds the
                        // title.
                        val meta = listOf(
                            if (st.street.isBlank()) "" else st.title,
                            if (st.metres >= 1.0) NavService.navM(st.metres) else "")
                            .filter { it.isNotBlank() }.joinToString("  ·  ")
                        text = if (meta.isBlank()) bold else "$bold\n$meta"
                        textSize = 16f
                        setTextColor(ContextCompat.getColor(context, R.color.ink))
                        setLineSpacing(2f, 1f)
                        setTypeface(typeface, Typeface.NORMAL)
                        val spannable = SpannableString(text)
                        // The text always begins with the bold string, so bold spans characters 0
                        // to bold.length.
                        spannable.setSpan(StyleSpan(Typeface.BOLD), 0, bold.length, 0)
                        text = spannable
                    }, LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    row.setOnClickListener {
                        // Zooms to the step's position at a fixed zoom of 17; nothing happens
                        // while map is null.
                        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(st.at, 17.0))
                    }
                    views.add(row)
                }
            }
            j != null -> {
                // Without a current itinerary the journey adds no rows, and the steps button is
                // hidden further down.
                val itn = currentItinerary()
                if (itn != null) {
                    // Journey legs phrased by the itinerary helper, one line each.
                    for (line in Itineraries.steps(this, itn)) {
                        views.add(TextView(this).apply {
                            text = line
                            textSize = 15f
                            typeface = Typeface.MONOSPACE
                            setTextColor(ContextCompat.getColor(context, R.color.ink))
                            setPadding(0, (3 * dp).toInt(), 0, (3 * dp).toInt())
                        })
                    }
                }
            }
        }
        b.pvStepsBtn.text = if (stepsOpen) getString(R.string.preview_steps_hide)
            else getString(R.string.preview_steps,
                t?.let { views.size } ?: j?.legs?.count { it.ride } ?: 0)
        // The button appears only when there is at least one row, whichever branch built them.
        b.pvStepsBtn.visibility = if (views.isEmpty()) View.GONE else View.VISIBLE
        // The elevation profile yields to the step list when the steps are expanded.
        b.pvProfile.visibility =
            if (t != null && t.hasElevation && !stepsOpen) View.VISIBLE else View.GONE
        if (stepsOpen && views.isNotEmpty()) {
            // Divider lines between steps.
            for ((i, v) in views.withIndex()) {
                // A 1 px divider goes in before every row except the first, so n rows get n − 1
                // dividers.
                if (i > 0) b.pvSteps.addView(View(this).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.grey))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1))
                b.pvSteps.addView(v)
            }
            // More than three steps: panel capped at 26% of the screen height,
            // beyond that it scrolls internally.
            b.pvStepsScroll.layoutParams = b.pvStepsScroll.layoutParams.apply {
                // With four or more rows the height is fixed, for example 520 px on a 2000 px
                // screen; with up to three rows the panel wraps its content.
                height = if (views.size > 3)
                    (resources.displayMetrics.heightPixels * 0.26).toInt()
                else LinearLayout.LayoutParams.WRAP_CONTENT
            }
            b.pvStepsScroll.visibility = View.VISIBLE
            // Each time the list is rebuilt it scrolls back to the first step.
            b.pvStepsScroll.scrollTo(0, 0)
        } else b.pvStepsScroll.visibility = View.GONE
    }

}
