/*
 * Hosts the map and coordinates the search, planner, tours and menu screens. Each screen is
 * launched through a registered result callback. Its reply changes the shared planning state
 * (stops, journey, trip, choices, routeFrom, routeDepart), which is then drawn and previewed. The
 * planner hands itineraries back through static fields on RouteActivity, which are read once and
 * cleared. The last location fix is passed to every launch as the user's position.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapActivity : AppCompatActivity(), LocationListener {

    private lateinit var binding: ActivityMapBinding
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
    // itinerary is handed over to be shown (and, for RESULT_GO, navigated).
    private val routeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        when (res.resultCode) {
            // RESULT_PICK enters map-pick mode. Any "pick" value other than "from", including null,
            // gets the "to" prompt.
            RouteActivity.RESULT_PICK -> {
                picking = res.data?.getStringExtra(RouteActivity.EXTRA_PICK)
                status(getString(if (picking == "from") R.string.route_pick_from else R.string.route_pick_to))
            }
            RouteActivity.RESULT_SHOW, RouteActivity.RESULT_GO -> {
                // With no handover the result is ignored. Clearing it keeps a later result from
                // loading the same itinerary again.
                val j = RouteActivity.handover ?: return@registerForActivityResult
                RouteActivity.handover = null
                // The alternatives are read and then reset to empty in one step, so they are used
                // for this result only.
                choices = RouteActivity.handoverChoices.also { RouteActivity.handoverChoices = emptyList() }
                loadItinerary(j)
                // RESULT_GO loads the itinerary exactly like RESULT_SHOW and then starts navigation on it.
                if (res.resultCode == RouteActivity.RESULT_GO) startNav()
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
            MenuActivity.RESULT_RESTYLE -> loadStyle()
            MenuActivity.RESULT_TRIP -> res.data?.getStringExtra(MenuActivity.EXTRA_FILE)?.let { showTrip(File(it)) }
            MenuActivity.RESULT_TOURS -> openTours()
            MenuActivity.RESULT_FAVS -> openSearch(true)
        }
        // A style change already reloaded; anything else re-checks day/night now.
        if (res.resultCode != MenuActivity.RESULT_RESTYLE) checkNight(true)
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
        val intent = Intent(this, RouteActivity::class.java).putExtra(RouteActivity.EXTRA_MODE, mode.name)
        // The position extras are added only when a fix exists; otherwise the planner gets none.
        lastLocation?.let { intent.putExtra(RouteActivity.EXTRA_LAT, it.latitude).putExtra(RouteActivity.EXTRA_LON, it.longitude) }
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

    /*
     * Runs the map screen: it picks the travel mode from the launching intent or saved preferences,
     * wires every control to its action, and once the MapLibre map is ready restores the saved camera,
     * installs tap and long-press handlers, loads the style and handles the intent. A tap is resolved
     * against rendered layers in a fixed order: search results, then favourites, then places, then
     * closures or transit stops. Two coroutines mirror RecordService and NavService state onto the map
     * and controls. The shared fields nav, follow, picking, stops and trip decide what each gesture
     * and state update does.
     */

    /**
     * Null until the getMapAsync callback runs, so every use goes through map?. and does nothing
     * before the map is ready.
     */
    /**
     * Cycles 0, 1, 2 through the follow button; while recording, 0 means no camera tracking, 2
     * north-up tracking and 1 heading tracking.
     */
    /**
     * Which route end the next long press fills: "from" sets the start, any other value sets the
     * destination; read back from the saved instance state under "picking".
     */

    /**
     * The last entry is the one the pin label, departures button and drop button act on.
     */

    /**
     * Created disabled, so back presses keep their default behaviour until this callback is
     * enabled.
     */

    /**
     * The result callback is empty, so the outcome of the request is not handled here.
     */



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // An explicit "mode" extra wins over the stored preference.
        val modeName = intent.getStringExtra(EXTRA_MODE) ?: prefs.mode.name
        mode = Mode.of(modeName)
        picking = savedInstanceState?.getString("picking")

        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.pad(binding.root)
        // The MapView needs the same saved state to restore its own lifecycle.
        binding.map.onCreate(savedInstanceState)

        binding.modeBadgeText.text = getString(when (mode) {
            Mode.BIKE -> R.string.bike
            Mode.WALK -> R.string.walk
            Mode.TRANSIT -> R.string.transit_short
        })
        binding.modeBadge.setBackgroundResource(when (mode) {
            Mode.BIKE -> R.drawable.badge_bike
            Mode.WALK -> R.drawable.badge_walk
            Mode.TRANSIT -> R.drawable.badge_transit
        })
        // Walk mode gets ink-coloured badge text, the other modes paper-coloured.
        binding.modeBadgeText.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.WALK) R.color.ink else R.color.paper))
        binding.modeBadge.setOnClickListener { finish() }

        binding.btnFind.setOnClickListener { openSearch(favourites = false) }
        binding.btnPlaces.setOnClickListener { togglePlaces() }
        binding.btnMenu.setOnClickListener {
            // Stores the visible bounds before the menu opens, only if the map is ready.
            map?.let { prefs.lastBounds = it.projection.visibleRegion.latLngBounds }
            menuLauncher.launch(Intent(this, MenuActivity::class.java))
        }
        binding.btnZoomIn.setOnClickListener { zoomBy(1.0) }
        binding.btnZoomOut.setOnClickListener { zoomBy(-1.0) }
        // Wraps around, e.g. from 2 the next value is (2 + 1) % 3 = 0.
        binding.btnFollow.setOnClickListener { setFollow((follow + 1) % 3) }
        binding.btnPlan.setOnClickListener { openPlanner() }
        binding.btnTours.setOnClickListener { openTours() }
        if (mode == Mode.TRANSIT) binding.btnTours.visibility = View.GONE
        binding.btnGo.setOnClickListener { stopNav() }

        binding.btnRoute.setOnClickListener { go() }
        binding.pvClose.setOnClickListener { closePreview() }
        binding.pvStart.setOnClickListener { startNav() }
        binding.pvStepsBtn.setOnClickListener { stepsOpen = !stepsOpen; renderSteps() }
        binding.pvShare.setOnClickListener { currentItinerary()?.let { shareItinerary(it) } }
        binding.pvSave.setOnClickListener { keepItinerary() }
        // Passing this activity ties the callback to its lifecycle.
        onBackPressedDispatcher.addCallback(this, backClosesPreview)
        binding.btnRec.setOnClickListener { toggleRecording() }
        binding.btnSave.setOnClickListener { toggleFavourite() }
        binding.pinLabel.setOnClickListener {
            val s = stops.lastOrNull() ?: return@setOnClickListener
            // If showPlaceAt does not handle the stop, its name and position are shared instead.
            if (!showPlaceAt(s.at, s.name, pin = false)) share(s.name, s.at)
        }
        binding.btnResultsClose.setOnClickListener { clearResults() }
        binding.btnDrop.setOnClickListener {
            // A trip loaded from GPX is cleared as a whole; otherwise only the last stop is
            // removed.
            if (trip?.fromGpx == true) clearTrip() else dropLastStop()
        }
        binding.btnDepartures.setOnClickListener { stops.lastOrNull()?.let { showDepartures(it) } }

        binding.map.getMapAsync { m ->
            map = m
            m.uiSettings.apply {
                isRotateGesturesEnabled = true
                isTiltGesturesEnabled = false
                isAttributionEnabled = false
                isLogoEnabled = false
                isCompassEnabled = true
                setCompassFadeFacingNorth(true)
            }
            // The stored camera is unpacked into target, zoom and bearing.
            val (pos, zoom, bearing) = prefs.camera
            m.cameraPosition = CameraPosition.Builder()
                .target(pos).zoom(zoom).bearing(bearing).build()

            m.addOnMapLongClickListener { at ->
                if (nav) return@addOnMapLongClickListener true
                picking?.let { which ->
                    picking = null
                    status(null)
                    // Reuses the planner form held in RouteActivity, creating and storing one if
                    // absent.
                    val f = RouteActivity.form ?: RouteForm().also { RouteActivity.form = it }
                    val s = Stop(at, Favourites.coordsName(at.latitude, at.longitude))
                    // Changing either end discards the previous result.
                    if (which == "from") f.from = s else f.to = s
                    f.result = null
                    openPlanner()
                    return@addOnMapLongClickListener true
                }
                addStop(Stop(at, Favourites.coordsName(at.latitude, at.longitude)))
                true
            }
            m.addOnMapClickListener { at ->
                // Hit box of 28dp around the tapped point.
                val pt = m.projection.toScreenLocation(at)
                // At density 3 this gives 84 px, so the hit box is a 168 px square centred on the
                // tap.
                val t = resources.displayMetrics.density * 28f
                val hit = RectF(pt.x - t, pt.y - t, pt.x + t, pt.y + t)
                // Search results are checked first and win over every other layer.
                m.queryRenderedFeatures(hit, "results").firstOrNull()?.let { f ->
                    val p = f.geometry() as? Point ?: return@let
                    if (showPlaceAt(LatLng(p.latitude(), p.longitude()),
                            f.getStringProperty("n") ?: "", pin = !nav)) return@addOnMapClickListener true
                }
                // Tapping a favourite adds it as a stop, but only outside navigation.
                if (!nav) {
                    val favHit = m.queryRenderedFeatures(hit, "favs").firstOrNull()
                    val fp = favHit?.geometry() as? Point
                    if (fp != null) {
                        Favourites.find(this@MapActivity, fp.latitude(), fp.longitude())?.let {
                            addStop(Stop(LatLng(it.lat, it.lon), it.name, it.kind, it.detail))
                            return@addOnMapClickListener true
                        }
                    }
                }
                if (prefs.placesOnMap) {
                    val poi = m.queryRenderedFeatures(hit, "places").firstOrNull()
                    val gp = poi?.geometry() as? Point
                    if (gp != null) {
                        if (showPlaceAt(LatLng(gp.latitude(), gp.longitude()),
                                poi.getStringProperty("n") ?: "", pin = !nav)) return@addOnMapClickListener true
                        // When showPlaceAt declines the place, outside navigation it becomes a
                        // "poi" stop carrying the "d" property as detail.
                        if (!nav) {
                            addStop(Stop(LatLng(gp.latitude(), gp.longitude()),
                                poi.getStringProperty("n") ?: "", "poi", poi.getStringProperty("d") ?: ""))
                            return@addOnMapClickListener true
                        }
                    }
                }
                // Outside transit mode the tap ends by showing closures and returns false, so it
                // is not consumed.
                if (mode != Mode.TRANSIT) {
                    showClosuresAt(at)
                    return@addOnMapClickListener false
                }
                val stop = m.queryRenderedFeatures(hit, "pt-stops").firstOrNull()
                val point = stop?.geometry() as? Point ?: return@addOnMapClickListener false
                // A stop without a station_id gets an empty id.
                val id = stop.getProperty("station_id")?.asString ?: ""
                val name = stop.getStringProperty("name") ?: ""
                showDepartures(Stop(LatLng(point.latitude(), point.longitude()),
                    name, "stop", id))
                true
            }

            // Places are refreshed each time the camera stops moving.
            m.addOnCameraIdleListener { refreshPlaces() }

            // Night must be decided before loadStyle so the style can use it.
            night = wantNight()
            loadStyle()

            // The intent is handled only after the map exists, since it may act on the map.
            handleIntent(intent)
        }

        val perms = arrayListOf(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) perms.add(android.Manifest.permission.POST_NOTIFICATIONS)
        // Location and, on API 33 and above, notification permission are requested only when
        // location access is missing.
        if (!hasLocation()) askPermissions.launch(perms.toTypedArray())

        // Recorder and guidance states go to onRecState and onNavState.
        lifecycleScope.launch { RecordService.state.collect(RecStateCollector(this@MapActivity)) }

        lifecycleScope.launch { NavService.state.collect(NavStateCollector(this@MapActivity)) }
    }


    /*
     * Turns incoming intents into map actions, keeps the day or night map style in step with
     * preferences, and runs the places overlay and the per-mode layer visibility. Geo links and shared
     * text with coordinates become named stops and move the camera there; shared or viewed files go to
     * openFile. Loading a style is asynchronous: once the new style is applied, layer visibility and
     * the places source are set up again on it. refreshPlaces needs both map and style to be set. It
     * keeps at most one loading job, so only the latest viewport's places reach the layer.
     */

    /**
     * Milliseconds of the last night evaluation; starting at 0 lets the first unforced check run.
     */
    /**
     * Whether the loaded style is the night one; a reload happens only when wantNight disagrees
     * with it.
     */
    /**
     * Whether the place layers are currently visible, so their visibility is set only when it
     * changes.
     */
    /**
     * The running places load, cancelled whenever a newer one starts or the layer turns off.
     */

    /** Called when a new intent reaches the already running activity. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent see it; it is handled here only once a
        // map exists.
        setIntent(intent)
        if (map != null) handleIntent(intent)
    }

    /**
     * Null when EXTRA_STREAM is absent or is a Parcelable other than a Uri.
     */
    private fun sharedFile(i: Intent): Uri? =
        i.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri

    /** Accepts geo: links, shared texts with coordinates, and shared or opened files. */
    @Suppress("DEPRECATION")
    private fun handleIntent(i: Intent?) {
        // The "handled" extra marks the intent as processed, so handing the same intent in again
        // does nothing.
        if (i == null || i.getBooleanExtra("handled", false)) return
        i.putExtra("handled", true)
        val data = i.data

        when {
            // A geo: link, optionally carrying a name in parentheses.
            i.action == Intent.ACTION_VIEW && data?.scheme == "geo" -> {
                // Example: a decoded "geo:0,0?q=47.1,8.3(Hut)" gives the name "Hut" and the query
                // "47.1,8.3(Hut)"; with no "q=" the text after "geo:" is used instead.
                val raw = Uri.decode(data.toString())
                val named = Regex("\\((.*?)\\)").find(raw)?.groupValues?.get(1)
                val query = raw.substringAfter("q=", "").ifBlank { raw.removePrefix("geo:") }
                val c = Favourites.parseCoords(query) ?: return
                // A result of exactly 0,0 is ignored rather than placed as a stop.
                if (c.latitude == 0.0 && c.longitude == 0.0) return
                addStop(Stop(c, named ?: Favourites.coordsName(c.latitude, c.longitude), "place"))
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(c, 15.0))
            }

            // A shared file.
            i.action == Intent.ACTION_SEND && sharedFile(i) != null ->
                openFile(sharedFile(i)!!)

            i.action == Intent.ACTION_SEND -> {
                val text = i.getStringExtra(Intent.EXTRA_TEXT) ?: return
                val found = Favourites.coordsIn(text)
                if (found == null) {
                    Toast.makeText(this, R.string.no_coords_in_text, Toast.LENGTH_LONG).show()
                    return
                }
                val (c, _) = found
                // The name is the first non-blank line that holds no coordinates, trimmed; "Lake
                // hut\n47.1, 8.3" gives "Lake hut". Without such a line, a name is built from the
                // coordinates.
                val namedFirst = text.lines().firstOrNull { line ->
                    line.isNotBlank() && Favourites.coordsIn(line) == null
                }?.trim()
                addStop(Stop(c, namedFirst ?: Favourites.coordsName(c.latitude, c.longitude), "place"))
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(c, 15.0))
            }

            // Any other VIEW intent with data is treated as a file to open.
            i.action == Intent.ACTION_VIEW && data != null -> openFile(data)
        }
    }

    /** Whether the night style should be shown now. */
    private fun wantNight() = when (prefs.night) {
        Night.ON -> true
        Night.AUTO -> Night.isNight(
            lastLocation?.latitude ?: 46.8,
            lastLocation?.longitude ?: 8.2,
        )
        else -> false
    }

    private fun checkNight(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Runs at most once every 60 seconds unless forced; the style reloads only when the wanted
        // mode flips.
        if (!force && now - lastNightCheck < 60_000) return // at most once a minute
        lastNightCheck = now
        val want = wantNight()
        if (want != night) {
            night = want
            loadStyle()
        }
    }

    private fun loadStyle() {
        val m = map ?: return
        lifecycleScope.launch {
            // The style JSON is built off the main thread; the map captured as m at call time
            // receives it, and the overlays are applied again on the new style.
            applyStyle(m)
        }
    }

    /** Switches the places layer on or off, offering to download the places pack first. */
    private fun togglePlaces() {
        // Pack not installed yet: show the download progress or offer to fetch it.
        if (!prefs.placesOnMap && !PlacesPack.isReady(this)) {
            val percent = Offline.percent(this, Offline.Part.PLACES)
            // A non-negative percent is taken to mean the places download is already running, so
            // only its progress is shown.
            if (percent >= 0) {
                Toast.makeText(this, getString(R.string.off_s_downloading, percent),
                    Toast.LENGTH_SHORT).show()
                return
            }
            AlertDialog.Builder(this)
                .setTitle(R.string.menu_places)
                .setMessage(R.string.places_offer_msg)
                .setPositiveButton(R.string.download) { _, _ ->
                    Offline.start(this, listOf(Offline.Part.PLACES))
                    // The preference is switched on before the pack exists. Until the pack can be
                    // opened, refreshPlaces only makes the layers visible and loads nothing.
                    prefs.placesOnMap = true
                    updatePlacesButton()
                    Toast.makeText(this, Offline.startedText(this), Toast.LENGTH_LONG).show()
                    watchPlacesPack()
                }
                .setNegativeButton(R.string.later, null)
                .show()
            return
        }
        prefs.placesOnMap = !prefs.placesOnMap
        refreshPlaces()
        // Places appear only from zoom 13, and a missing camera counts as zoom 0, so the user is
        // told to zoom in.
        if (prefs.placesOnMap && (map?.cameraPosition?.zoom ?: 0.0) < 13) {
            Toast.makeText(this, R.string.places_zoom_in, Toast.LENGTH_SHORT).show()
        }
    }

    /** Refreshes the places layer once the pack download finishes, checking for up to four minutes. */
    private fun watchPlacesPack() {
        lifecycleScope.launch {
            // Checks every 2 seconds, 120 times, for four minutes in all. It stops early when the
            // pack is ready or a failure text appears, and ends without a message after the last
            // try.
            repeat(120) {
                delay(2000)
                if (PlacesPack.isReady(this@MapActivity)) {
                    refreshPlaces()
                    return@launch
                }
                val failure = Offline.failure(this@MapActivity, Offline.Part.PLACES)
                if (failure.isNotBlank()) {
                    Toast.makeText(this@MapActivity, failure, Toast.LENGTH_LONG).show()
                    return@launch
                }
            }
        }
    }

    private fun updatePlacesButton() {
        val on = prefs.placesOnMap
        binding.btnPlaces.setBackgroundResource(if (on) R.drawable.btn_active else R.drawable.btn)
        binding.btnPlaces.setTextColor(
            AppCompatResources.getColorStateList(this,
                if (on) R.drawable.btn_active_text else R.drawable.btn_text)
        )
        binding.btnPlaces.contentDescription =
            getString(if (on) R.string.menu_places_map_on else R.string.menu_places_map_off)
    }

    /** Shows or hides the places layer and loads the places in view off the main thread. */
    internal fun refreshPlaces() {
        updatePlacesButton()
        val m = map ?: return
        val s = style ?: return
        // At zoom 12.9 with the preference on, on is false and the layer stays hidden.
        val on = prefs.placesOnMap && m.cameraPosition.zoom >= 13
        if (on != placesShown) {
            placesShown = on
            setVisible(MapStyle.placeLayers, on)
        }
        if (!on) {
            // A non-null job means places may have been loaded, so the source is emptied as well
            // as the job cancelled.
            if (placesJob != null) {
                placesJob?.cancel(); placesJob = null
                s.getSourceAs<GeoJsonSource>(MapStyle.SRC_PLACES)
                    ?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
            }
            return
        }
        val db = PlacesPack.open(this) ?: return
        // The visible bounds are read on the main thread before the work moves to the Default
        // dispatcher.
        val bbox = m.projection.visibleRegion.latLngBounds
        placesJob?.cancel()
        placesJob = lifecycleScope.launch {
            val features = withContext(Dispatchers.Default) {
                placeFeatures(db, bbox)
            }
            // Reads the style when the job finishes, so features go to whichever style is current
            // then, and are dropped if it is null.
            this@MapActivity.style
                ?.getSourceAs<GeoJsonSource>(MapStyle.SRC_PLACES)
                ?.setGeoJson(FeatureCollection.fromFeatures(features))
        }
    }

    private fun setVisible(ids: List<String>, on: Boolean) {
        val s = style ?: return
        val value = PropertyFactory.visibility(if (on) "visible" else "none")
        // Layer ids that the style does not contain are skipped.
        for (id in ids) s.getLayer(id)?.setProperties(value)
    }

    internal fun applyVisibility() {
        // Each route layer group is shown only in its own mode; stop layers are the only group
        // visible in two modes.
        setVisible(MapStyle.walkLayers, mode == Mode.WALK)
        setVisible(MapStyle.bikeLayers, mode == Mode.BIKE)
        setVisible(MapStyle.transitLayers, mode == Mode.TRANSIT)
        // Stops are shown in transit and walking mode.
        setVisible(MapStyle.stopLayers, mode == Mode.TRANSIT || mode == Mode.WALK)
    }

    private fun hasLocation() = Fixes.any(this)


    /*
     * Shows a map whose location puck, camera following, search-result pins and place cards are driven
     * by fixes this activity receives itself as the platform location listener. startLocation
     * registers for updates and seeds the first fix. onLocationChanged drops shadowed network fixes,
     * derives a speed and a held bearing, stores lastLocation and pushes it into the map's location
     * component once enableLocationLayer has activated it. setFollow, zoomBy and showResults share the
     * follow, nav, mode and lastLocation state, and follow modes only work after activation and a
     * first fix.
     */
    /**
     * Read by onLocationChanged and setFollow, so it must be assigned before the first fix
     * arrives, or the lateinit access throws.
     */

    /**
     * Reset to 0 when the user pans (tracking dismissed) and when showResults fits the view, and
     * read by zoomBy to pick its zoom path.
     */
    /**
     * Selects the arrow puck, the GPS render mode, the zoom floor of 17 and the panel padding, and
     * stops altitude updates.
     */
    /**
     * Wall-clock time of the last GPS fix, passed to Fixes.shadowed to decide whether a network
     * fix is still wanted.
     */

    /** Attach to location updates once we have permission. */
    private fun startLocation() {
        if (!hasLocation()) return
        val mgr = getSystemService(LOCATION_SERVICE) as LocationManager
        // The seed fix goes through onLocationChanged so it gets the same filtering, and only when
        // nothing has arrived yet.
        if (lastLocation == null) Fixes.lastKnown(this, mgr)?.let(::onLocationChanged)
        Fixes.listen(this, mgr, 1_000, this)
        // The wait message clears on the first accepted fix (onLocationChanged).
        if (lastLocation == null && picking == null) status(getString(R.string.fix_wait))
    }

    /** Add the location component once we have permission + a style. */
    internal fun enableLocationLayer() {
        val mlMap = map ?: return
        val loadedStyle = style ?: return
        // Returns silently until map, fully loaded style and permission all exist, so callers can
        // invoke it repeatedly and only the call after the last condition holds does the work.
        if (!hasLocation() || !loadedStyle.isFullyLoaded) return
        val lc = mlMap.locationComponent
        // Listeners are added only on first activation, so repeated calls never stack duplicate
        // listeners.
        if (!lc.isLocationComponentActivated) {
            lc.activateLocationComponent(
                LocationComponentActivationOptions.builder(this, loadedStyle)
                    // We supply the location ourselves.
                    .useDefaultLocationEngine(false)
                    .locationComponentOptions(puckOptions(nav))
                    .build(),
            )
            // Panning gives up following.
            lc.addOnCameraTrackingChangedListener(object : OnCameraTrackingChangedListener {
                override fun onCameraTrackingDismissed() {
                    follow = 0
                    updateFollowButton()
                }
                override fun onCameraTrackingChanged(cur: Int) {}
            })
            // Tapping the puck turns following on (or re-applies the current mode).
            lc.addOnLocationClickListener {
                // With following off, a tap picks heading-up (2) while navigating and plain follow
                // (1) otherwise; with it on, the current mode is re-applied.
                setFollow(if (follow != 0) follow else if (nav) 2 else 1)
            }
        }
        lc.setLocationComponentEnabled(true)
        applyPuck()
        // The component has no location engine of its own, so the cached fix is pushed to place
        // the puck immediately.
        lastLocation?.let { lc.forceLocationUpdate(it) }
    }

    /** Normal: the default puck. Navigating: an arrow without accuracy circle. */
    private fun puckOptions(arrow: Boolean): LocationComponentOptions =
        LocationComponentOptions.builder(this).apply {
            // Without the arrow, the builder's defaults give the normal puck.
            if (arrow) {
                gpsDrawable(R.drawable.nav_arrow)
                backgroundDrawable(R.drawable.nav_none)
                backgroundDrawableStale(R.drawable.nav_none)
                accuracyAlpha(0f)
            }
        }.build()

    private fun applyPuck() {
        val lc = map?.locationComponent ?: return
        // Only once the component is activated.
        if (!lc.isLocationComponentActivated) return
        // Called whenever nav changes, so the puck style is rebuilt to match it.
        lc.applyStyle(puckOptions(nav))
        // Navigating, the puck follows the GPS bearing; otherwise the compass heading.
        lc.renderMode = if (nav) RenderMode.GPS else RenderMode.COMPASS
    }

    override fun onLocationChanged(loc: Location) {
        // Shadowed: use real GPS, network only until it has answered.
        if (Fixes.shadowed(loc, lastGpsAt)) return
        if (Fixes.isGps(loc)) lastGpsAt = System.currentTimeMillis()

        // Keep our own held bearing, trusted only while genuinely moving.
        val riding = mode == Mode.BIKE
        val mps = when {
            loc.hasSpeed() -> loc.speed
            // Without a reported speed, measure it from the previous fix.
            prevFix != null -> {
                // Example: prevFix 10 m away and 2 s older gives dt 2 and 5 m/s; a gap outside
                // 0.5–30 s counts as standing still.
                val dt = (loc.time - prevFix!!.time) / 1000f
                if (dt in 0.5f..30f) prevFix!!.distanceTo(loc) / dt else 0f
            }
            else -> 0f
        }
        // Thresholds are 1.8 m/s riding and 0.8 m/s otherwise, with accuracy unknown or within 30
        // m; a bike at 1.5 m/s keeps its previous heldBearing.
        val moving = mps >= (if (riding) 1.8f else 0.8f) &&
            (!loc.hasAccuracy() || loc.accuracy <= 30f)
        if (moving && loc.hasBearing()) {
            heldBearing = loc.bearing
        } else if (moving && Fixes.precise(loc)) {
            prevFix?.let { pf ->
                // Compute our own bearing from fixes ≥5 m apart.
                if (pf.distanceTo(loc) >= 5f) {
                    val b = pf.bearingTo(loc)
                    // bearingTo gives −180..180 degrees; negatives are moved to 0..360, so −90
                    // becomes 270.
                    heldBearing = if (b < 0f) b + 360f else b
                }
            }
        }
        // prevFix advances on precise fixes at least 5 m apart.
        if (Fixes.precise(loc)) {
            // The first precise fix seeds prevFix; later ones replace it only after moving at
            // least 5 m.
            prevFix?.let { if (it.distanceTo(loc) >= 5f) prevFix = loc }
                ?: run { prevFix = loc }
        }
        // The fix handed on carries the held bearing, or none, so the puck never turns to a raw
        // bearing from a stationary fix.
        heldBearing?.let { loc.bearing = it } ?: loc.removeBearing()

        if (lastLocation == null) {
            // First fix — drop the wait message if that's what's up.
            if (binding.status.text == getString(R.string.fix_wait)) status(null)
        }
        lastLocation = loc
        map?.locationComponent?.let {
            if (it.isLocationComponentActivated) it.forceLocationUpdate(loc)
        }
        // Only the reported speed is displayed, not the one measured from fixes; 1.2 m/s shows
        // "4", anything under 1 km/h shows "0".
        val kmh = if (loc.hasSpeed()) loc.speed * 3.6 else 0.0
        binding.vSpeed.text = if (kmh < 1) "0" else "%.0f".format(Locale.US, kmh)
        // MSL altitude when the device can give it, else the fix's altitude;
        // "--" while the fix has no altitude at all.
        val altM = when {
            // hasMslAltitude exists only from API 34, hence the version check before it.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && loc.hasMslAltitude() -> loc.mslAltitudeMeters
            loc.hasAltitude() -> loc.altitude
            else -> Double.NaN
        }
        if (!nav) binding.vAlt.text = if (altM.isNaN()) "--" else "%.0f".format(Locale.US, altM)
        updateDist()
        checkNight()
    }

    override fun onProviderEnabled(provider: String) {
        // A provider came on — re-attach the listener.
        val mgr = getSystemService(LOCATION_SERVICE) as LocationManager
        // Updates are removed and re-registered through startLocation, which also re-checks
        // permission.
        mgr.removeUpdates(this)
        startLocation()
    }

    /** 0 = off (static map), 1 = follow, 2 = compass (heading up). */
    private fun setFollow(f: Int) {
        val mlMap = map ?: return
        val lc = mlMap.locationComponent
        if (!lc.isLocationComponentActivated) {
            Toast.makeText(this, R.string.no_fix, Toast.LENGTH_SHORT).show()
            return
        }
        // Centre immediately, then let the camera mode take over from there.
        val loc = lastLocation ?: run {
            Toast.makeText(this, R.string.no_fix, Toast.LENGTH_SHORT).show()
            return
        }
        follow = f
        lc.forceLocationUpdate(loc)
        // Navigating, following zooms in to at least 17; otherwise the zoom stays.
        val keep = mlMap.cameraPosition.zoom
        // Example: navigating at zoom 14 moves to 17, at 18 stays 18.
        val z = if (nav) maxOf(keep, NAV_ZOOM) else keep
        // Navigating in compass mode, the map centres in the part above the
        // bottom panel; otherwise no padding.
        mlMap.moveCamera(
            CameraUpdateFactory.paddingTo(if (nav && f == 2) navPadding() else doubleArrayOf(0.0, 0.0, 0.0, 0.0)),
        )
        // Mode 1 passes bearing 0 and tilt 0 for a north-up flat view; mode 2 passes no bearing so
        // the camera turns with GPS bearing riding and with the compass otherwise.
        when (f) {
            0 -> lc.setCameraMode(CameraMode.NONE)
            1 -> lc.setCameraMode(CameraMode.TRACKING, 600, z, 0.0, 0.0, null)
            else -> lc.setCameraMode(
                if (mode == Mode.BIKE) CameraMode.TRACKING_GPS else CameraMode.TRACKING_COMPASS,
                600, z, null, 0.0, null,
            )
        }
        updateFollowButton()
    }

    /** Top padding for navigating follow, from the map height and the
     *  strips' bottom edge. */
    private fun navPadding(): DoubleArray {
        val h = binding.map.height.toDouble()
        // The panel edge is clamped to half the map height.
        val panel = binding.strips.bottom.toDouble().coerceIn(0.0, h * 0.5)
        // Example: height 1000 and panel 200 give 2·(200+600)−1000 = 600, centring the view at
        // 800, three quarters down the area below the panel; negative results become 0.
        return doubleArrayOf(0.0, (2 * (panel + (h - panel) * 0.75) - h).coerceAtLeast(0.0), 0.0, 0.0)
    }

    /**
     * Zoom one step: through the location component while tracking,
     * otherwise an animated zoom of the map.
     */
    private fun zoomBy(delta: Double) {
        val mlMap = map ?: return
        val lc = mlMap.locationComponent
        if (follow > 0 && lc.isLocationComponentActivated) {
            lc.zoomWhileTracking(mlMap.cameraPosition.zoom + delta, 300)
        } else {
            // Only the sign of delta matters here; zoomIn and zoomOut each move one step.
            mlMap.animateCamera(if (delta > 0) CameraUpdateFactory.zoomIn() else CameraUpdateFactory.zoomOut())
        }
    }

    private fun updateFollowButton() {
        // ◎ none, ◉ follow, ➤ heading up.
        binding.btnFollow.text = when (follow) { 1 -> "◉"; 2 -> "➤"; else -> "◎" }
        // Accent tint when any tracking mode is on.
        binding.btnFollow.setBackgroundResource(
            if (follow > 0) R.drawable.btn_active else R.drawable.btn,
        )
        binding.btnFollow.setTextColor(
            AppCompatResources.getColorStateList(
                this,
                if (follow > 0) R.drawable.btn_active_text else R.drawable.btn_text,
            ),
        )
    }

    // --- Search / geocode results layer ---
    /** Paint the results as numbered pins and, with [fit], fit the view to
     *  them (plus your own position when a result is within 5 km). */
    internal fun showResults(fit: Boolean = true) {
        // Nothing is drawn when there are no results.
        val result = SearchActivity.results ?: return
        val feats = result.mapIndexed { i, r ->
            Feature.fromGeometry(Point.fromLngLat(r.at.longitude, r.at.latitude)).apply {
                // Pins carry a 1-based number in "k" and the label in "n".
                addStringProperty("k", (i + 1).toString())
                addStringProperty("n", r.label)
            }
        }
        // Skipped silently when the style or the "results" source is missing.
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_RESULTS)?.setGeoJson(FeatureCollection.fromFeatures(feats))
        binding.resultsLabel.text = getString(R.string.results_strip, result.size, SearchActivity.resultsTitle)
        binding.resultsStrip.visibility = View.VISIBLE
        if (!fit) return
        // Tracking is turned off first so the fitted camera is not pulled back to the puck.
        if (follow > 0) {
            follow = 0
            map?.locationComponent?.setCameraMode(CameraMode.NONE)
            updateFollowButton()
        }
        // Your own position joins the fit only if some result is within 5 km of it; a single
        // result 8 km away fits alone.
        val pts = result.map { it.at } +
            listOfNotNull(lastLocation?.let { LatLng(it.latitude, it.longitude) }
                ?.takeIf { u -> result.any { it.at.distanceTo(u) < 5_000.0 } })
        // One point cannot define bounds, so it is shown at zoom 16 instead.
        if (pts.size == 1) map?.animateCamera(CameraUpdateFactory.newLatLngZoom(pts[0], 16.0)) else fitTo(pts)
    }

    private fun clearResults() {
        // Also clears the shared results so showResults draws nothing afterwards.
        SearchActivity.results = null
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_RESULTS)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        binding.resultsStrip.visibility = View.GONE
    }

    /**
     * Show the place card for the pack POI near [at] whose label is [name]
     * (the first nearby POI when [name] is blank). Returns false when the
     * pack or a matching POI is missing.
     */
    private fun showPlaceAt(at: LatLng, name: String, pin: Boolean): Boolean {
        val ctx = this
        val places = PlacesPack.open(ctx) ?: return false
        val hit = places.nearby(at.latitude, at.longitude, 8.0, null, 10, 8.0).firstOrNull {
            // A blank name accepts the first nearby hit; otherwise the label must match exactly.
            name.isBlank() || it.place.label(ctx) == name
        } ?: return false
        val place = hit.place ?: return false
        val from = lastLocation?.let { LatLng(it.latitude, it.longitude) }
        // The card line is the category followed by the place's descriptions, joined with " · ".
        val line = (listOf(Places.categoryText(ctx, place)) + Places.describe(ctx, place)).joinToString(" · ")
        // The pin action exists only when pin is true; the favourite button keeps the place, and
        // a favourite change redraws the pin strip and favourites.
        PlaceCard.show(
            this, PlaceInfo.of(ctx, place), from,
            primary = if (pin) R.string.place_pin to { addStop(Stop(place.at, place.label(ctx), "poi", line)) } else null,
            favourite = { placeToFav(place, this, line) },
            onFavourite = {
                updatePinStrip()
                drawFavourites()
            },
        )
        return true
    }


    /*
     * Keeps an ordered list of pinned stops, draws them and the saved favourites into GeoJSON sources
     * of the loaded map style, and shows a strip for the last stop with route, departures, save and
     * drop buttons. Any change to the stops discards a computed trip or transit journey. Each such
     * change clears its drawing and resets the distance label before the stops are redrawn. Departures
     * and closures are loaded in lifecycleScope coroutines. A counter makes sure only the newest
     * closure request updates the map.
     */


    /**
     * Must be assigned before any method here runs, because every one of them reads views through
     * it.
     */
    /**
     * Both stay null until the map and its style are ready; drawing calls go through safe calls
     * and do nothing in the meantime.
     */
    /**
     * The order is the route order: the last entry drives the pin strip, and index plus one
     * becomes the map label.
     */
    /**
     * While true, the pin strip is hidden and departures offer no set-destination button.
     */


    /**
     * A GPX-loaded trip is cleared completely first; any other trip or journey is dropped because
     * it no longer matches the new stop list.
     */
    private fun addStop(s: Stop) {
        if (trip?.fromGpx == true) clearTrip()
        stops.add(s)
        // The label is reset before updateDist runs, so the distance is written onto the plain
        // label.
        if (trip != null) { trip = null; clearTripDrawing(); binding.lDist.text = getString(R.string.dist); updateDist() }
        if (journey != null) { journey = null; clearJourneyDrawing(); binding.lDist.text = getString(R.string.dist); updateDist() }
        drawStops(); updatePinStrip()
        if (mode == Mode.TRANSIT && stops.size == 2) showTransitMultiHint()
    }

    /**
     * Does nothing when the list is empty; otherwise it mirrors addStop by dropping a stale trip
     * or journey.
     */
    private fun dropLastStop() {
        if (stops.isEmpty()) return
        stops.removeAt(stops.size - 1)
        if (trip != null) { trip = null; clearTripDrawing(); binding.lDist.text = getString(R.string.dist); updateDist() }
        if (journey != null) { journey = null; clearJourneyDrawing(); binding.lDist.text = getString(R.string.dist); updateDist() }
        drawStops(); updatePinStrip()
    }

    /**
     * Each favourite becomes a point carrying its name in property "n" on the "favs" source.
     */
    internal fun drawFavourites() {
        val fs = Favourites.list(this).map {
            Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)).apply { addStringProperty("n", it.name) }
        }
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_FAVS)?.setGeoJson(FeatureCollection.fromFeatures(fs))
    }

    /**
     * Numbers appear only when there are several stops: three stops get "1", "2" and "3", while a
     * lone stop gets an empty label.
     */
    internal fun drawStops() {
        val fs = stops.mapIndexed { i, s ->
            Feature.fromGeometry(Point.fromLngLat(s.at.longitude, s.at.latitude))
                .apply { addStringProperty("n", if (stops.size > 1) (i + 1).toString() else "") }
        }
        (style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_PIN))?.setGeoJson(FeatureCollection.fromFeatures(fs))
    }

    private fun updatePinStrip() {
        val s = stops.lastOrNull()
        // The strip is hidden when there are no stops or while navigating.
        if (s == null || nav) { binding.pinStrip.visibility = View.GONE; return }
        binding.pinStrip.visibility = View.VISIBLE
        val fav = Favourites.find(this, s.at.latitude, s.at.longitude)
        // With 3 stops, the prefix is the stop_n text for 3 followed by two spaces; a single stop
        // gets no prefix.
        val prefix = if (stops.size > 1) "${getString(R.string.stop_n, stops.size)}  " else ""
        // A favourite's name overrides the stop name, and the detail is shown only for non-transit
        // kinds. Blank parts are dropped and the rest are joined on new lines.
        binding.pinLabel.text = prefix + listOfNotNull(fav?.name ?: s.name, s.detail.takeIf { s.kind != "stop" }).filter { it.isNotBlank() }.joinToString("\n")
        binding.btnSave.text = if (fav != null) "★ ${getString(R.string.fav_one)}" else "☆ ${getString(R.string.fav_one)}"
        binding.btnSave.isActivated = fav != null
        binding.btnDrop.visibility = View.VISIBLE
        // Routing and departures are offered only before a trip or journey exists, and departures
        // only for kind "stop".
        binding.btnRoute.visibility = if (trip == null && journey == null) View.VISIBLE else View.GONE
        binding.btnDepartures.visibility = if (s.kind == "stop" && trip == null && journey == null) View.VISIBLE else View.GONE
    }

    private fun showDepartures(s: Stop) {
        status(getString(R.string.planning))
        lifecycleScope.launch {
            val r = runCatching { Planner.departures(this@MapActivity, TStop(s.name, s.at, s.detail)) }
            // The status is cleared and any pending planner notice is shown whether the call
            // succeeded or failed.
            status(null)
            Planner.takeNotice()?.let { Toast.makeText(this@MapActivity, it, Toast.LENGTH_LONG).show() }
            r.exceptionOrNull()?.let {
                // A missing timetable asks for one; any other error shows its message, or "?" when
                // it has none.
                if (it is Planner.NoTimetable) askForTimetable()
                else Toast.makeText(this@MapActivity, it.message ?: "?", Toast.LENGTH_LONG).show()
            }
            if (r.isSuccess) {
                val deps = r.getOrThrow()
                if (deps.isEmpty()) {
                    Toast.makeText(this@MapActivity, R.string.no_departures, Toast.LENGTH_SHORT).show()
                } else {
                    // one departure per line+headsign
                    val shown = deps.sortedBy { it.time }.distinctBy { "${it.line}→${it.headsign}" }
                    val now = System.currentTimeMillis()
                    val rows = shown.map { d ->
                        val mins = ((d.time - now) / 60_000).toInt()
                        val t = Journey.clock(d.time)
                        val late = if (d.delayMin > 0) " +${d.delayMin}" else ""
                        val inT = if (mins <= 0) getString(R.string.nav_now) else getString(R.string.nav_in_min, mins)
                        val plat = if (d.platform.isNotBlank()) "   " + getString(R.string.nav_platform, d.platform) else ""
                        "$t$late ($inT)   ${kindLabel(d.kind, d.line)}  → ${d.headsign}$plat"
                    }
                    // The title says realtime if at least one departure has live data.
                    val live = deps.any { it.realtime }
                    val b = AlertDialog.Builder(this@MapActivity)
                        .setTitle(getString(R.string.departures_title, s.name) + "  ·  " + getString(if (live) R.string.realtime else R.string.offline_timetable))
                        .setItems(rows.toTypedArray(), null)
                        .setPositiveButton(android.R.string.ok, null)
                    // offer "set destination" — not during navigation, and not on top of a stop
                    // that is already in the route
                    val already = stops.any { it.at.distanceTo(s.at) < 20.0 }
                    // "Already" means some stop lies within 20 m of this one.
                    if (!nav && !already) {
                        b.setNeutralButton(R.string.set_destination) { _, _ ->
                            addStop(s)
                            // The camera zooms to at least 15 but keeps a closer zoom that is
                            // already set.
                            map?.let { m -> m.animateCamera(CameraUpdateFactory.newLatLngZoom(s.at, maxOf(m.cameraPosition?.zoom ?: 15.0, 15.0))) }
                        }
                    }
                    b.show()
                }
            }
        }
    }

    // ---- closures on the map -----


    private fun showClosuresAt(p: LatLng) {
        val m = map ?: return
        // Nothing is fetched below zoom 10.
        if (m.cameraPosition.zoom < 10.0) return
        val ids = if (mode == Mode.BIKE) listOf(Closures.BIKE, Closures.MTB)
                  else listOf(Closures.WALK)
        // The view size is converted from pixels to dp and never falls below 1.
        val wDp = (binding.map.width / resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val hDp = (binding.map.height / resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val box = m.projection.visibleRegion.latLngBounds
        // Each call takes a new ticket. A coroutine whose ticket is no longer the latest discards
        // its result, so overlapping taps cannot show stale closures.
        val myAsk = ++closureAsk
        lifecycleScope.launch {
            showClosuresAt(ids, p, box, wDp, hDp, myAsk)
        }
    }

    /** The line, prefixed with its vehicle type for metros, trams, buses, boats and lifts. */
    private fun kindLabel(kind: Int, line: String): String {
        // Kind 2 lines starting with m or M count as metros, such as "M1"; other lines of at most
        // three characters count as trams, such as "11"; longer ones stay plain.
        val k = when (kind) {
            2 -> when {
                line.startsWith("m", true) -> getString(R.string.kind_metro) + " " + line
                line.length <= 3           -> getString(R.string.kind_tram) + " " + line
                else                       -> line
            }
            3 -> getString(R.string.kind_bus) + " " + line
            4 -> getString(R.string.kind_boat) + " " + line
            5 -> getString(R.string.kind_lift) + " " + line
            else -> line
        }
        // The trim removes the trailing space left when line is empty, leaving only the vehicle
        // label.
        return k.trim()
    }


    /*
     * Lets the user favourite or share a point and plan a route from the current GPS fix, or the map
     * centre, through the chosen stops. go() checks the mode and whether offline routing data is
     * ready, records the start point and departure time, and hands off to computeRoute. computeRoute
     * runs Router in a coroutine and passes the result to setTrip. The routing flag keeps requests
     * from overlapping, and favourite changes redraw the pin strip and favourite markers.
     */

    /**
     * Must be assigned before go() runs, or reading it throws
     * UninitializedPropertyAccessException.
     */



    /**
     * True while a route request is in flight; computeRoute ignores new requests until it is
     * cleared.
     */


    /**
     * Acts on the last stop only and matches favourites by its coordinates. Adding happens at
     * once, but removing asks for confirmation first.
     */
    private fun toggleFavourite() {
        val stop = stops.lastOrNull() ?: return
        val pt = stop.at
        val existing = Favourites.find(this, pt.latitude, pt.longitude)
        if (existing == null) {
            Favourites.add(this, Fav(stop.name, pt.latitude, pt.longitude, stop.kind, stop.detail))
            Toast.makeText(this, R.string.fav_added, Toast.LENGTH_SHORT).show(); updatePinStrip()
            drawFavourites()
        } else {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.fav_remove_q, existing.name))
                .setPositiveButton(R.string.remove) { _, _ ->
                    Favourites.remove(this, existing)
                    Toast.makeText(this, R.string.fav_removed, Toast.LENGTH_SHORT).show()
                    updatePinStrip(); drawFavourites()
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    private fun share(name: String, pt: LatLng) {
        // Locale.US forces a dot as the decimal separator, which the URL and geo: text need on any
        // device locale, e.g. 46.94809 rather than 46,94809.
        val lat = "%.5f".format(Locale.US, pt.latitude)
        val lng = "%.5f".format(Locale.US, pt.longitude)
        val text = buildString {
            append(name); append('\n'); append("$lat, $lng"); append('\n')
            append("https://www.openstreetmap.org/?mlat=$lat&mlon=$lng#map=16/$lat/$lng")
            append('\n'); append("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})")
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, name)
        // Any failure to start the chooser is swallowed, so sharing just does nothing.
        runCatching { startActivity(Intent.createChooser(send, null)) }
    }

    private fun go() {
        if (stops.isEmpty()) return
        if (mode == Mode.TRANSIT) { planTransit(); return }
        // A non-negative percent means the download is still running; otherwise any failure reason
        // is shown and the user is asked to fetch the data.
        if (!Segments.isReady(this)) {
            val pct = Offline.percent(this, Offline.Part.ROUTING)
            if (pct >= 0) Toast.makeText(this, getString(R.string.seg_still_downloading, pct), Toast.LENGTH_LONG).show()
            else {
                val why = Offline.failure(this, Offline.Part.ROUTING)
                if (why.isNotBlank()) Toast.makeText(this, getString(R.string.seg_failed_hint, why), Toast.LENGTH_LONG).show()
                askForData()
            }
            return
        }
        // Copied to a local so the null check smart-casts on a mutable property.
        val lastLocation = this.lastLocation
        val fix = if (lastLocation != null)
            LatLng(lastLocation.latitude, lastLocation.longitude)
        else null
        // Without a GPS fix, route from the map centre instead
        val from = fix ?: run {
            Toast.makeText(this, R.string.no_fix_centre, Toast.LENGTH_SHORT).show()
            // With neither a fix nor a camera target, no route is started.
            map?.cameraPosition?.target ?: return
        }
        routeFrom = Stop(from, getString(R.string.my_position))
        routeDepart = System.currentTimeMillis()
        choices = emptyList()
        // toList() snapshots the stops, so later edits to stops do not change the list being
        // routed.
        computeRoute(from, stops.toList(), true)
    }

    private fun computeRoute(from: LatLng, via: List<Stop>, fit: Boolean) {
        if (routing || via.isEmpty()) return
        routing = true
        status(getString(R.string.routing))
        lifecycleScope.launch {
            try {
                // Router receives the start point first, followed by each stop's position in
                // order.
                val result = Router.route(this@MapActivity, mode, listOf(from) + via.map { it.at })
                setTrip(Trip.fromRoute(result, via), fit)
            } catch (e: Exception) {
                Toast.makeText(this@MapActivity, routeFailText(e), Toast.LENGTH_LONG).show()
            }
            // Runs after both success and failure, so a failed request does not block later ones.
            routing = false
            status(null)
        }
    }


    /*
     * Plans a transit journey from the current fix, or from the map centre if there is none, to one
     * stop or through a chain of stops, then shows the chosen option. planTransit does the search in a
     * coroutine and hands the first result to setJourney, which draws it and refreshes the distance
     * and preview views. The routing flag, stops, choices and journey are shared between the two.
     */


    /**
     * Blocks a second search while one runs; planTransit sets it before launching and clears it
     * once the coroutine has a result or a failure.
     */
    // All journey options from the last search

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
        binding.profile.visibility = View.GONE
        binding.lDist.setText(getString(R.string.togo))
        updateDist()
        showPreview()
        if (fit) fitTo(j.points)
    }


    /*
     * Shows a trip or a journey on a MapLibre map by writing GeoJSON into the style sources "route",
     * "journey" and "journey-pts", and keeps the bottom distance readout and preview panel in step
     * with them. Setting a trip drops any journey, and the preview closes only once neither is shown.
     * Files are read on Dispatchers.IO inside lifecycleScope and drawn back on the main thread. Every
     * drawing call passes through the nullable style, so nothing is drawn until a style has been
     * assigned.
     */


    /**
     * While this is null, every getSourceAs call below is skipped through ?., so drawing and
     * clearing do nothing.
     */
    /**
     * When true, setTrip keeps keptFile and may show the elevation profile, and clearTrip ends
     * navigation first.
     */
    /**
     * After setTrip at most one of trip and journey is non-null; remaining() checks journey first.
     */

    /** Draws the chosen journey on the map: one coloured line per leg and a
     *  labelled marker at each stop where a ride starts or ends. */
    internal fun drawJourney(j: Journey) {
        // a leg needs at least two points to make a line
        val segs = j.legs.filter { it.path.size >= 2 }.map { leg ->
            Feature.fromGeometry(LineString.fromLngLats(leg.path.map {
                // GeoJSON points take longitude first, so the order is swapped from LatLng.
                Point.fromLngLat(it.longitude, it.latitude)
            })).also { f ->
                f.addStringProperty("c", Journey.colour(leg.kind))
                // Ride legs get w = 0 and all other legs get w = 1.
                f.addNumberProperty("w", if (leg.ride) 0 else 1)
            }
        }
        // only ride legs get a marker
        val pts = j.legs.filter { it.ride }.flatMap { leg ->
            listOf(
                Feature.fromGeometry(Point.fromLngLat(leg.from.at.longitude, leg.from.at.latitude))
                    .also { it.addStringProperty("n", "${leg.from.name} ${Journey.clock(leg.dep)}") },
                Feature.fromGeometry(Point.fromLngLat(leg.to.at.longitude, leg.to.at.latitude))
                    .also { it.addStringProperty("n", "${leg.to.name} ${Journey.clock(leg.arr)}") }
            )
        }
        // Each call replaces the whole collection, so a previous journey's lines and markers do
        // not linger.
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_JOURNEY)?.setGeoJson(FeatureCollection.fromFeatures(segs))
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_JOURNEY_PTS)?.setGeoJson(FeatureCollection.fromFeatures(pts))
    }

    /**
     * Empties both journey sources, leaving the trip's "route" source untouched.
     */
    private fun clearJourneyDrawing() {
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_JOURNEY)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_JOURNEY_PTS)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        // close the panel only if no trip is shown either
        if (trip == null) hidePreview()
    }

    private fun askForTimetable() {
        AlertDialog.Builder(this).setTitle(R.string.need_timetable_title)
            .setMessage(R.string.need_timetable_msg)
            .setPositiveButton(R.string.download) { _, _ ->
                Offline.start(this, listOf(Offline.Part.TIMETABLE))
                Toast.makeText(this, Offline.startedText(this), Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.later, null).show()
    }

    /**
     * Matches the message case-insensitively and the first branch that matches wins, so "File not
     * found" reports the far-away text, not the data text; a null message becomes empty and falls
     * to the last branch, which adds nothing after the colon.
     */
    private fun routeFailText(e: Exception): String {
        val m = e.message.orEmpty()
        return when {
            m.contains("not found", true) || m.contains("no track", true) || m.contains("no way", true) ->
                getString(R.string.route_fail) + ": " + getString(R.string.route_fail_far)
            m.contains("memory", true) ->
                getString(R.string.route_fail) + ": " + getString(R.string.route_fail_memory)
            m.contains("rd5", true) || m.contains("file", true) -> getString(R.string.route_fail) + ": " +
                getString(R.string.route_fail_data)
            else -> getString(R.string.route_fail) + ": " + m
        }
    }

    internal fun setTrip(t: Trip, fit: Boolean) {
        // a new trip replaces any journey
        if (journey != null) { journey = null; clearJourneyDrawing() }
        // trip is assigned before the drawing and updateDist below, since both read it.
        trip = t; drawTrip(t)
        // outside navigation the kept file is forgotten
        if (!nav) keptFile = ""
        // the elevation profile shows only while navigating a trip that knows altitude
        binding.profile.set(t)
        // For example, a trip with elevation opened outside navigation still gets its profile set
        // but keeps it hidden.
        binding.profile.visibility = if (nav && t.hasElevation) View.VISIBLE else View.GONE
        binding.lDist.text = getString(R.string.togo)
        updateDist()
        showPreview()
        // Otherwise the camera stays where it is.
        if (fit) fitTo(t.points)
    }

    private fun fitTo(pts: List<LatLng>) {
        // Fewer than two points give no area to frame.
        if (pts.size < 2) return
        val bounds = LatLngBounds.Builder()
            .apply { pts.forEach { include(it) } }.build()
        // measure at the next layout pass, so the top padding clears the strips
        // floating over the map
        binding.preview.post {
            val dp = resources.displayMetrics.density
            // With density 2, strips at top 40 and height 100, top is 40 + 100 + 112 = 252;
            // anything below 200 is raised to 200. The padding order is left, top, right, bottom.
            val top = binding.strips.top + binding.strips.height + (56 * dp).toInt()
            map?.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds, 80, top.coerceAtLeast(200), 160, 80
                )
            )
        }
    }

    // ============================================================ files

    private fun openFile(uri: Uri) {
        // read the file off the main thread, then show its first tour
        lifecycleScope.launch {
            // A null result is handled the same way as a file with no tours.
            val r = withContext(Dispatchers.IO) { importTour(uri) }
            val tour = r?.all?.firstOrNull()
            if (tour == null) {
                Toast.makeText(this@MapActivity, R.string.no_track_in_file, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The toast appears only when something new was added; a file holding a single tour
            // gets the short kept message, otherwise the added and known counts are reported.
            if (r.added.isNotEmpty()) Toast.makeText(this@MapActivity, if (r.all.size == 1) getString(R.string.tour_kept) else ToursActivity.importText(this@MapActivity, r.added.size, r.known.size), Toast.LENGTH_LONG).show()
            // Only the first tour is shown, in its stored direction.
            showTour(tour, false)
        }
    }

    private fun showSwiss(id: Int, reverse: Boolean) {
        lifecycleScope.launch { showSwiss(reverse, this@MapActivity, id) }
    }

    private fun showTour(tour: Tour, reverse: Boolean) {
        lifecycleScope.launch {
            val track = withContext(Dispatchers.IO) { tourTrack(this@MapActivity, tour) }
                ?.let { if (reverse) Track(it.name, it.points.reversed()) else it }
            // Shown with zero seconds and nothing to keep.
            showTrack(track, tour.name, 0, null)
        }
    }

    /** Shows a loaded track under the given name. */
    internal fun showTrack(track: Track?, name: String, seconds: Int, keep: Imported?) {
        lifecycleScope.launch { applyTrack(track, keep, this@MapActivity, name, seconds) }
    }

    private fun showTrip(f: File) {
        lifecycleScope.launch {
            val pts = withContext(Dispatchers.IO) { readGpxPoints(f) }
            // Fewer than two points cannot form a line, so the user gets the same message as for
            // an empty file.
            if (pts.size < 2) {
                Toast.makeText(this@MapActivity, R.string.no_track_in_file, Toast.LENGTH_SHORT).show()
                return@launch
            }
            drawTrack(pts)
            // Drawn and framed here without assigning trip.
            fitTo(pts)
        }
    }

    private fun clearTrip() {
        // a cleared trip ends navigation too
        if (nav) { stopNav(); exitNavUi() }
        trip = null; stops.clear(); journey = null
        // journey is already null when clearTripDrawing runs, so it closes the preview;
        // clearJourneyDrawing then finds trip null as well.
        clearTripDrawing(); clearJourneyDrawing(); drawStops(); choices = emptyList()
        binding.lDist.text = getString(R.string.dist); updatePinStrip(); updateDist()
    }

    private fun clearTripDrawing() {
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_ROUTE)?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        // only close the panel if no journey is shown in it
        if (journey == null) hidePreview()
        // The profile is hidden and given no trip, matching the cleared route.
        binding.profile.visibility = View.GONE; binding.profile.set(null)
    }

    internal fun drawTrip(t: Trip) {
        style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_ROUTE)?.setGeoJson(
            LineString.fromLngLats(t.points.map { Point.fromLngLat(it.longitude, it.latitude) }))
    }

    /**
     * Returns metres still to go: the whole length of the journey if one is set, else the rest of
     * the trip, else -1 when neither exists.
     */
    private fun remaining(): Double {
        journey?.let { j ->
            var m = 0.0
            // Sums the distances between consecutive path points of every leg, counted from each
            // leg's start and not from the current position.
            for (leg in j.legs) for (i in 1 until leg.path.size)
                m += leg.path[i - 1].distanceTo(leg.path[i])
            return m
        }
        val t = trip ?: return -1.0
        // with no position yet, all of the trip is still to come
        val here = lastLocation ?: return t.distanceM.toDouble()
        // For example, a trip whose last cumulative value is 12000 with 4500 done returns 7500.
        return t.cum[t.cum.size - 1] - t.along(LatLng(here.latitude, here.longitude)).doneM
    }

    private fun updateDist() {
        val s = RecordService.state.value
        // nothing selected → the live service's odometer, blank until recording
        binding.vDist.text = when {
            // With a trip or journey set, the readout shows remaining() instead of the odometer.
            trip == null && journey == null -> if (s.running) Fmt.km(s.distanceM) else "--"
            else -> Fmt.km(remaining())
        }
    }



    /*
     * Shows a preview panel for either a planned trip or a public-transport journey, filling in the
     * summary, details, alternatives and turn-by-turn steps from the shared fields trip, journey,
     * choices, routeDepart, nav, stepsOpen and keptFile. showPreview is the entry point: it writes the
     * text fields and then calls renderChoices, renderSteps and updatePinStrip in that order.
     * hidePreview brings back the map action row and zoom controls. closePreview also discards the
     * plan state. The Back callback is enabled only while the panel is visible.
     */



    /**
     * When trip and journey are both set, showPreview and renderSteps render the trip and ignore
     * the journey.
     */
    /**
     * Zero or below means no start time was recorded, and showPreview then takes the current clock
     * as the departure for the arrival estimate.
     */
    /**
     * hidePreview resets this, so a preview that is shown again starts with the step list
     * collapsed.
     */
    /**
     * renderChoices draws rows only when there are at least two entries and a journey is set.
     */
    // Back button closes the plan preview.
    /**
     * showPreview shows the "saved" caption as soon as this is non-blank.
     */

    private fun showPreview() {
        val t = trip
        val j = journey
        // While navigating, or without a trip or journey, the preview stays hidden.
        if (nav || (t == null && j == null)) { hidePreview(); return }
        binding.preview.visibility = View.VISIBLE
        binding.actionRow.visibility = View.GONE
        binding.zoomColumn.visibility = View.GONE
        backClosesPreview.isEnabled = true
        if (t != null) {
            // For example, with routeDepart still 0 and a trip of 1800 s, the arrival clock is now
            // plus 1,800,000 ms.
            val depart = if (routeDepart > 0) routeDepart else System.currentTimeMillis()
            binding.pvSummary.text = Fmt.km(t.distanceM) + " km" +
                (if (t.seconds > 0) "  ·  " + duration(t.seconds) else "")
            val via = Itineraries.via(this, t)
            // Elevation gain/loss and, with a time estimate, the arrival clock
            // on one line; "via" or a no-names note on a second line.
            binding.pvDetail.text = listOf(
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
            binding.pvProfile.set(t)
            // Profile only when the trip has elevation data.
            binding.pvProfile.visibility = if (t.hasElevation) View.VISIBLE else View.GONE
        } else if (j != null) {
            // Only riding legs are named in the mode chain; the other legs are left out of it.
            val modes = j.legs.filter { it.ride }
            binding.pvSummary.text =
                "${Journey.clock(j.dep)} → ${Journey.clock(j.arr)}  ·  ${duration(j.seconds)}"
            binding.pvDetail.text =
                changesText(j) +
                    (if (modes.isEmpty()) "" else "  ·  ${modes.joinToString(" · ") { kindLabel(it.kind, it.line) }}") +
                    "\n" + getString(if (j.offline) R.string.offline_timetable
                                     else R.string.realtime)
            binding.pvProfile.visibility = View.GONE
        }
        // Save caption shows whether the route was already kept; hidden for a
        // GPX trip that has nothing to keep.
        binding.pvSave.text = getString(
            if (keptFile.isBlank()) R.string.route_save else R.string.route_saved_ok)
        // The save button is hidden only for a GPX trip whose keep is null; journeys and planned
        // trips always show it.
        binding.pvSave.visibility =
            if (t != null && t.fromGpx && t.keep == null) View.GONE else View.VISIBLE
        // The order matters: renderSteps sets pvProfile's visibility again, overriding the value
        // set above, so the profile is hidden while the steps are expanded.
        renderChoices()
        renderSteps()
        updatePinStrip()
    }

    private fun hidePreview() {
        binding.preview.visibility = View.GONE
        binding.actionRow.visibility = View.VISIBLE
        backClosesPreview.isEnabled = false
        stepsOpen = false
        binding.zoomColumn.visibility = View.VISIBLE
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
        binding.lDist.text = getString(R.string.dist)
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
        binding.pvChoices.removeAllViews()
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
            binding.pvChoices.addView(view, lp)
        }
    }

    // Turn-by-turn list under the preview: a nav glyph per row, bold street
    // line + condensed meta. Tapping a row zooms the map to that step.
    private fun renderSteps() {
        val t = trip
        val j = journey
        val dp = resources.displayMetrics.density
        binding.pvSteps.removeAllViews()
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
        binding.pvStepsBtn.text = if (stepsOpen) getString(R.string.preview_steps_hide)
            else getString(R.string.preview_steps,
                t?.let { views.size } ?: j?.legs?.count { it.ride } ?: 0)
        // The button appears only when there is at least one row, whichever branch built them.
        binding.pvStepsBtn.visibility = if (views.isEmpty()) View.GONE else View.VISIBLE
        // The elevation profile yields to the step list when the steps are expanded.
        binding.pvProfile.visibility =
            if (t != null && t.hasElevation && !stepsOpen) View.VISIBLE else View.GONE
        if (stepsOpen && views.isNotEmpty()) {
            // Divider lines between steps.
            for ((i, v) in views.withIndex()) {
                // A 1 px divider goes in before every row except the first, so n rows get n − 1
                // dividers.
                if (i > 0) binding.pvSteps.addView(View(this).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.grey))
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1))
                binding.pvSteps.addView(v)
            }
            // More than three steps: panel capped at 26% of the screen height,
            // beyond that it scrolls internally.
            binding.pvStepsScroll.layoutParams = binding.pvStepsScroll.layoutParams.apply {
                // With four or more rows the height is fixed, for example 520 px on a 2000 px
                // screen; with up to three rows the panel wraps its content.
                height = if (views.size > 3)
                    (resources.displayMetrics.heightPixels * 0.26).toInt()
                else LinearLayout.LayoutParams.WRAP_CONTENT
            }
            binding.pvStepsScroll.visibility = View.VISIBLE
            // Each time the list is rebuilt it scrolls back to the first step.
            binding.pvStepsScroll.scrollTo(0, 0)
        } else binding.pvStepsScroll.visibility = View.GONE
    }


    /*
     * Builds a shareable or savable itinerary from whichever trip or transit journey is shown, and
     * switches the screen between planning and live guidance. startNav asks for location access first
     * and is re-entered from the permission callback; it then hands the journey or trip to NavService.
     * Guidance updates arrive at onNavState, which enters or leaves the navigation layout on changes
     * of the running flag and passes transit states to onTransitState. Both redraw stops and the route
     * only when the state's tripVersion differs from navVersion. The stops list, trip and journey are
     * shared between planning and guidance, so guidance can replace what the planner had shown.
     */


    /**
     * startedAt of the last kept trip record already announced, so each record is toasted once
     * even though every stopped state carries it.
     */
    /**
     * Last tripVersion applied to the screen; enterNavUi resets it to 0 so the next state with a
     * different version redraws stops and route.
     */
    /**
     * File name returned by the last Itineraries.save, passed into each new Itinerary.
     */

    /**
     * Returns null when neither a trip nor a journey is shown. The end is the last planned stop,
     * else the trip's last stop, else the journey's destination. The start is the trip's first
     * point, else the first leg's origin. Departure is the journey's dep, else routeDepart if
     * positive, else the current time; with routeDepart 0 and no journey, the time of the call is
     * used.
     */
    private fun currentItinerary(): Itinerary? {
        val t = trip
        val j = journey
        if (t == null && j == null) return null
        val end = stops.lastOrNull()
            ?: t?.stops?.lastOrNull()
            ?: (j?.destination?.let { Stop(it.at, it.name) })
            ?: return null
        val start = t?.points?.firstOrNull()
            ?: j?.legs?.first()?.from?.at
            ?: return null
        return Itinerary(
            mode, routeFrom ?: Stop(start, getString(R.string.my_position)),
            end, j?.dep ?: routeDepart.takeIf { it > 0 } ?: System.currentTimeMillis(),
            t, j, keptFile
        )
    }

    private fun shareItinerary(it: Itinerary) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, Itineraries.text(this, it))
            .putExtra(Intent.EXTRA_SUBJECT, it.title)
        // A failure to start the chooser is ignored.
        runCatching { startActivity(Intent.createChooser(send, null)) }
    }

    private fun keepItinerary() {
        val t = trip
        // A GPX trip is kept as a tour, not as an itinerary; clearing keep makes a second press
        // return early without adding it twice.
        if (t != null && t.fromGpx) {
            val tour = t.keep ?: return
            Tours.add(this, tour, tour.kind, Tours.SIGNPOSTED)
            t.keep = null
            Toast.makeText(this, R.string.tour_kept, Toast.LENGTH_SHORT).show()
            binding.pvSave.text = getString(R.string.route_saved_ok)
            return
        }
        val it = currentItinerary() ?: return
        keptFile = Itineraries.save(this, it).file
        Toast.makeText(this, R.string.route_saved_ok, Toast.LENGTH_SHORT).show()
        binding.pvSave.text = getString(R.string.route_saved_ok)
    }

    private val askLoc = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            r[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            startNav()
        }
    }

    /** Starts guidance for the current journey or trip, asking for location access first. */
    private fun startNav() {
        // Returns after asking, and startNav runs again from askLoc's callback once access is
        // granted.
        if (!hasLocation()) { askLoc.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )); return }
        val j = journey
        // A transit journey takes precedence over a trip when both are set.
        if (j != null) { NavService.startTransit(this, j); return }
        val t = trip ?: run {
            return
        }
        NavService.start(this, t, mode)
    }

    /** Stops guidance. */
    internal fun stopNav() {
        NavService.stop(this)
    }

    /** Applies a guidance update from the service to the screen. */
    internal fun onNavState(st: NavState) {
        // Layout changes happen only on a transition of the running flag, not on every update.
        if (st.running && !nav) enterNavUi(st)
        if (!st.running && nav) exitNavUi()
        if (!st.running) {
            // announce a kept trip record once
            val k = st.kept
            if (k != null && keptShown != k.startedAt) {
                keptShown = k.startedAt
                Toast.makeText(this, getString(R.string.trip_kept, Fmt.km(k.distanceM)),
                    Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (nav) {
            val transit = st.journey != null
            binding.navPanel.visibility = if (transit) View.GONE else View.VISIBLE
            binding.transitPanel.visibility = if (transit) View.VISIBLE else View.GONE
        }
        if (st.journey != null) { onTransitState(st); return }
        st.trip?.let { nt ->
            if (st.tripVersion != navVersion) {     // the service's route changed
                navVersion = st.tripVersion
                // The screen's stops are replaced with the service's, so the route it recomputed
                // is shown.
                stops.clear()
                stops.addAll(nt.stops)
                drawStops()
                setTrip(nt, false)
                binding.pinStrip.visibility = View.GONE
            }
        }

        status(when {
            st.rerouting -> getString(R.string.off_route)
            // Off-track distance is shown only for GPX tracks and only beyond 60 m: 75 m shows the
            // message, 40 m shows none. Rerouting is checked first and wins.
            st.trip != null && st.trip.fromGpx && st.offM > 60.0 ->
                getString(R.string.off_track, NavService.navM(st.offM))
            else -> null
        })

        // Negative distances are left unapplied, so the previous values stay on screen.
        if (st.doneM >= 0) binding.profile.progress(st.doneM)
        if (st.eta.isNotEmpty()) binding.vAlt.text = st.eta
        if (st.leftM >= 0) binding.vDist.text = Fmt.km(st.leftM)

        if (st.arrived || st.next == null) binding.navStreet.visibility = View.GONE
        if (st.arrived) {
            binding.navArrow.set(100)
            binding.navDist.text = getString(R.string.arrived)
            binding.navThenLabel.visibility = View.GONE
            binding.navThenArrow.visibility = View.GONE
            binding.navThen.text = ""
            return
        }
        val turn = st.next
        if (turn == null) {
            binding.navArrow.set(100)
            binding.navDist.text = if (st.leftM >= 0) NavService.navM(st.leftM) else "--"
            binding.navThenLabel.visibility = View.GONE
            binding.navThenArrow.visibility = View.GONE
            binding.navThen.text = ""
            return
        }
        binding.navArrow.set(turn.cmd, turn.exit)
        binding.navDist.text = NavService.navM(st.toTurnM)
        // The street shown is the name after the turn, found by the turn's index in the trip's
        // turns; without a name the line is hidden.
        val street = st.trip?.nameAfter(st.trip.turns.indexOf(turn)).orEmpty()
        binding.navStreet.text = street
        binding.navStreet.visibility = if (street.isNotBlank()) View.VISIBLE else View.GONE

        binding.navThenLabel.visibility = View.VISIBLE
        binding.navThenArrow.visibility = View.VISIBLE
        // When no second turn is known, the secondary arrow gets the same value as the arrived and
        // no-turn cases.
        st.after?.let { binding.navThenArrow.set(it.cmd, it.exit) }
            ?: binding.navThenArrow.set(100)
        binding.navThen.text = NavService.navM(st.afterM)
    }

    /** Applies a transit guidance update to the transit panel. */
    private fun onTransitState(st: NavState) {
        val j = st.journey ?: return
        if (st.tripVersion != navVersion) {
            navVersion = st.tripVersion
            // The destination is added only if no stops exist; a blank name is replaced by a name
            // built from its coordinates.
            if (stops.isEmpty()) {
                val d = j.destination
                stops.add(Stop(d.at, d.name.ifBlank { Favourites.coordsName(d.at.latitude, d.at.longitude) }))
            }
            drawStops()
            setJourney(j, false)
            binding.pinStrip.visibility = View.GONE
        }
        // For transit, a rerouting state is reported as a missed connection.
        status(if (st.rerouting) getString(R.string.nav_missed) else null)
        if (st.eta.isNotEmpty()) binding.vAlt.text = st.eta
        if (st.leftM >= 0) binding.vDist.text = Fmt.km(st.leftM)
        // Without a guide, the transit panel keeps its previous text.
        val g = st.guide ?: return
        binding.tTitle.text = g.title
        binding.tDetail.text = g.detail
        binding.tDetail.visibility = if (g.detail.isNotBlank()) View.VISIBLE else View.GONE
        binding.tTitle.setTextColor(ContextCompat.getColor(
            this, if (g.urgent) R.color.walk_yellow else R.color.paper))
    }

    private fun enterNavUi(st: NavState) {
        // Clears any pending pick so map taps during guidance are not taken as stop choices.
        nav = true; picking = null; navVersion = 0
        // no trip shown yet: take over the service's trip
        if (trip == null) st.trip?.let { t ->
            stops.clear()
            stops.addAll(t.stops); drawStops(); setTrip(t, false)
        }
        // The screen stays on for the whole guidance session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val transit = st.journey != null
        binding.navPanel.visibility = if (transit) View.GONE else View.VISIBLE
        binding.transitPanel.visibility = if (transit) View.VISIBLE else View.GONE
        hidePreview()
        binding.pinStrip.visibility = View.GONE
        binding.btnGo.visibility = View.VISIBLE
        binding.btnPlan.visibility = View.GONE
        binding.btnTours.visibility = View.GONE
        binding.profile.visibility =
            if (!transit && trip?.hasElevation == true) View.VISIBLE else View.GONE
        binding.lAlt.text = getString(R.string.eta); binding.vAlt.text = "--:--"
        binding.lDist.text = getString(R.string.togo)
        // The follow mode is set after layout by posting to strips.
        follow = 0; applyPuck(); binding.strips.post { setFollow(2) }
    }


    /*
     * Hosts a MapLibre map view, forwards the activity lifecycle to it and takes location fixes as a
     * LocationListener. The fields nav, follow and picking hold the UI mode, and exitNavUi switches
     * the layout back from navigation to browsing. Recording is left to RecordService, whose state
     * comes back through onRecState to restyle the record button and redraw the "track" source.
     * Location updates start on resume and stop on pause, where the camera and visible bounds are also
     * stored in prefs.
     */


    /**
     * Registered while the activity is being built, as registerForActivityResult requires. The
     * callback only starts location updates when hasLocation() passes, so a denial leaves location
     * off without any message.
     */

    fun exitNavUi() {
        nav = false
        applyPuck()
        // The padding animation is cancelled first so that a running tracking animation does not
        // overwrite the zero padding set next.
        map?.let { it.locationComponent.cancelPaddingWhileTrackingAnimation(); it.moveCamera(CameraUpdateFactory.paddingTo(0.0, 0.0, 0.0, 0.0)) }
        // Clearing this flag lets the screen turn off again once navigation ends.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.navPanel.visibility = View.GONE
        binding.transitPanel.visibility = View.GONE
        binding.btnGo.visibility = View.GONE
        binding.btnPlan.visibility = View.VISIBLE
        // In TRANSIT mode the tours button stays hidden even outside navigation.
        binding.btnTours.visibility = if (mode == Mode.TRANSIT) View.GONE else View.VISIBLE
        binding.profile.visibility = View.GONE
        binding.navStreet.visibility = View.GONE
        showPreview()
        binding.lAlt.text = getString(R.string.alt)
        // The last fix is replayed so location-driven views redraw in the browse layout, and
        // nothing happens before the first fix.
        lastLocation?.let { onLocationChanged(it) }
        binding.profile.progress(-1.0)
        updatePinStrip()
    }

    private fun askForData() {
        AlertDialog.Builder(this)
            .setTitle(R.string.need_data_title)
            .setMessage(R.string.need_data_msg)
            .setPositiveButton(R.string.download) { _, _ ->
                Offline.start(this, listOf(Offline.Part.ROUTING))
                Toast.makeText(this, Offline.startedText(this), Toast.LENGTH_LONG).show()
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    private fun status(text: String?) {
        binding.status.text = text ?: ""
        binding.status.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private fun toggleRecording() {
        if (RecordService.state.value.running) { RecordService.stop(this) }
        else {
            // Without permission this only requests fine and coarse location and returns. The
            // result callback starts location updates but not recording, so the user must tap
            // again to record.
            if (!hasLocation()) { askPermissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)); return }
            RecordService.start(this, mode)
        }
    }

    /**
     * Receives each recorder state and switches the button text, background and text colour
     * together. The track is redrawn only while running, so a stopped recording leaves the last
     * drawn line in place.
     */
    fun onRecState(s: RecState) {
        binding.btnRec.text = getString(if (s.running) R.string.stop else R.string.rec)
        binding.btnRec.setBackgroundResource(if (s.running) R.drawable.btn_active else R.drawable.btn)
        binding.btnRec.setTextColor(androidx.appcompat.content.res.AppCompatResources.getColorStateList(this, if (s.running) R.drawable.btn_active_text else R.drawable.btn_text))
        if (s.running) drawTrack(s.points)
        // A toast appears each time a state arrives with lastSaved set.
        s.lastSaved?.let { Toast.makeText(this, getString(R.string.rec_saved, it), Toast.LENGTH_LONG).show() }
        updateDist()
    }

    fun drawTrack(pts: List<LatLng>) {
        // Returns without drawing if the style is not loaded yet or has no "track" source.
        val src = style?.getSourceAs<GeoJsonSource>(MapStyle.SRC_TRACK) ?: return
        // A line needs at least two points, so for zero or one point the source gets an empty
        // collection, which clears any earlier line.
        if (pts.size < 2) { src.setGeoJson(FeatureCollection.fromFeatures(emptyList())); return }
        // GeoJSON points take longitude first, so each LatLng is passed as (longitude, latitude).
        src.setGeoJson(LineString.fromLngLats(pts.map { Point.fromLngLat(it.longitude, it.latitude) }))
    }

    override fun onStart() { super.onStart(); binding.map.onStart() }
    override fun onResume() {
        super.onResume(); binding.map.onResume(); startLocation()
        // Night check, places and favourites are refreshed only once the map exists.
        map?.let { checkNight(true); refreshPlaces(); drawFavourites() }
        binding.root.postDelayed({
            // After 700 ms, follow is set to 2 if navigation is active and follow is 0.
            if (nav && follow == 0) map?.let { setFollow(2) }
        }, 700)
    }
    override fun onPause() {
        super.onPause(); binding.map.onPause()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        map?.let {
            val cp = it.cameraPosition
            // A null camera target is replaced by the fixed LatLng(46.52, 6.63) before it is
            // saved.
            prefs.camera = Triple(cp.target ?: LatLng(46.52, 6.63), cp.zoom, cp.bearing)
            prefs.lastBounds = it.projection.visibleRegion.latLngBounds
        }
    }
    override fun onStop() { super.onStop(); binding.map.onStop() }
    override fun onLowMemory() { super.onLowMemory(); binding.map.onLowMemory() }
    override fun onDestroy() { super.onDestroy(); binding.map.onDestroy() }
    /**
     * Storing picking under "picking" keeps that state if the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); binding.map.onSaveInstanceState(outState); outState.putString("picking", picking) }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderDisabled(provider: String) {}
    /**
     * EXTRA_MODE holds the same key, "mode", that is used for the planner intent's mode extra.
     */
    companion object { const val EXTRA_MODE = "mode"; private const val NAV_ZOOM = 17.0 }
}
