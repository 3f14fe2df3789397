/*
 * Reports the map directory's size, partial downloads included, .tag files excluded.
 */
package com.syvefen.swissbikehike

internal fun offlineBytes(activity: MenuActivity): Long = MapFiles.bytes(activity)
