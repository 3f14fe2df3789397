/*
 * Turns the activity's current state into a live map style. The JSON is built off the main thread
 * and handed to MapLibre. Only inside the load callback is the style stored and every overlay
 * redrawn, so overlays always land on the new style.
 */
package com.syvefen.swissbikehike

import androidx.appcompat.content.res.AppCompatResources
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.utils.BitmapUtils

// Build the style JSON on a background thread and apply it; restore
// every overlay once the style is live.
suspend fun MapActivity.applyStyle(map: MapLibreMap) {
    // Dispatchers.Default keeps style building off the main thread; the suspend call resumes on
    // the caller's context.
    val json = withContext(Dispatchers.Default) { buildStyleJson() }
    map.setStyle(Style.Builder().fromJson(json)) { loaded ->
        style = loaded
        // Pin bitmap is added to the loaded style.
        AppCompatResources.getDrawable(this, R.drawable.pin)
            ?.let { BitmapUtils.getBitmapFromDrawable(it) }
            ?.let { loaded.addImage(MapStyle.IMG_PIN, it) }
        applyVisibility()
        enableLocationLayer()
        drawStops()
        drawFavourites()
        // Trip and journey are drawn only when set; a null one is skipped.
        trip?.let { drawTrip(it) }
        journey?.let { drawJourney(it) }
        // A running recording's track is redrawn on the fresh style.
        val value = RecordService.state.value
        if (value.running)
            drawTrack(value.points)
        refreshPlaces()
        showResults(false)
    }
}
