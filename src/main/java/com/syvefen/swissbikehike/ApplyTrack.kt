/*
 * Replaces the activity's current route with one built from an imported track, clearing old route
 * state and swapping in the track's stops.
 */
package com.syvefen.swissbikehike

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Turns a loaded track into a trip, looks up its street names off the main thread and shows it, starting from the track's first point
internal suspend fun applyTrack(
    track: Track?,
    keep: Imported?,
    activity: MapActivity,
    name: String,
    seconds: Int,
) {
    // The Imported record is attached to the trip, and a null track leaves the trip null.
    val trip = track?.let { Trip.fromTrack(it, name, seconds) }; trip?.keep = keep
    if (trip == null) { Toast.makeText(activity, R.string.no_track_in_file, Toast.LENGTH_SHORT).show(); return }
    trip.names = withContext(Dispatchers.Default) { streetNames(activity, trip) }
    // The start stop is named from its coordinates.
    activity.routeFrom = Stop(trip.points.first(), Favourites.coordsName(trip.points.first().latitude, trip.points.first().longitude))
    activity.routeDepart = System.currentTimeMillis(); activity.choices = emptyList()
    if (activity.nav) { activity.stopNav(); activity.exitNavUi() } // end a running navigation first
    // Old stops are replaced, not merged, before they are drawn.
    activity.stops.clear(); activity.stops.addAll(trip.stops)
    activity.drawStops()
    activity.setTrip(trip, true)
}
