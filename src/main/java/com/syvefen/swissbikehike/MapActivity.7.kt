/*
 * Plans a transit journey from the current fix, or from the map centre if there is none, to one
 * stop or through a chain of stops, then shows the chosen option. planTransit does the search in a
 * coroutine and hands the first result to setJourney, which draws it and refreshes the distance
 * and preview views. The routing flag, stops, choices and journey are shared between the two.
 */
package com.syvefen.swissbikehike

import android.location.Location
import android.location.LocationListener
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class MapActivity : AppCompatActivity(), LocationListener {

    companion object

    private lateinit var b: ActivityMapBinding
    private var map: MapLibreMap? = null
    private var lastLocation: Location? = null
    /**
     * Blocks a second search while one runs; planTransit sets it before launching and clears it
     * once the coroutine has a result or a failure.
     */
    private var routing = false
    internal var routeDepart = 0L
    internal var routeFrom: Stop? = null
    internal var trip: Trip? = null
    internal val stops = ArrayList<Stop>()
    internal var journey: Journey? = null
    // All journey options from the last search
    internal var choices = emptyList<Journey>()
    private var keptFile = ""

    /**
     * Plans the journey: a single destination, or the same from the current
     * position through every added stop in order; one journey per option for a
     * single destination, one combined journey per first option for the chain.
     */
    private fun planTransit() {
        if (routing) return
        val from = lastLocation?.let { LatLng(it.latitude, it.longitude) }
            ?: run {
                Toast.makeText(this, R.string.no_fix_centre, Toast.LENGTH_SHORT).show()
                // With no fix and no camera target, the method returns before routing is set, so
                // no search starts.
                map?.cameraPosition?.target ?: return
            }
        routing = true
        routeFrom = Stop(from, getString(R.string.my_position))
        routeDepart = System.currentTimeMillis()
        status(getString(R.string.planning))
        lifecycleScope.launch {
            val found = runCatching {
                val now = System.currentTimeMillis()
                // The 4 passed here is the same as for the first stretch of a chain; later
                // stretches pass 1 and use only the first result.
                if (stops.size == 1) {
                    Planner.plan(this@MapActivity, from, stops[0].at, now, 4)
                } else {
                    withContext(Dispatchers.Main) {
                        status(getString(R.string.planning))
                    }
                    // the first stretch offers several ways; each is extended
                    // through the remaining stops, and dropped if one of them has none
                    val starts = Planner.plan(this@MapActivity, from, stops[0].at, now, 4)
                    val result = mutableListOf<Journey>()
                    for (first in starts) {
                        val legs = ArrayList(first.legs)
                        var complete = true
                        // With no stops, stops[0] throws inside runCatching, so the search ends in
                        // the failure toast.
                        for (i in 1 until stops.size) {
                            val next = Planner.plan(
                                this@MapActivity, stops[i - 1].at, stops[i].at,
                                legs.last().arr + 60_000, 1).firstOrNull()
                            if (next == null) { complete = false; break }
                            legs += next.legs
                        }
                        // The combined journey takes the offline flag of its first option only.
                        if (complete) result += Journey(legs, first.offline)
                    }
                    result
                }
            }
            // Cleared before any result is reported, so a failed search still allows a new one.
            routing = false
            status(null)
            found.onFailure {
                if (it is Planner.NoTimetable) askForTimetable()
                else Toast.makeText(this@MapActivity,
                    getString(R.string.no_journey) + ": " + it.message, Toast.LENGTH_LONG).show()
            }
            // once for the whole search
            Planner.takeNotice()?.let { Toast.makeText(this@MapActivity, it, Toast.LENGTH_LONG).show() }
            // Null after a failure, so only a successful search reaches this branch; an empty list
            // gives a toast instead.
            found.getOrNull()?.let { options ->
                if (options.isEmpty()) Toast.makeText(this@MapActivity, R.string.no_journey, Toast.LENGTH_LONG).show()
                else {
                    choices = options
                    setJourney(options[0], fit = true)
                }
            }
        }
    }

    /**
     * 0 and 1 changes have their own strings; any other count is formatted into changes_n.
     */
    private fun changesText(j: Journey) = when (j.changes) {
        0 -> getString(R.string.direct)
        1 -> getString(R.string.change_1)
        else -> getString(R.string.changes_n, j.changes)
    }

    private fun setJourney(j: Journey, fit: Boolean) {
        // A shown trip is dropped and its drawing cleared before the journey is drawn.
        if (trip != null) { trip = null; clearTripDrawing() }
        journey = j
        // A walk ending at an unnamed node takes the last stop's name
        j.legs.last().let { if (!it.ride && it.to.name.isBlank()) it.to.name = stops.lastOrNull()?.name.orEmpty() }
        drawJourney(j)
        // Compared by identity, so a journey that did not come from the last search replaces
        // choices with just itself.
        if (choices.none { it === j }) choices = listOf(j)
        keptFile = ""
        b.profile.visibility = View.GONE
        b.lDist.setText(getString(R.string.togo))
        updateDist()
        showPreview()
        if (fit) fitTo(j.points)
    }

}
