/*
 * Returns the complete style JSON, built by loading the base style first and then filling it with
 * the current settings.
 */
package com.syvefen.swissbikehike

// Base style filled in with the night flag, the local map files and the
// routes URL.
suspend fun MapActivity.buildStyleJson(): String {
    val base = MapStyle.baseStyle(this)
    return MapStyle.build(base, night, MapFiles.local(this), Routes.url(this))
}
