/*
 * Stores one saved tour's file, distances, climbs, origin and position; with copies it, changing
 * only the name and kind.
 */
package com.syvefen.swissbikehike

class Tour(
    val file: String,
    val name: String,
    val kind: String,
    val distanceM: Int,
    val ascendM: Int,
    val descendM: Int,
    val addedAt: Long,
    /** Where the file came from. */
    val source: String,
    val lat: Double,
    val lon: Double,
    val hash: String,
) {
    fun with(name: String = this.name, kind: String = this.kind) =
        Tour(file, name, kind, distanceM, ascendM, descendM, addedAt, source, lat, lon, hash)
}
