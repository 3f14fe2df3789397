/*
 * A planned route as it is shown, saved and shared: a bike/walk trip or a transit journey between
 * two stops, with its departure and the file it is saved in (blank until saved).
 */
package com.syvefen.swissbikehike

class Itinerary(
    val mode: Mode,
    val from: Stop,
    val to: Stop,
    val depart: Long,
    val trip: Trip?,
    val journey: Journey?,
    val file: String = "",
) {
    val title: String get() = "${from.name} → ${to.name}"
    /** The journey's arrival, else departure plus the trip's travel time. */
    val arrive: Long get() = journey?.arr ?: (depart + (trip?.seconds ?: 0) * 1000L)
}
