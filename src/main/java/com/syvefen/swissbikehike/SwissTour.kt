/*
 * Holds one tour record with its stats, endpoints, and the offset and byte length of its data,
 * plus derived search text and category.
 */
package com.syvefen.swissbikehike

class SwissTour(
    val id: Int,
    val land: String,
    /** 'h' marks a barrier-free tour */
    val kind: Char,
    val nr: String,
    val name: String,
    val stage: Int,
    val of: Int,
    val from: String,
    val to: String,
    val metres: Int,
    val up: Int,
    val down: Int,
    val fit: Int,
    val tech: Int,
    val minutes: Int,
    val back: Int,
    val loop: Boolean,
    val lat: Double,
    val lon: Double,
    val lat2: Double,
    val lon2: Double,
    val offset: Long,
    val bytes: Int,
) {
    /**
     * Folded once, on first use, from the name, endpoints and number.
     */
    val words: String by lazy { SwissTours.fold("$name $from $to $nr") }

    /**
     * Any land other than mtb or bike counts as walk.
     */
    val tourKind: String get() = when (land) {
        SwissTours.MTB -> Tours.MTB
        SwissTours.BIKE -> Tours.BIKE
        else -> Tours.WALK
    }

    val barrierFree: Boolean get() = kind == 'h'
}
