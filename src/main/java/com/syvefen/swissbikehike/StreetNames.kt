package com.syvefen.swissbikehike

// The street names along the trip, one per turn
internal suspend fun streetNames(activity: MapActivity, trip: Trip): List<String> =
    Streets.names(activity, trip.points, trip.turns)
