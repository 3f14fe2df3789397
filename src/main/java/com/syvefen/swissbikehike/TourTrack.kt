package com.syvefen.swissbikehike

// Loads a tour's track
internal suspend fun tourTrack(activity: MapActivity, tour: Tour): Track? = Tours.track(activity, tour)
