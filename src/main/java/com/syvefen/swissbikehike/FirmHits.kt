/*
 * Reads the place that fillSearchHits stores in where, and falls back to activity.near when there
 * is none. It passes 12 to Firms.search and keeps each Firms record in the hit.
 */
package com.syvefen.swissbikehike

import kotlin.jvm.internal.Ref

/* Firms matching the query around the named town, or around the map centre
   when the query names no town; listed as hits of kind "firm". */
internal fun firmHits(
    where: Ref.ObjectRef<Places.Where?>,
    activity: SearchActivity,
    firms: Firms,
    q: String,
): List<SearchActivity.Hit> {
    val at = where.element?.town?.at ?: activity.near
    return firms.search(q, at.latitude, at.longitude, 12).map { f ->
        SearchActivity.Hit(f.name, f.lat, f.lon, Favourites.FIRM, f.address,
            away = activity.awayOf(f.lat, f.lon), firm = f)
    }
}
