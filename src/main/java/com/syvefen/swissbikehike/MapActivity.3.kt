/*
 * Turns incoming intents into map actions, keeps the day or night map style in step with
 * preferences, and runs the places overlay and the per-mode layer visibility. Geo links and shared
 * text with coordinates become named stops and move the camera there; shared or viewed files go to
 * openFile. Loading a style is asynchronous: once the new style is applied, layer visibility and
 * the places source are set up again on it. refreshPlaces needs both map and style to be set. It
 * keeps at most one loading job, so only the latest viewport's places reach the layer.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection

// Part of MapActivity: handles incoming intents, night-mode checks, the places layer
// and layer visibility. Members used here and declared in other parts:
//   private fun addStop(s: Stop)
//   private fun openFile(uri: Uri)
class MapActivity : AppCompatActivity(), LocationListener {

    private lateinit var binding: ActivityMapBinding
    private lateinit var prefs: Prefs
    internal lateinit var mode: Mode
    private var map: MapLibreMap? = null
    internal var style: Style? = null
    private var lastLocation: Location? = null
    /**
     * Milliseconds of the last night evaluation; starting at 0 lets the first unforced check run.
     */
    private var lastNightCheck = 0L
    /**
     * Whether the loaded style is the night one; a reload happens only when wantNight disagrees
     * with it.
     */
    internal var night = false
    /**
     * Whether the place layers are currently visible, so their visibility is set only when it
     * changes.
     */
    private var placesShown = false
    /**
     * The running places load, cancelled whenever a newer one starts or the layer turns off.
     */
    private var placesJob: Job? = null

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
        "on" -> true
        "auto" -> Night.isNight(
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
            // The style JSON is built on the IO dispatcher. The map captured as m at call time
            // receives it.
            val json = withContext(Dispatchers.IO) { MapStyle.json(this@MapActivity, night) }
            m.setStyle(Style.Builder().fromJson(json)) { loaded ->
                style = loaded
                // A freshly loaded style has its own layers and sources, so visibility and places
                // must be applied again.
                applyVisibility()
                refreshPlaces()
            }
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
                s.getSourceAs<GeoJsonSource>("places")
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
                buildPlaceFeatures(db, bbox, this@MapActivity)
            }
            // Reads the style when the job finishes, so features go to whichever style is current
            // then, and are dropped if it is null.
            this@MapActivity.style
                ?.getSourceAs<GeoJsonSource>("places")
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

}
