/*
 * Hosts a MapLibre map view, forwards the activity lifecycle to it and takes location fixes as a
 * LocationListener. The fields nav, follow and picking hold the UI mode, and exitNavUi switches
 * the layout back from navigation to browsing. Recording is left to RecordService, whose state
 * comes back through onRecState to restyle the record button and redraw the "track" source.
 * Location updates start on resume and stop on pause, where the camera and visible bounds are also
 * stored in prefs.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

class MapActivity : AppCompatActivity(), LocationListener {
    companion object
    private lateinit var binding: ActivityMapBinding
    private lateinit var prefs: Prefs
    private var map: MapLibreMap? = null
    internal var style: Style? = null
    internal lateinit var mode: Mode

    private var follow = 0
    private var lastLocation: Location? = null
    internal var nav = false
    private var picking: String? = null

    /**
     * Registered while the activity is being built, as registerForActivityResult requires. The
     * callback only starts location updates when hasLocation() passes, so a denial leaves location
     * off without any message.
     */
    private val askPermissions: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (hasLocation()) startLocation()
        }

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
        val src = style?.getSourceAs<GeoJsonSource>("track") ?: return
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
            prefs.setCamera(Triple(cp.target ?: LatLng(46.52, 6.63), cp.zoom, cp.bearing))
            prefs.setLastBounds(it.projection.visibleRegion.latLngBounds)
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
}
