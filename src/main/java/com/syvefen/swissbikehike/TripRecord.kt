/*
 * Describes one saved trip for the history list and formats it as a two-line label.
 */
package com.syvefen.swissbikehike

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// one entry in the trip history
class TripRecord(
    val startedAt: Long,
    val mode: Mode,
    val dest: String,
    val distanceM: Int,
    val seconds: Int,
    val file: String,   // name of the .gpx file in the trips folder
) {
    /**
     * The first line holds the start minute and mode name, the second the destination, distance
     * and duration via Fmt.
     */
    fun label() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(startedAt)) +
            "  ${mode.name}\n$dest  ·  ${Fmt.km(distanceM)} km  ${Fmt.hm(seconds)}"
}
