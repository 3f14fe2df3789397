/*
 * Shows a long toast explaining the transit multi-stop hint.
 */
package com.syvefen.swissbikehike

import android.widget.Toast

fun MapActivity.showTransitMultiHint() {
    Toast.makeText(
        this,
        R.string.transit_multi_hint, Toast.LENGTH_LONG
    ).show()
}
