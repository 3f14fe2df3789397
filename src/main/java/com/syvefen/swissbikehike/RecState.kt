/*
 * An immutable snapshot of a recording that the service publishes. Its defaults describe an idle
 * recorder with no track.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

class RecState(
    val running: Boolean = false,
    val mode: Mode = Mode.WALK,
    val points: List<LatLng> = emptyList(),
    val distanceM: Double = 0.0,
    val startedAt: Long = 0,
    val lastSaved: String? = null,   // file display name once saved
)
