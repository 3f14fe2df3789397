/*
 * Saves a hit as a Fav; its away and firm values are dropped.
 */
package com.syvefen.swissbikehike

fun firmFav(h: SearchActivity.Hit) = Fav(h.label, h.lat, h.lon, h.kind, h.detail)
