/*
 * Fetches one Swiss tour and its track points in a single guarded call.
 */
package com.syvefen.swissbikehike

// Loads the Swiss tour at the given index together with its track; any failure gives null
internal suspend fun foundSwissTour(activity: MapActivity, id: Int): Pair<SwissTour, List<TrackPoint>>? = try {
    // An index outside the tour list throws and so yields null.
    val tour = SwissTours.load(activity).tours[id]
    tour to SwissTours.line(activity, tour)
} catch (e: Throwable) { null }
