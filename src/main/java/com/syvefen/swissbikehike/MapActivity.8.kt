/*
 * Shows a trip or a journey on a MapLibre map by writing GeoJSON into the style sources "route",
 * "journey" and "journey-pts", and keeps the bottom distance readout and preview panel in step
 * with them. Setting a trip drops any journey, and the preview closes only once neither is shown.
 * Files are read on Dispatchers.IO inside lifecycleScope and drawn back on the main thread. Every
 * drawing call passes through the nullable style, so nothing is drawn until a style has been
 * assigned.
 */
package com.syvefen.swissbikehike

import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * As a LocationListener it holds lastLocation, the position that remaining() measures the trip
 * from.
 */
class MapActivity : AppCompatActivity(), LocationListener {

    companion object

    private lateinit var b: ActivityMapBinding
    private var map: MapLibreMap? = null
    /**
     * While this is null, every getSourceAs call below is skipped through ?., so drawing and
     * clearing do nothing.
     */
    internal var style: Style? = null
    private var lastLocation: Location? = null
    /**
     * When true, setTrip keeps keptFile and may show the elevation profile, and clearTrip ends
     * navigation first.
     */
    internal var nav = false
    private var keptFile: String = ""
    /**
     * After setTrip at most one of trip and journey is non-null; remaining() checks journey first.
     */
    internal var trip: Trip? = null
    internal var journey: Journey? = null
    internal val stops = ArrayList<Stop>()
    internal var choices: List<Journey> = emptyList()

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
        style?.getSourceAs<GeoJsonSource>("journey")?.setGeoJson(FeatureCollection.fromFeatures(segs))
        style?.getSourceAs<GeoJsonSource>("journey-pts")?.setGeoJson(FeatureCollection.fromFeatures(pts))
    }

    /**
     * Empties both journey sources, leaving the trip's "route" source untouched.
     */
    private fun clearJourneyDrawing() {
        style?.getSourceAs<GeoJsonSource>("journey")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        style?.getSourceAs<GeoJsonSource>("journey-pts")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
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
        b.profile.set(t)
        // For example, a trip with elevation opened outside navigation still gets its profile set
        // but keeps it hidden.
        b.profile.visibility = if (nav && t.hasElevation) View.VISIBLE else View.GONE
        b.lDist.text = getString(R.string.togo)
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
        b.preview.post {
            val dp = resources.displayMetrics.density
            // With density 2, strips at top 40 and height 100, top is 40 + 100 + 112 = 252;
            // anything below 200 is raised to 200. The padding order is left, top, right, bottom.
            val top = b.strips.top + b.strips.height + (56 * dp).toInt()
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
            val r = withContext(Dispatchers.IO) { readTours(uri) }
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
        lifecycleScope.launch { loadSwiss(reverse, id) }
    }

    private fun showTour(tour: Tour, reverse: Boolean) {
        lifecycleScope.launch {
            val track = withContext(Dispatchers.IO) { loadTrack(tour) }
                ?.let { if (reverse) Track(it.name, it.points.reversed()) else it }
            // Shown with zero seconds and nothing to keep.
            showTrack(track, tour.name, 0, null)
        }
    }

    /** Shows a loaded track under the given name. */
    internal fun showTrack(track: Track?, name: String, seconds: Int, keep: Imported?) {
        lifecycleScope.launch { applyTrack(track, keep, name, seconds) }
    }

    private fun showTrip(f: File) {
        lifecycleScope.launch {
            val pts = withContext(Dispatchers.IO) { readPoints(f) }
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
        b.lDist.text = getString(R.string.dist); updatePinStrip(); updateDist()
    }

    private fun clearTripDrawing() {
        style?.getSourceAs<GeoJsonSource>("route")?.setGeoJson(FeatureCollection.fromFeatures(emptyList()))
        // only close the panel if no journey is shown in it
        if (journey == null) hidePreview()
        // The profile is hidden and given no trip, matching the cleared route.
        b.profile.visibility = View.GONE; b.profile.set(null)
    }

    internal fun drawTrip(t: Trip) {
        style?.getSourceAs<GeoJsonSource>("route")?.setGeoJson(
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
        val here = lastLocation ?: return t.distanceM
        // For example, a trip whose last cumulative value is 12000 with 4500 done returns 7500.
        return t.cum[t.cum.size - 1] - t.along(LatLng(here.latitude, here.longitude)).doneM
    }

    private fun updateDist() {
        val s = RecordService.state.value
        // nothing selected → the live service's odometer, blank until recording
        b.vDist.text = when {
            // With a trip or journey set, the readout shows remaining() instead of the odometer.
            trip == null && journey == null -> if (s.running) Fmt.km(s.distanceM) else "--"
            else -> Fmt.km(remaining())
        }
    }


}
