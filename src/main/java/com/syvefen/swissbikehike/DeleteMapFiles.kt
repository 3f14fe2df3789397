/*
 * Removes every file in the map directory, both finished and partial.
 */
package com.syvefen.swissbikehike

internal fun deleteMapFiles(activity: MenuActivity) = MapFiles.delete(activity)
