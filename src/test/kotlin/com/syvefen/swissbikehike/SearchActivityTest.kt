/*
 * Tests the search screen and what it hands back to the map: geo.admin hits from the stub server,
 * directory lookups switched off yet cached and capped, favourites and tours imported from files,
 * a category search over a places pack built in memory, and Show all. Map and search screens are
 * wired as in the app, with each recorded intent replayed through receiveResult. The static
 * SearchActivity.results is cleared after every test so hits do not leak between tests.
 */
package com.syvefen.swissbikehike

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test needs the stub server for searches and tiles.
     */
    @Before fun server() { stubs.LocalServer.install() }
    @After fun forget() { SearchActivity.results = null }

    /**
     * Takes any intent, so a VIEW intent with a file can open the map; setClass retargets it, and
     * the controller waits for the style to load.
     */
    private fun mapScreen(i: Intent = Intent()): ActivityController<MapActivity> =
        Robolectric.buildActivity(MapActivity::class.java, i.setClass(app, MapActivity::class.java).putExtra("mode", "BIKE"))
            .setup().also { c -> until { c.get().style != null } }
    private fun searchScreen(i: Intent) = Robolectric.buildActivity(SearchActivity::class.java, i).setup().get()

    /** A places pack as Places reads it: header, strings, category keys, 20-byte places, sorted grid cells. */
    private fun pack(vararg ps: Triple<String, String, LatLng>): Places {
        // Grid cells are 0.02° square from 45° N and 5° E, keyed as row times 1024 plus column;
        // Zürich at 47.3769, 8.5417 gives row 118, column 177, key 121009.
        fun cell(p: LatLng) = floor((p.latitude - 45) / 0.02).toInt() * 1024 + floor((p.longitude - 5) / 0.02).toInt()
        // Sorting by cell keeps each cell's places contiguous, as the cell table needs.
        val sorted = ps.sortedBy { cell(it.third) }
        val cats = ps.map { it.second }.distinct()
        // String table: index 0 empty, then categories, then names in sorted order, so category i
        // is string 1+i and place i is string 1+cats.size+i.
        val strings = (listOf("") + cats + sorted.map { it.first }).map { it.toByteArray() }
        // The strings start after a 32-byte header; the category section follows a count, n+1
        // offsets of 4 bytes and the bytes themselves.
        val secCats = 32 + 4 + (strings.size + 1) * 4 + strings.sumOf { it.size }
        // A 2-byte count and a 4-byte key per category come before the places.
        val secPlaces = secCats + 2 + cats.size * 4
        val secCells = secPlaces + sorted.size * 20
        val keys = sorted.map { cell(it.third) }.distinct()
        // The cell section holds a count and 8-byte entries for each key plus one closing entry.
        val b = ByteBuffer.allocate(secCells + 4 + (keys.size + 1) * 8).order(ByteOrder.LITTLE_ENDIAN)
        // Eight ints make the 32-byte header, the last four being the section offsets.
        b.putInt(1346912851).putInt(1).putInt(20250601).putInt(sorted.size).putInt(32).putInt(secCats).putInt(secPlaces).putInt(secCells)
        b.putInt(strings.size); var off = 0
        // Each string's start offset, then the end offset of the last, then all bytes.
        strings.forEach { b.putInt(off); off += it.size }; b.putInt(off); strings.forEach { b.put(it) }
        b.putShort(cats.size.toShort()); cats.indices.forEach { b.putInt(1 + it) }
        // 20 bytes per place: latitude and longitude in microdegrees, name string index, a zero
        // int, category index and a zero short.
        sorted.forEachIndexed { i, (_, cat, at) ->
            b.putInt((at.latitude * 1e6).roundToInt()).putInt((at.longitude * 1e6).roundToInt())
                .putInt(1 + cats.size + i).putInt(0).putShort(cats.indexOf(cat).toShort()).putShort(0)
        }
        // Each cell key with the index of its first place.
        b.putInt(keys.size); keys.forEach { k -> b.putInt(k).putInt(sorted.indexOfFirst { cell(it.third) == k }) }
        // The closing entry with the largest key and the place count ends the last cell's range.
        b.putInt(Int.MAX_VALUE).putInt(sorted.size)
        return Places.of(b.array())
    }

    // Job 1: typed text lists the geo.admin hits (markup dropped); the one picked becomes a stop on the map.
    @Test fun typedTextListsGeoAdminHitsAndThePickedOneGoesBackToTheMap() {
        val (map, asked, search) = searched("Thun")
        // The stub server answers Thun with one hit.
        assertEquals(listOf("Thun"), rows(search))
        // Picking a hit closes the search with its label, kind and position.
        list(search).performItemClick(null, 0, 0)
        assertTrue(search.isFinishing)
        val back = shadowOf(search).resultIntent
        assertEquals(listOf("Thun", "place", 46.758, 7.628), listOf(back.getStringExtra("label"), back.getStringExtra("kind"),
            back.getDoubleExtra("lat", 0.0), back.getDoubleExtra("lon", 0.0)))
        // Handed back, the hit becomes the map's last stop.
        shadowOf(map).receiveResult(asked, Activity.RESULT_OK, back)
        assertEquals("Thun", map.stops.last().name)
        assertEquals(46.758, map.stops.last().at.latitude, 1e-9)
    }

    // Job 2: search never asks the directory (it is switched off); its lookups are cached and capped at 40 a day.
    @Test fun theDirectoryIsOffAndItsLookupsAreCachedAndCappedPerDay() {
        assertFalse(Directory.enabled(app))
        // Repeats of one key come from the cache.
        repeat(3) { assertTrue(Directory.search(app, "Beck", "Bern").isEmpty()) }
        assertTrue(Directory.search(app, " BECK ", " bern").isEmpty()) // the same key, from the cache
        (1..39).forEach { Directory.search(app, "Beck $it") }
        // fail throws an AssertionError, which this catch does not take, so a missing limit fails
        // the test.
        try { Directory.search(app, "Beck 40"); fail() } catch (e: IllegalStateException) {
            assertEquals("daily limit of 40 directory searches reached", e.message)
        }
    }

    // Job 3, as the search screen picks a file: the places in it become favourites; a file without places gets the code's message.
    @Test fun aPickedFileAddsItsPlacesAsFavouritesAndOneWithoutPlacesIsReported() {
        // Opened with this flag set true, the search shows the favourites row.
        val search = searchScreen(SearchActivity.intent(app, Mode.WALK, LatLng(46.95, 7.44), true))
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.favRow).visibility)
        // Presses Import, writes the file and returns its file uri as the picker's result.
        fun pick(name: String, text: String) {
            press(search, R.id.btnImport)
            val f = File(app.cacheDir, name).apply { writeText(text) }
            shadowOf(search).receiveResult(shadowOf(search).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        // GeoJSON puts longitude before latitude.
        fun point(name: String, lon: Double, lat: Double) =
            """{"type":"Feature","geometry":{"type":"Point","coordinates":[$lon,$lat]},"properties":{"name":"$name"}}"""
        pick("places.geojson", """{"type":"FeatureCollection","features":[${point("Gurten", 7.44, 46.92)},${point("Aarberg", 7.27, 47.04)}]}""")
        until { ShadowToast.shownToastCount() > 0 }
        assertEquals(app.getString(R.string.fav_imported, 2), ShadowToast.getTextOfLatestToast())
        // Each row shows name and distance from the search's point; Gurten, 0.03° south, is 3.3
        // km.
        assertEquals(listOf("Gurten\n3.3 km", "Aarberg\n16.3 km"), rows(search))
        pick("notes.txt", "nothing to see here")
        until { ShadowToast.shownToastCount() > 1 }
        assertEquals(app.getString(R.string.fav_none_in_file), ShadowToast.getTextOfLatestToast())
        // The file without places added none.
        assertEquals(2, Favourites.list(app).size)
    }

    // Job 3, as the map opens a GPX file: imported as a tour (ImportTour) and shown; a trip's points are
    // read (ReadGpxPoints) and drawn; a file that is no GPX gets the code's message.
    @Test fun aGpxFileIsImportedAsATourAndATripFileIsDrawnButNoGpxIsReported() {
        // Writes a one-segment track at longitude 7.45 and elevation 500 through the given
        // latitudes.
        fun gpx(name: String, vararg lats: Double) = File(app.cacheDir, name).apply {
            writeText("<gpx><trk><trkseg>" + lats.joinToString("") { "<trkpt lat=\"$it\" lon=\"7.45\"><ele>500</ele></trkpt>" } + "</trkseg></trk></gpx>")
        }
        // Opening a GPX file with VIEW imports it as the map starts.
        val map = mapScreen(Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx("Aare_loop.gpx", 46.90, 46.91, 46.92)))).get()
        until { map.trip != null }
        // The file name gives the tour name, underscore as space and extension dropped.
        assertEquals("Aare loop", map.trip!!.name)
        assertEquals(app.getString(R.string.tour_kept), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Aare loop"), Tours.list(app).map { it.name })

        // Hands a file to the map as the menu's trip result.
        fun trip(f: File) {
            press(map, R.id.btnMenu)
            shadowOf(map).receiveResult(shadowOf(map).nextStartedActivityForResult.intent, MenuActivity.RESULT_TRIP,
                Intent().putExtra(MenuActivity.EXTRA_FILE, f.path))
        }
        trip(gpx("trip.gpx", 46.80, 46.81))
        val track = map.style!!.getSourceAs<GeoJsonSource>("track")!!
        // The track is read in the background, so this polls.
        until { track.features.isNotEmpty() }
        assertEquals(listOf(46.80, 46.81), (track.features.single().geometry() as LineString).coordinates().map { it.latitude() })
        trip(File(app.cacheDir, "trip.txt").apply { writeText("no track here") })
        // A file that is no GPX only shows the message.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_track_in_file) }
    }

    // Job 4: places of one category around the search's point, nearest first, within 60 km; unnamed ones take the category's name.
    @Test fun aCategorySearchNearAPointListsItsPlacesNearestFirst() {
        val search = searchScreen(SearchActivity.intent(app, Mode.WALK, LatLng(46.95, 7.44), true))
        // Two cafés lie close north and south, one unnamed; a bakery nearby and a café in Zürich
        // far outside 60 km are left out.
        val places = pack(Triple("Beck", "bakery", LatLng(46.9501, 7.44)), Triple("Café Nord", "cafe", LatLng(46.952, 7.44)),
            Triple("", "cafe", LatLng(46.9455, 7.44)), Triple("Café Zürich", "cafe", LatLng(47.3769, 8.5417)))
        // nearbyForCat gives the matching places and hitOf turns each into a list hit.
        val hits = nearbyForCat(search, places, Places.Cat.CAFE).map { search.hitOf(it) }
        val cafe = app.getString(R.string.cat_cafe)
        // The named café is nearer; the unnamed one takes the category's name as label.
        assertEquals(listOf("Café Nord", cafe), hits.map { it.label })
        assertEquals(listOf(cafe, cafe), hits.map { it.detail })
        assertEquals(listOf(221.0, 497.0), hits.map { it.metres!!.roundToInt().toDouble() })
    }

    // "Show all" hands the listed hits to the map, which shows them as a results strip.
    @Test fun showAllHandsTheHitsToTheMap() {
        val (map, asked, search) = searched("Bern")
        press(search, R.id.btnShowAll)
        // Show all marks its result with the results extra.
        assertTrue(shadowOf(search).resultIntent.getBooleanExtra("results", false))
        shadowOf(map).receiveResult(asked, Activity.RESULT_OK, shadowOf(search).resultIntent)
        // The strip counts the hits and names the query.
        assertEquals(app.getString(R.string.results_strip, 1, "Bern"), map.findViewById<TextView>(R.id.resultsLabel).text.toString())
        assertEquals("Bern", map.style!!.getSourceAs<GeoJsonSource>("results")!!.features.single().getStringProperty("n"))
    }

    // Gpx: what it writes reads back, with the escaped name; a stream or file without a track gives no points.
    @Test fun gpxWrittenReadsBackAndWhatIsNoTrackGivesNoPoints() {
        // The ampersand in the name must be escaped and read back; the second point has no
        // elevation and time 0.
        val text = Gpx.write("Bern & Thun", listOf(TrackPoint(46.9, 7.44, 540.0, 1_700_000_000_000L), TrackPoint(46.91, 7.45, Double.NaN, 0)))
        assertEquals(listOf(46.9, 46.91), Gpx.read(text.byteInputStream()).map { it.latitude })
        val track = Gpx.readTrack(text.byteInputStream())!!
        assertEquals("Bern & Thun", track.name)
        assertEquals(listOf(540.0, 1_700_000_000_000L), listOf(track.points[0].ele, track.points[0].time))
        assertTrue(track.points[1].ele.isNaN())
        // Text that is no GPX yields an empty list, not an exception.
        assertTrue(Gpx.read("no track".byteInputStream()).isEmpty())
        // A GPX without a track gives no track at all.
        assertNull(Gpx.readTrack("<gpx></gpx>".byteInputStream()))
        // A missing file gives no points; runBlocking because readGpxPoints suspends.
        assertTrue(runBlocking { readGpxPoints(File(app.cacheDir, "missing.gpx")) }.isEmpty())
    }
}
