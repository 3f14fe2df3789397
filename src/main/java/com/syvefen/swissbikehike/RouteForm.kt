package com.syvefen.swissbikehike

/** Inputs and result of a route search. */
class RouteForm(
    var from: Stop? = null,
    var to: Stop? = null,
    var depart: Long = 0,
    var result: Itinerary? = null,
)
