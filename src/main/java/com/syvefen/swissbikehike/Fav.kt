package com.syvefen.swissbikehike

/**
 * A saved place. `kind` defaults to "place" and `detail` to an empty string.
 */
class Fav(val name: String, val lat: Double, val lon: Double,
          val kind: String = Favourites.PLACE, val detail: String = "") {
    /** Same spot: within roughly 2 m. */
    fun near(lat: Double, lon: Double) =
        Math.abs(this.lat - lat) < 0.00002 && Math.abs(this.lon - lon) < 0.00003
}
