/*
 * Holds a transit stop's renamable name, position and optional id.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

class TStop(var name: String, val at: LatLng, val id: String = "")
