/*
 * Hosts the map and coordinates the search, planner, tours and menu screens. Each screen is
 * launched through a registered result callback. Its reply changes the shared planning state
 * (stops, journey, trip, choices, routeFrom, routeDepart), which is then drawn and previewed. The
 * planner hands itineraries back through static fields on RouteActivity, which are read once and
 * cleared. The last location fix is passed to every launch as the user's position.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import java.io.File
import kotlinx.coroutines.Job
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style

class MapActivity : AppCompatActivity(), LocationListener {

    private lateinit var b: ActivityMapBinding
    private var map: MapLibreMap? = null
    var style: Style? = null

    lateinit var mode: Mode

    // Planning state: the stops on the map, the journey and trip shown, and the alternatives
    // to choose from.
    val stops = ArrayList<Stop>()
    var journey: Journey? = null
    var trip: Trip? = null
    var choices: List<Journey> = emptyList()
    private var routing = false

    // Whether navigation is running.
    var nav = false
    var night = false
    var closureAsk = 0

    private var follow = 0

    // Last location fix; handed to the planner, search and tours as the user's position.
    private var lastLocation: Location? = null

    // Active route's origin and departure time.
    var routeFrom: Stop? = null
    var routeDepart = 0L
    private var navVersion = 0
    private var heldBearing: Float? = null

    private var prevFix: Location? = null
    private var lastGpsAt = 0L

    private var stepsOpen = false

    // Time of the last automatic night check.
    private var lastNightCheck = 0L

    // File of the kept itinerary on screen.
    private var keptFile = ""
    private var keptShown = 0L

    private var placesShown = false
    private var placesJob: Job? = null

    private lateinit var prefs: Prefs

    // Back closes the route preview while it is enabled.
    private val backClosesPreview = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closePreview()
        }
    }

    // Location permissions: once granted, start tracking and show the location layer.
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasLocation()) {
            startLocation()
            enableLocationLayer() // now permitted
        }
    }

    // The search screen came back with a choice.
    private val searchLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != RESULT_OK) return@registerForActivityResult
        val d = res.data ?: return@registerForActivityResult
        // A true "results" flag marks a category search, whose hits are shown as a list instead of
        // becoming a stop.
        if (d.getBooleanExtra("results", false)) {
            showResults() // a category search: the results list is now up
        } else {
            // Missing extras fall back: lat and lon to 0.0, the label to Favourites.coordsName of
            // those coordinates, kind to "place" and detail to an empty string.
            addStop(Stop(LatLng(d.getDoubleExtra("lat", 0.0), d.getDoubleExtra("lon", 0.0)),
                d.getStringExtra("label") ?: Favourites.coordsName(d.getDoubleExtra("lat", 0.0), d.getDoubleExtra("lon", 0.0)), d.getStringExtra("kind") ?: "place", d.getStringExtra("detail") ?: ""))
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(d.getDoubleExtra("lat", 0.0), d.getDoubleExtra("lon", 0.0)), 15.0))
        }
    }

    // Which endpoint ("from" or "to") the next map pick sets; null when not picking.
    private var picking: String? = null

    // The planner came back: either an endpoint is to be picked on the map, or a planned
    // itinerary is handed over to be shown (and, for 23, navigated).
    private val routeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        when (res.resultCode) {
            // Code 21 enters map-pick mode. Any "pick" value other than "from", including null,
            // gets the "to" prompt.
            21 -> {
                picking = res.data?.getStringExtra("pick")
                status(getString(if (picking == "from") R.string.route_pick_from else R.string.route_pick_to))
            }
            22, 23 -> {
                // With no handover the result is ignored. Clearing it keeps a later result from
                // loading the same itinerary again.
                val j = RouteActivity.handover ?: return@registerForActivityResult
                RouteActivity.handover = null
                // The alternatives are read and then reset to empty in one step, so they are used
                // for this result only.
                choices = RouteActivity.handoverChoices.also { RouteActivity.handoverChoices = emptyList() }
                loadItinerary(j)
                // Code 23 loads the itinerary exactly like 22 and then starts navigation on it.
                if (res.resultCode == 23) startNav()
            }
        }
    }

    // The tours screen came back with a kept itinerary, a Swiss route or a tour file to show.
    private val toursLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val d = res.data ?: return@registerForActivityResult
        // The data check runs first, so a cancelled result without data returns there too.
        if (res.resultCode != RESULT_OK) return@registerForActivityResult
        // The itinerary is matched by file name, and no match is silently ignored. Choices are
        // emptied here so that loadItinerary rebuilds them from the itinerary's own journey.
        d.getStringExtra("itinerary")?.let { file ->
            Itineraries.list(this).firstOrNull { it.file == file }?.let {
                choices = emptyList()
                loadItinerary(it)
            }
        }
        // The extras are not exclusive: an itinerary, a Swiss route and a tour file present
        // together are all shown, in that order.
        if (d.hasExtra("swiss")) {
            showSwiss(d.getIntExtra("swiss", 0), d.getBooleanExtra("reverse", false))
        }
        d.getStringExtra("file")?.let { file ->
            Tours.list(this).firstOrNull { it.file == file }?.let { showTour(it, d.getBooleanExtra("reverse", false)) }
        }
    }

    // Menu rows reply with where to go; navigation stays here so any overlay reloads in one place.
    private val menuLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        when (res.resultCode) {
            // Only codes 7 to 10 do anything specific; any other code just leads to the night
            // re-check below.
            7 -> loadStyle()
            8 -> res.data?.getStringExtra("file")?.let { showTrip(File(it)) }
            9 -> openTours()
            10 -> openSearch(true)
        }
        // A style change already reloaded; anything else re-checks day/night now.
        if (res.resultCode != 7) checkNight(true)
    }

    /** Opens the planner, prefilled with the stops so far: to = the last stop when none is set.
     *  A form kept from another mode is dropped. */
    private fun openPlanner() {
        picking = null
        status(null)
        // A form left from another mode is dropped: planning in one mode and then opening the
        // planner in a different mode starts a fresh RouteForm.
        if (RouteActivity.formMode != mode) RouteActivity.form = null
        RouteActivity.formMode = mode
        val form = RouteActivity.form ?: RouteForm().also { RouteActivity.form = it }
        // Only an unset destination is filled. With no stops it stays null.
        if (form.to == null) {
            stops.lastOrNull()?.let { form.to = it }
        }
        val intent = Intent(this, RouteActivity::class.java).putExtra("mode", mode.name)
        // The position extras are added only when a fix exists; otherwise the planner gets none.
        lastLocation?.let { intent.putExtra("lat", it.latitude).putExtra("lon", it.longitude) }
        routeLauncher.launch(intent)
    }

    // Shows an itinerary: its destination as the only stop, its trip and journey, then the preview.
    private fun loadItinerary(itinerary: Itinerary) {
        // Clearing before adding leaves exactly one stop, the itinerary's destination.
        stops.clear()
        stops.add(itinerary.to)
        drawStops()
        routeFrom = itinerary.from
        routeDepart = itinerary.depart
        // Choices are kept if the caller set them. Otherwise they become the itinerary's own
        // journey, or an empty list when it has none.
        if (choices.isEmpty()) choices = listOfNotNull(itinerary.journey)
        // The trip is set before the journey, and either is skipped when absent.
        itinerary.trip?.let { setTrip(it, true) }
        itinerary.journey?.let { setJourney(it, true) }
        // Records which kept file is on screen.
        keptFile = itinerary.file
        showPreview()
    }

    // Search near the user when located, else near the map centre.
    private fun openSearch(favourites: Boolean) {
        // Without a fix, here is null and the search is centred on the camera target instead.
        val here = lastLocation?.let { LatLng(it.latitude, it.longitude) }
        val target = map?.cameraPosition?.target
        // The third argument tells the search whether the centre is a real fix. The camera target
        // is also passed on its own and is null while no map is present.
        searchLauncher.launch(SearchActivity.intent(this, mode, here ?: target, here != null, target).putExtra("favs", favourites))
    }

    private fun openTours() {
        // The tours screen is centred on the fix, else on the camera target, else null when
        // neither exists.
        val at = lastLocation?.let { LatLng(it.latitude, it.longitude) } ?: map?.cameraPosition?.target
        toursLauncher.launch(ToursActivity.intent(this, mode, at))
    }

    /**
     * EXTRA_MODE holds the same key, "mode", that is used for the planner intent's mode extra.
     */
    companion object { const val EXTRA_MODE = "mode"; private const val NAV_ZOOM = 17.0 }
}
