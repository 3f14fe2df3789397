/*
 * Loads a tour off the main thread, titles it from its name and end points, and shows its track,
 * possibly reversed.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Shows a Swiss tour's track on the map, in either direction
internal suspend fun showSwiss(reverse: Boolean, activity: MapActivity, id: Int) {
    // No tour or a failed load just returns without showing anything.
    val (tour, raw) = withContext(Dispatchers.IO) { foundSwissTour(activity, id) } ?: return
    val routeTitle = if (tour.loop) tour.from else {
        // the reversed route swaps the end names too
        val (head, tail) = if (reverse) tour.to to tour.from else tour.from to tour.to
        "$head → $tail"
    }
    // The name is prefixed only when it adds something to the route title.
    val title = if (tour.name.isBlank() || tour.name == routeTitle) routeTitle else "${tour.name}: $routeTitle"
    val coords = if (reverse) raw.reversed() else raw
    // The duration uses the return minutes when reversed, converted to seconds.
    activity.showTrack(Track(title, coords), title, (if (reverse) tour.back else tour.minutes) * 60, Imported(title, tour.tourKind, coords))
}
