/*
 * Turns places inside the visible box into GeoJSON point features for the map. Each feature holds
 * its data in the short string keys n, c and d.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

// Map features for the places in the box (at most 600), carrying the
// name, group colour and description as props.
fun MapActivity.placeFeatures(
    places: Places,
    bb: LatLngBounds
): List<Feature> {
    // Bounds are passed as south, west, north, east, followed by the Places.ON_MAP filter and a
    // cap of 600 places.
    return places.inBox(
        bb.latitudeSouth,
        bb.longitudeWest,
        bb.latitudeNorth,
        bb.longitudeEast,
        Places.ON_MAP, 600
    ).map { place ->
        Feature.fromGeometry(
            Point.fromLngLat(
                place.at.longitude, place.at.latitude
            )
        ).apply {
            addStringProperty("n", place.label(this@placeFeatures))
            addStringProperty(
                "c",
                Places.GROUP_COLOURS[place.cat.group]
            )
            // One-line description: category first, then the place's details.
            addStringProperty(
                "d", listOf(
                    Places.categoryText(this@placeFeatures, place)
                ).plus(
                    Places.describe(this@placeFeatures, place)
                ).joinToString(" · ")
            )
        }
    }
}
