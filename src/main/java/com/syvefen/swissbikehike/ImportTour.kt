/*
 * Imports a tour from a URI, with its kind taken from the activity's mode.
 */
package com.syvefen.swissbikehike

import android.net.Uri

fun MapActivity.importTour(uri: Uri): Tours.Result? = Tours.import(
    this, uri, Tours.kindOf(mode)
)
