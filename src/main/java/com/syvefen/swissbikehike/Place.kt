package com.syvefen.swissbikehike

import android.content.Context
import org.maplibre.android.geometry.LatLng

/** One thing on the map. */
class Place(
    val index: Int,
    val name: String,
    val at: LatLng,
    val cat: Places.Cat,
    val extras: Map<String, String>,
) {
    fun label(ctx: Context): String = name.takeUnless { it.isBlank() } ?: ctx.getString(cat.label)
}
