/*
 * One public-transport journey: its legs in travel order (walks and rides) and whether it came
 * from the offline timetable. Times, changes and the destination are read off the legs.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

class Journey(val legs: List<Leg>, val offline: Boolean) {
    val dep: Long get() = legs.first().dep
    val arr: Long get() = legs.last().arr
    val seconds: Int get() = ((arr - dep) / 1000L).toInt()
    /** rides minus one, never below zero */
    val changes: Int get() = (legs.count { it.ride } - 1).coerceAtLeast(0)
    val firstRide: Leg? get() = legs.firstOrNull { it.ride }
    val destination: TStop get() = legs.last().to
    val points: List<LatLng> get() = legs.flatMap { it.path }

    companion object {
        fun clock(t: Long): String = Itineraries.clock(t)

        /** GTFS route type (basic or extended) → our vehicle kind:
         *  0 walk, 1 train, 2 tram/metro, 3 bus, 4 boat, 5 lift. */
        fun kindOf(routeType: Int): Int = when (routeType) {
            0, 1 -> 2
            2, 12 -> 1
            3, 11 -> 3
            4 -> 4
            5, 6, 7 -> 5
            in 100..199 -> 1
            in 200..299, in 700..799, 800 -> 3
            in 400..499, in 900..999 -> 2
            in 1000..1299 -> 4
            in 1300..1499 -> 5
            else -> 1
        }

        /** transport.opendata.ch category ("IC", "S", "B", "T", "BAT", "FUN", …) → vehicle kind. */
        fun kindOfCategory(cat: String): Int = when (cat.uppercase()) {
            "T", "TRAM", "M", "METRO" -> 2
            "B", "BUS", "NFB", "KB", "EXB", "BN", "NB", "TX", "EV" -> 3
            "BAT", "FAE", "BAV", "SHIP" -> 4
            "FUN", "GB", "PB", "SL", "LB", "CC", "ASC" -> 5
            "" -> 0
            else -> 1
        }

        /** Line colour on the map for a vehicle kind. */
        fun colour(kind: Int): String = when (kind) {
            1 -> "#E30613"
            2 -> "#2E7D32"
            3 -> "#F9A825"
            4 -> "#1565C0"
            5 -> "#6A1B9A"
            else -> "#555555"
        }
    }
}
