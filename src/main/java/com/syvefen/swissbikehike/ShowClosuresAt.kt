/*
 * Looks up closures around a tapped point and shows the first one in a dialog. The lookup
 * suspends, so a newer tap may bump closureAsk in the meantime. An answer is shown only if its ask
 * still matches, the list is non-empty and the activity is not finishing.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

// Query closures at the tapped point; the ask guard drops answers that
// arrive after a newer tap.
suspend fun MapActivity.showClosuresAt(
    layers: List<String>,
    p: LatLng,
    box: LatLngBounds,
    w: Int, h: Int, ask: Int
) {
    val closures = Closures.at(
        layers, p.latitude, p.longitude,
        box.longitudeWest,
        box.latitudeSouth,
        box.longitudeEast,
        box.latitudeNorth,
        w, h, 16
    ) ?: return // no answer: stay silent
    // A stale ask, an empty list or a finishing activity ends the call without a dialog.
    if (ask != closureAsk
        || closures.isEmpty() || isFinishing)
        return
    // Only the first closure is shown in detail; the rest are only counted.
    val closure = closures.first()
    val body = buildString {
        // Each block is added only when its text is non-blank.
        if (closure.reason.isNotBlank())
            append(getString(
                R.string.closure_reason,
                closure.reason
            )).append('\n')
        if (closure.duration.isNotBlank())
            append(getString(
                R.string.closure_duration,
                closure.duration
            )).append('\n')
        if (closure.text.isNotBlank())
            append('\n').append(closure.text)
                .append('\n')
        // With 3 closures, the note reports 2 more.
        if (closures.size > 1)
            append('\n').append(
                getString(
                    R.string.closure_more,
                    closures.size - 1
                )
            ).append('\n')
        // A blank source falls back to a fixed default name.
        append('\n').append(getString(
            R.string.closure_source,
            closure.source.ifBlank { "SuisseMobile" }
        ))
    }
    // If the closure has no link, a general closure page from resources is used.
    val url = closure.link.ifBlank {
        getString(R.string.closure_page)
    }
    // Title joins kind and title with " · "; blank parts are dropped, so both blank gives an empty
    // title.
    AlertDialog.Builder(this)
        .setTitle(listOfNotNull(
                closure.kind.ifBlank { null },
                closure.title.ifBlank { null }
            ).joinToString(" · "))
        .setMessage(body.trim())
        .setPositiveButton(android.R.string.ok, null)
        .setNeutralButton(R.string.closure_link) { _, _ ->
            runCatching {
                startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                ))
            }
        }
        .show()
}
