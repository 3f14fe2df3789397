/*
 * Orders departures by time using compareValues, earliest first.
 */
package com.syvefen.swissbikehike

class DepartureTimeComparator : Comparator<Planner.Departure> {
    override fun compare(a: Planner.Departure, b: Planner.Departure) = compareValues(a.time, b.time)
}
