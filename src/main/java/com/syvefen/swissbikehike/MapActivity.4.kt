/*
 * Shows a map whose location puck, camera following, search-result pins and place cards are driven
 * by fixes this activity receives itself as the platform location listener. startLocation
 * registers for updates and seeds the first fix. onLocationChanged drops shadowed network fixes,
 * derives a speed and a held bearing, stores lastLocation and pushes it into the map's location
 * component once enableLocationLayer has activated it. setFollow, zoomBy and showResults share the
 * follow, nav, mode and lastLocation state, and follow modes only work after activation and a
 * first fix.
 */
package com.syvefen.swissbikehike

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import java.util.Locale
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.LocationComponentActivationOptions
import org.maplibre.android.location.LocationComponentOptions
import org.maplibre.android.location.OnCameraTrackingChangedListener
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.location.modes.RenderMode
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

class MapActivity :
    AppCompatActivity(),
    LocationListener {
    private lateinit var binding: ActivityMapBinding
    /**
     * Read by onLocationChanged and setFollow, so it must be assigned before the first fix
     * arrives, or the lateinit access throws.
     */
    internal lateinit var mode: Mode
    private var map: MapLibreMap? = null
    internal var style: Style? = null

    private var picking: String? = null
    /**
     * Reset to 0 when the user pans (tracking dismissed) and when showResults fits the view, and
     * read by zoomBy to pick its zoom path.
     */
    private var follow = 0 // 0 none, 1 follow, 2 compass
    /**
     * Selects the arrow puck, the GPS render mode, the zoom floor of 17 and the panel padding, and
     * stops altitude updates.
     */
    internal var nav = false
    private var lastLocation: Location? = null
    /**
     * Wall-clock time of the last GPS fix, passed to Fixes.shadowed to decide whether a network
     * fix is still wanted.
     */
    private var lastGpsAt = 0L
    private var heldBearing: Float? = null // puck direction, when we know it
    private var prevFix: Location? = null // last fix good enough to trust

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
        val gm = mode == Mode.BIKE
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
        val moving = mps >= (if (gm) 1.8f else 0.8f) &&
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
        val z = if (nav) maxOf(keep, 17.0) else keep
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
        style?.getSourceAs<GeoJsonSource>("results")?.setGeoJson(FeatureCollection.fromFeatures(feats))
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
        style?.getSourceAs<GeoJsonSource>("results")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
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
        // The pin action exists only when pin is true; the main button closes the card and picks
        // the place, and losing the bubble redraws the pin strip and favourites.
        PlaceCard.show(
            this, PlaceInfo.of(ctx, place), from,
            pinAction = if (pin) R.string.place_pin to { addStop(Stop(place.at, place.label(ctx), "poi", line)) } else null,
            but = {
                PlaceCard.close()
                placePicked(place.label(ctx), place.at, "poi", line)
            },
            onBubbleLost = {
                updatePinStrip()
                drawFavourites()
            },
        )
        return true
    }

    companion object
}
