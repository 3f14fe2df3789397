/*
 * Reads the wanted parts before pausing and clearing the run. It then deletes each pack's and each
 * segment mode's partial file with its .tag sidecar and refreshes the offline view.
 */
package com.syvefen.swissbikehike

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stops an in-progress download and removes its partial files, leaving finished downloads
// untouched. Map partials are deleted only when the map was among the wanted parts.
internal suspend fun cancelOffline(activity: MenuActivity) {
    val parts = Offline.wanted(activity)
    Offline.pause(activity)
    Offline.clearRun(activity)
    if (Offline.Part.MAP in parts) withContext(Dispatchers.IO) {
        deleteMapParts(activity)
    }
    for (pack in listOf(Timetable, PlacesPack, FirmsPack, ToursPack)) {
        // The .tag sidecar sits beside the partial file, at its path plus .tag.
        pack.part(activity).let { it.delete(); File(it.path + ".tag").delete() }
    }
    for (mode in Segments.names) {
        Segments.part(activity, mode).let { it.delete(); File(it.path + ".tag").delete() }
    }
    activity.refreshOffline(false)
}
