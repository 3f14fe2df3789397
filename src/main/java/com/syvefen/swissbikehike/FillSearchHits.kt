/*
 * Fills caller-owned lists in place instead of returning them. Category hits are added only for a
 * non-empty set; tagged features and name matches are found around activity.near. The place parsed
 * from the query is written into where, so later steps such as firmHits can read it. Only when a
 * place is found are the town lists filled, with each hit carrying its distance from
 * awayOf.
 */
package com.syvefen.swissbikehike

import kotlin.jvm.internal.Ref

/* The search pipeline, filling the prepared hit lists: features of the given
   categories, tagged features and name matches near the map centre, and, when
   the query names a place ("what where"), matches in and around that town.
   Returns null when the query names no place. */
internal fun fillSearchHits(
    cats: Set<Places.Cat>,
    catHits: ArrayList<SearchActivity.Hit>,
    activity: SearchActivity,
    pack: Places,
    tagHits: ArrayList<SearchActivity.Hit>,
    q: String,
    fq: String,
    nameHits: ArrayList<SearchActivity.Hit>,
    where: Ref.ObjectRef<Places.Where?>,
    townNames: ArrayList<SearchActivity.Hit>,
    townAround: ArrayList<SearchActivity.Hit>,
): Boolean? {
    if (cats.isNotEmpty()) catHits.addAll(
        activity.nearbyOf(pack, cats, 12).map { activity.hitOf(it) })
    tagHits.addAll(pack.nearbyTagged(
        activity.near.latitude, activity.near.longitude, q, activity.kindsOf(fq)
    ).map { activity.hitOf(it) })
    nameHits.addAll(pack.search(q,
        activity.near.latitude, activity.near.longitude, 15
    ).map { activity.hitOf(it) })
    where.element = pack.where(q)
    // Copied to a local because the mutable element field of a Ref cannot be smart-cast to
    // non-null.
    val w = where.element
    // A non-null result is the return value of the last addAll: true only when tagged features
    // were found around the town.
    return if (w != null) {
        val at = w.town.at
        // name matches around the town
        townNames.addAll(pack.search(w.what, at.latitude, at.longitude, 15, Places.TOWN_M
        ).map { activity.hitOf(it, activity.awayOf(it)) })
        // places of the phrase's categories around the town
        val townCats = activity.catsOf(w.what)
        if (townCats.isNotEmpty()) townAround.addAll(pack.nearby(
            at.latitude, at.longitude, 2000.0, townCats, 12, Places.TOWN_M
        ).map { activity.hitOf(it, activity.awayOf(it)) })
        // tagged features around the town
        townAround.addAll(pack.nearbyTagged(
            at.latitude, at.longitude, w.what, activity.kindsOf(w.what)
        ).map { activity.hitOf(it, activity.awayOf(it)) })
    } else null
}
