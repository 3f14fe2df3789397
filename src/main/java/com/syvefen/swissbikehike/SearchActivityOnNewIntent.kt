/*
 * Geocodes a copied firm entry and finishes the search with it as a person hit, or shows a toast
 * when no lookup matches.
 */
package com.syvefen.swissbikehike

import android.widget.Toast

private suspend fun SearchActivity.finishWithFirm(e: Firms.Copied) {
    // A blank street skips the address lookup and goes straight to the postcode and municipality
    // lookups.
    val streetHit = if (e.street.isBlank()) null else geocode("${e.street} ${e.city}", "address")
    // Fall back to the postcode, then to the municipality
    val cityHit = streetHit ?: geocode(e.city, "zipcode") ?: geocode(e.city, "gg25")
    val hit = cityHit ?: run {
        Toast.makeText(this, R.string.address_not_found, Toast.LENGTH_SHORT).show()
        return
    }
    finishWith(
        SearchActivity.Hit(
            name = e.name, lat = hit.lat, lon = hit.lon, type = "person",
            place = if (e.street.isBlank()) e.city else hit.label
        )
    )
}
