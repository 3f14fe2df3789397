package com.syvefen.swissbikehike

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// What the screen tests share: run the main looper, press and read views, wait for background work, open the map and search from it, read exports.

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

/** The search screen as the map's Find button opens it in [mode], with [text] typed and its hits listed. */
internal fun searched(text: String, mode: String = "BIKE"): Triple<MapActivity, Intent, SearchActivity> {
    val map = openMap(mode)
    press(map, R.id.btnFind)
    val asked = shadowOf(map).nextStartedActivityForResult.intent
    val search = Robolectric.buildActivity(SearchActivity::class.java, asked).setup().get()
    type(search, text)
    until { rows(search).isNotEmpty() }
    return Triple(map, asked, search)
}

internal fun list(a: Activity) = a.findViewById<ListView>(R.id.list)
internal fun rows(a: Activity) = list(a).let { l -> (0 until l.adapter.count).map { (l.adapter.getView(it, null, l) as TextView).text.toString() } }
internal fun type(a: Activity, text: String) {
    a.findViewById<EditText>(R.id.query).setText(text)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the search waits 300 ms for more typing
}

/** Robolectric's MediaStore takes only MIME types its map knows (the platform's, from SDK 31, until cleared). */
internal fun gpxKnown() = shadowOf(MimeTypeMap.getSingleton()).apply { clearMappings(); addExtensionMimeTypeMapping("gpx", "application/gpx+xml") }

/** The bytes of the file saved as [name] into the shared Documents folder, with its uri. */
internal fun saved(name: String): Pair<Uri, ByteArray> {
    val files = MediaStore.Files.getContentUri("external")
    val (id, folder) = RuntimeEnvironment.getApplication().contentResolver.query(files, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH),
        MediaStore.MediaColumns.DISPLAY_NAME + "=?", arrayOf(name), null)!!.use { it.moveToFirst(); it.getLong(0) to it.getString(1) }
    assertEquals(Documents.FOLDER, folder.trimEnd('/'))
    val uri = ContentUris.withAppendedId(files, id)
    return uri to RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
}

/** The uri that [a] offered to share through the chooser. */
internal fun sharedUri(a: Activity): Uri? = shadowOf(a).nextStartedActivity.takeIf { it.action == Intent.ACTION_CHOOSER }
    ?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
