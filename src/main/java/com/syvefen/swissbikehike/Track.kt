/*
 * Holds a named point list; latLngs builds a new MapLibre coordinate list on every read.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

class Track(val name: String, val points: List<TrackPoint>) {
    val latLngs: List<LatLng> get() = points.map { LatLng(it.lat, it.lon) }
}
