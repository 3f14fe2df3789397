package com.syvefen.swissbikehike

// A place as a saved favourite of kind "poi"
internal suspend fun placeToFav(place: Place, activity: MapActivity, detail: String): Fav =
    Fav(place.label(activity), place.at.latitude, place.at.longitude, "poi", detail)
