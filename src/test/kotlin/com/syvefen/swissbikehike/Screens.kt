package com.syvefen.swissbikehike

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.fail
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What the screen tests share: run the main looper, press and read views, wait for background work, open the map.

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

internal fun press(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idleMain() }

internal fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

internal fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

internal fun until(what: () -> Boolean) {
    repeat(300) { idleMain(); if (what()) return; Thread.sleep(20) }
    fail("timed out")
}

/** The map screen as the start screen opens it in [mode], once its style is loaded. */
internal fun openMap(mode: String): MapActivity {
    val app = RuntimeEnvironment.getApplication()
    val a = Robolectric.buildActivity(MapActivity::class.java, Intent(app, MapActivity::class.java).putExtra("mode", mode)).setup().get()
    until { a.style != null }
    return a
}

/** The map the screen's MapView holds. */
internal fun mapOf(a: MapActivity): MapLibreMap {
    var m: MapLibreMap? = null
    a.findViewById<MapView>(R.id.map).getMapAsync { m = it }
    idleMain()
    return m!!
}
