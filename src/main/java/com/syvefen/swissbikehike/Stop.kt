package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

/** A named place on the map; [kind] defaults to "coords", [detail] is extra text shown with it. */
class Stop(val at: LatLng, val name: String, val kind: String = "coords",
    val detail: String = "")
