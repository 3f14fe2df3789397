/*
 * Keeps an ordered list of pinned stops, draws them and the saved favourites into GeoJSON sources
 * of the loaded map style, and shows a strip for the last stop with route, departures, save and
 * drop buttons. Any change to the stops discards a computed trip or transit journey. Each such
 * change clears its drawing and resets the distance label before the stops are redrawn. Departures
 * and closures are loaded in lifecycleScope coroutines. A counter makes sure only the newest
 * closure request updates the map.
 */
package com.syvefen.swissbikehike

import android.location.LocationListener
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityMapBinding
import kotlinx.coroutines.launch
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * The map screen.
 */
class MapActivity : AppCompatActivity(), LocationListener {

    companion object

    /**
     * Must be assigned before any method here runs, because every one of them reads views through
     * it.
     */
    private lateinit var b: ActivityMapBinding
    private lateinit var mode: Mode
    /**
     * Both stay null until the map and its style are ready; drawing calls go through safe calls
     * and do nothing in the meantime.
     */
    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * The order is the route order: the last entry drives the pin strip, and index plus one
     * becomes the map label.
     */
    private val stops = mutableListOf<Stop>()
    private var trip: Trip? = null            // planned route
    private var journey: Journey? = null      // public-transport journey
    /**
     * While true, the pin strip is hidden and departures offer no set-destination button.
     */
    private var nav = false                   // is navigation active


    /**
     * A GPX-loaded trip is cleared completely first; any other trip or journey is dropped because
     * it no longer matches the new stop list.
     */
    private fun addStop(s: Stop) {
        if (trip?.fromGpx == true) clearTrip()
        stops.add(s)
        // The label is reset before updateDist runs, so the distance is written onto the plain
        // label.
        if (trip != null) { trip = null; clearTripDrawing(); b.lDist.text = getString(R.string.dist); updateDist() }
        if (journey != null) { journey = null; clearJourneyDrawing(); b.lDist.text = getString(R.string.dist); updateDist() }
        drawStops(); updatePinStrip()
    }

    /**
     * Does nothing when the list is empty; otherwise it mirrors addStop by dropping a stale trip
     * or journey.
     */
    private fun dropLastStop() {
        if (stops.isEmpty()) return
        stops.removeAt(stops.size - 1)
        if (trip != null) { trip = null; clearTripDrawing(); b.lDist.text = getString(R.string.dist); updateDist() }
        if (journey != null) { journey = null; clearJourneyDrawing(); b.lDist.text = getString(R.string.dist); updateDist() }
        drawStops(); updatePinStrip()
    }

    /**
     * Each favourite becomes a point carrying its name in property "n" on the "favs" source.
     */
    private fun drawFavourites() {
        val fs = Favourites.list(this).map {
            Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)).apply { addStringProperty("n", it.name) }
        }
        style?.getSourceAs<GeoJsonSource>("favs")?.setGeoJson(FeatureCollection.fromFeatures(fs))
    }

    /**
     * Numbers appear only when there are several stops: three stops get "1", "2" and "3", while a
     * lone stop gets an empty label.
     */
    private fun drawStops() {
        val fs = stops.mapIndexed { i, s ->
            Feature.fromGeometry(Point.fromLngLat(s.at.longitude, s.at.latitude))
                .apply { addStringProperty("n", if (stops.size > 1) (i + 1).toString() else "") }
        }
        (style?.getSourceAs<GeoJsonSource>("pin"))?.setGeoJson(FeatureCollection.fromFeatures(fs))
    }

    private fun updatePinStrip() {
        val s = stops.lastOrNull()
        // The strip is hidden when there are no stops or while navigating.
        if (s == null || nav) { b.pinStrip.visibility = View.GONE; return }
        b.pinStrip.visibility = View.VISIBLE
        val fav = Favourites.find(this, s.at.latitude, s.at.longitude)
        // With 3 stops, the prefix is the stop_n text for 3 followed by two spaces; a single stop
        // gets no prefix.
        val prefix = if (stops.size > 1) "${getString(R.string.stop_n, stops.size)}  " else ""
        // A favourite's name overrides the stop name, and the detail is shown only for non-transit
        // kinds. Blank parts are dropped and the rest are joined on new lines.
        b.pinLabel.text = prefix + listOfNotNull(fav?.name ?: s.name, s.detail.takeIf { s.kind != "stop" }).filter { it.isNotBlank() }.joinToString("\n")
        b.btnSave.text = if (fav != null) "★ ${getString(R.string.fav_one)}" else "☆ ${getString(R.string.fav_one)}"
        b.btnSave.isActivated = fav != null
        b.btnDrop.visibility = View.VISIBLE
        // Routing and departures are offered only before a trip or journey exists, and departures
        // only for kind "stop".
        b.btnRoute.visibility = if (trip == null && journey == null) View.VISIBLE else View.GONE
        b.btnDepartures.visibility = if (s.kind == "stop" && trip == null && journey == null) View.VISIBLE else View.GONE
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
                    // This local b shadows the binding field inside this block.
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

    private var closureAsk = 0

    private fun showClosuresAt(p: LatLng) {
        val m = map ?: return
        // Nothing is fetched below zoom 10.
        if (m.cameraPosition.zoom < 10.0) return
        val ids = if (mode == Mode.BIKE) listOf("ch.astra.veloland-sperrungen_umleitungen",
                                                "ch.astra.mountainbikeland-sperrungen_umleitungen")
                  else listOf("ch.astra.wanderland-sperrungen_umleitungen")
        // The view size is converted from pixels to dp and never falls below 1.
        val wDp = (b.map.width / resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val hDp = (b.map.height / resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val box = m.projection.visibleRegion.latLngBounds
        // Each call takes a new ticket. A coroutine whose ticket is no longer the latest discards
        // its result, so overlapping taps cannot show stale closures.
        val myAsk = ++closureAsk
        lifecycleScope.launch {
            // the closures in view, and the labels of those covering p
            val near = ArrayList<String>()
            val maskFc = FeatureCollection.fromFeatures(ids.flatMap { id ->
                val fc = Geo.pbfFeatures(ClosureOverlay.FILL, ClosureOverlay.OUTLINE, p, id, box, wDp, hDp)
                // A collection with null features adds nothing. Non-polygon features still go to
                // the mask but are never tested for containing p.
                for (f in fc.features() ?: return@flatMap emptyList()) {
                    val poly = f.geometry() as? org.maplibre.geojson.Polygon ?: continue
                    if (Geo.inPolygon(p, poly)) near += f.getStringProperty(ClosureOverlay.LABEL).orEmpty()
                }
                fc.features().orEmpty()
            })
            // a newer request has been made meanwhile
            if (myAsk != closureAsk) return@launch
            (style?.getSourceAs<GeoJsonSource>("closed-mask"))?.setGeoJson(maskFc)
            // show at most one line
            near.firstOrNull { it.isNotBlank() }?.let { w -> infoNotice(arrayOf(getString(R.string.closure_at, w)), p.latitude) }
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

}
