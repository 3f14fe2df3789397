/*
 * Maps each travel mode to a routing profile name; WALK and TRANSIT share the same profile.
 */
package com.syvefen.swissbikehike

// Travel modes and the routing profile each one uses.
enum class Mode(val profile: String) {
    BIKE("trekking"),
    WALK("hiking-mountain"),
    TRANSIT("hiking-mountain");

    companion object {
        // Resolves a mode name, defaulting to WALK for anything unknown.
        fun of(name: String?): Mode = entries.firstOrNull { it.name == name } ?: WALK
    }
}
