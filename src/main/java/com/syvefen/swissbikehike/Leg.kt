/*
 * Holds one journey segment between two TStop values, whose departure and arrival times change
 * only together through setTimes, while the path can be reassigned directly.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

class Leg(
    val ride: Boolean,
    val from: TStop,
    val to: TStop,
    dep: Long,
    arr: Long,
    val kind: Int,
    val line: String,
    val headsign: String,
    val platDep: String,
    val platArr: String,
    val stops: List<Pair<TStop, Long>>,
    path: List<LatLng>
) {
    var dep: Long = dep
        private set
    var arr: Long = arr
        private set
    var path: List<LatLng> = path

    fun setTimes(dep: Long, arr: Long) {
        this.dep = dep
        this.arr = arr
    }

    /**
     * Integer division truncates toward zero, so a 90,500 difference gives 90; a negative
     * difference gives negative seconds.
     */
    val seconds: Int
        get() = ((arr - dep) / 1000L).toInt()
}
