/*
 * Runs the map screen: it picks the travel mode from the launching intent or saved preferences,
 * wires every control to its action, and once the MapLibre map is ready restores the saved camera,
 * installs tap and long-press handlers, loads the style and handles the intent. A tap is resolved
 * against rendered layers in a fixed order: search results, then favourites, then places, then
 * closures or transit stops. Two coroutines mirror RecordService and NavService state onto the map
 * and controls. The shared fields nav, follow, picking, stops and trip decide what each gesture
 * and state update does.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.graphics.RectF
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

class MapActivity : AppCompatActivity(), LocationListener {

    private lateinit var b: ActivityMapBinding
    private lateinit var prefs: Prefs
    internal lateinit var mode: Mode
    /**
     * Null until the getMapAsync callback runs, so every use goes through map?. and does nothing
     * before the map is ready.
     */
    private var map: MapLibreMap? = null
    internal var nav = false
    internal var night = false
    /**
     * Cycles 0, 1, 2 through the follow button; while recording, 0 means no camera tracking, 2
     * north-up tracking and 1 heading tracking.
     */
    private var follow = 0
    /**
     * Which route end the next long press fills: "from" sets the start, any other value sets the
     * destination; read back from the saved instance state under "picking".
     */
    private var picking: String? = null
    private var stepsOpen = false
    internal var trip: Trip? = null

    /**
     * The last entry is the one the pin label, departures button and drop button act on.
     */
    internal val stops = ArrayList<Stop>()

    /**
     * Created disabled, so back presses keep their default behaviour until this callback is
     * enabled.
     */
    private val backClosesPreview = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            closePreview()
        }
    }

    /**
     * The result callback is empty, so the outcome of the request is not handled here.
     */
    private val askPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    private val menuLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // An explicit "mode" extra wins over the stored preference.
        val modeName = intent.getStringExtra("mode") ?: prefs.mode.name
        mode = Mode.of(modeName)
        picking = savedInstanceState?.getString("picking")

        b = ActivityMapBinding.inflate(layoutInflater)
        setContentView(b.root)
        Insets.pad(b.root)
        // The MapView needs the same saved state to restore its own lifecycle.
        b.map.onCreate(savedInstanceState)

        b.modeBadgeText.text = getString(when (mode) {
            Mode.BIKE -> R.string.bike
            Mode.WALK -> R.string.walk
            Mode.TRANSIT -> R.string.transit_short
        })
        b.modeBadge.setBackgroundResource(when (mode) {
            Mode.BIKE -> R.drawable.badge_bike
            Mode.WALK -> R.drawable.badge_walk
            Mode.TRANSIT -> R.drawable.badge_transit
        })
        // Walk mode gets ink-coloured badge text, the other modes paper-coloured.
        b.modeBadgeText.setTextColor(ContextCompat.getColor(this,
            if (mode == Mode.WALK) R.color.ink else R.color.paper))
        b.modeBadge.setOnClickListener { finish() }

        b.btnFind.setOnClickListener { openSearch(favourites = false) }
        b.btnPlaces.setOnClickListener { togglePlaces() }
        b.btnMenu.setOnClickListener {
            // Stores the visible bounds before the menu opens, only if the map is ready.
            map?.let { prefs.lastBounds = it.projection.visibleRegion.latLngBounds }
            menuLauncher.launch(Intent(this, MenuActivity::class.java))
        }
        b.btnZoomIn.setOnClickListener { zoomBy(1.0) }
        b.btnZoomOut.setOnClickListener { zoomBy(-1.0) }
        // Wraps around, e.g. from 2 the next value is (2 + 1) % 3 = 0.
        b.btnFollow.setOnClickListener { setFollow((follow + 1) % 3) }
        b.btnPlan.setOnClickListener { openPlanner() }
        b.btnTours.setOnClickListener { openTours() }
        if (mode == Mode.TRANSIT) b.btnTours.visibility = View.GONE
        b.btnGo.setOnClickListener { stopNav() }

        b.btnRoute.setOnClickListener { go() }
        b.pvClose.setOnClickListener { closePreview() }
        b.pvStart.setOnClickListener { startNav() }
        b.pvStepsBtn.setOnClickListener { stepsOpen = !stepsOpen; renderSteps() }
        b.pvShare.setOnClickListener { currentItinerary()?.let { shareItinerary(it) } }
        b.pvSave.setOnClickListener { keepItinerary() }
        // Passing this activity ties the callback to its lifecycle.
        onBackPressedDispatcher.addCallback(this, backClosesPreview)
        b.btnRec.setOnClickListener { toggleRecording() }
        b.btnSave.setOnClickListener { toggleFavourite() }
        b.pinLabel.setOnClickListener {
            val s = stops.lastOrNull() ?: return@setOnClickListener
            // If showPlaceAt does not handle the stop, its name and position are shared instead.
            if (!showPlaceAt(s.at, s.name, pin = false)) share(s.name, s.at)
        }
        b.btnResultsClose.setOnClickListener { clearResults() }
        b.btnDrop.setOnClickListener {
            // A trip loaded from GPX is cleared as a whole; otherwise only the last stop is
            // removed.
            if (trip?.fromGpx == true) clearTrip() else dropLastStop()
        }
        b.btnDepartures.setOnClickListener { stops.lastOrNull()?.let { showDepartures(it) } }

        b.map.getMapAsync { m ->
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
                    // Changing the destination discards the previous result; changing the start
                    // keeps it.
                    if (which == "from") f.from = s else { f.to = s; f.result = null }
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

        lifecycleScope.launch {
            RecordService.state.collect { s ->
                b.btnRec.setImageResource(if (s.active) R.drawable.ic_stop else R.drawable.ic_play)
                b.recReadout.isVisible = s.active
                if (s.active) {
                    b.recReadout.text = "${hhmm(s.elapsedMs)}  ${km(s.distanceM)}"
                    // The marker is moved to the last recorded point only if the location
                    // component is already activated.
                    map?.locationComponent?.apply {
                        if (isLocationComponentActivated) forceLocationUpdate(s.track.lastOrNull())
                    }
                    // This local mode shadows the activity's travel mode field.
                    val mode = when (follow) {
                        0 -> CameraMode.NONE
                        2 -> CameraMode.TRACKING_GPS_NORTH
                        else -> CameraMode.TRACKING_GPS
                    }
                    map?.locationComponent?.cameraMode = mode
                    // Following uses the GPS marker; otherwise API 30 and above shows the compass
                    // marker and older versions the normal one.
                    map?.locationComponent?.renderMode = when {
                        follow > 0 -> RenderMode.GPS
                        Build.VERSION.SDK_INT >= 30 -> RenderMode.COMPASS
                        else -> RenderMode.NORMAL
                    }
                }
                // After recording stops, consume hands over the finished track once; a null result
                // ends this emission.
                if (!s.active && s.lastTrack != null) {
                    val t = RecordService.consume() ?: return@collect
                    b.status.isGone = true
                    openRecordedTrip(t.points, t.distanceM, t.durationMs)
                }
            }
        }

        lifecycleScope.launch { NavService.state.collect { s ->
            if (!s.active) return@collect
            currentItinerary()?.let { updateGuide(it, s) }
            map?.locationComponent?.apply {
                if (isLocationComponentActivated) forceLocationUpdate(s.track.lastOrNull())
            }
            // Grey out the part of the route already ridden.
            val line = trip?.geom ?: return@collect
            if (line.size >= 2) {
                // The ridden part runs from the first point to the nearest one to the latest fix,
                // e.g. nearest index 4 greys the first five points; at least one point is always
                // kept.
                val i = nearestOnLine(line, s.track.lastOrNull() ?: return@collect)
                (map?.style?.getSource("ridden") as? GeoJsonSource)
                    ?.setGeoJson(linePoints(line.subList(0, (i + 1).coerceAtLeast(1))))
            }
        } }
    }

}
