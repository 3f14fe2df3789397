/*
 * Lets the user favourite or share a point and plan a route from the current GPS fix, or the map
 * centre, through the chosen stops. go() checks the mode and whether offline routing data is
 * ready, records the start point and departure time, and hands off to computeRoute. computeRoute
 * runs Router in a coroutine and passes the result to setTrip. The routing flag keeps requests
 * from overlapping, and favourite changes redraw the pin strip and favourite markers.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.util.Locale
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

class MapActivity : AppCompatActivity(), LocationListener {

    /**
     * Must be assigned before go() runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mode: Mode

    private var map: MapLibreMap? = null

    internal val stops = ArrayList<Stop>()
    internal var trip: Trip? = null
    internal var choices: List<Journey> = emptyList()
    internal var routeFrom: Stop? = null
    internal var routeDepart = 0L
    private var lastLocation: Location? = null

    /**
     * True while a route request is in flight; computeRoute ignores new requests until it is
     * cleared.
     */
    private var routing = false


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

    companion object
}
