/*
 * Removes the map directory's .part and .tag files and keeps finished layers.
 */
package com.syvefen.swissbikehike

internal fun deleteMapParts(activity: MenuActivity) = MapFiles.deleteParts(activity)
