/*
 * Pauses and clears the run first, then deletes the offline map regions, map files and every pack,
 * and clears the newer set.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Wipes the offline maps and map files, the routing segments, timetable, places and tours.
internal suspend fun deleteOffline(activity: MenuActivity) {
    Offline.pause(activity)
    Offline.clearRun(activity)
    OfflineMaps.list(activity).forEach { OfflineMaps.delete(it) }
    // Files are deleted on the IO dispatcher before the map-complete flag is reset.
    withContext(Dispatchers.IO) { deleteMapFiles(activity) }
    Offline.setMapComplete(activity, false)
    Segments.delete(activity)
    Timetable.delete(activity)
    PlacesPack.delete(activity)
    ToursPack.delete(activity)
    activity.newer.clear()
    activity.refreshOffline(false)
}
