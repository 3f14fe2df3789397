/*
 * Deletes only regions listed as legacy, then refreshes the offline view.
 */
package com.syvefen.swissbikehike

// Removes the legacy offline map regions.
internal suspend fun deleteOldOffline(activity: MenuActivity) {
    OfflineMaps.legacy(activity).forEach { OfflineMaps.delete(it) }
    activity.refreshOffline(false)
}
