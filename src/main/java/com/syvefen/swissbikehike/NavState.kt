package com.syvefen.swissbikehike

import android.location.Location

/**
 * The navigation state as one immutable value.
 */
class NavState(
    val running: Boolean = false,
    val mode: Mode = Mode.BIKE,
    val trip: Trip? = null,
    val tripVersion: Int = 0,
    val location: Location? = null,
    val doneM: Double = -1.0,
    val leftM: Double = -1.0,
    val next: Router.Turn? = null,
    val toTurnM: Double = 0.0,
    val after: Router.Turn? = null,
    val afterM: Double = 0.0,
    val arrived: Boolean = false,
    val offM: Double = 0.0,
    val rerouting: Boolean = false,
    val eta: String = "",
    val kept: TripRecord? = null,
    val journey: Journey? = null,
    val guide: Guide? = null,
)
