/*
 * One recorded or imported track point: position, elevation (NaN when unknown) and time (epoch
 * ms, 0 when unknown).
 */
package com.syvefen.swissbikehike

class TrackPoint(val lat: Double, val lon: Double, val ele: Double, val time: Long)
