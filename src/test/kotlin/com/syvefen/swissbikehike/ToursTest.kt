/*
 * Tests the tours feature under Robolectric, with location permissions granted and the local
 * server stub installed before each test. It covers importing GPX files, listing kept and Swiss
 * routes, opening a picked route on the map, recording a trip through RecordService, and the
 * long-press menus that rename, delete, reverse and share. Other tests call Tours, Trips, Tracks
 * and SwissTours directly. These pin down import deduplication, point cleaning, trip thresholds,
 * index recovery and which tours pack gets loaded. After each test the recorder state and the
 * SwissTours cache are reset, so a pack written by one test is not reused by the next.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToursTest {
    /**
     * This is a getter, so every use reads the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun located() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        stubs.LocalServer.install()
    }

    /**
     * SwissTours.forget drops the loaded tours set, so the next load reads the pack file again;
     * the pack test also relies on this between its steps.
     */
    @After fun idle() { RecordService.state.value = RecState(); SwissTours.forget() }

    private fun toursScreen(at: LatLng? = null) = Robolectric.buildActivity(ToursActivity::class.java, ToursActivity.intent(app, Mode.WALK, at)).setup().get()

    private fun mapScreen() = openMap("BIKE")

    /** Presses Tours on the map; the tours screen and the intent it was started with. */
    private fun openTours(map: MapActivity): Pair<ToursActivity, Intent> {
        press(map, R.id.btnTours)
        // The intent is kept so the test can later hand the tours screen's result back to the map
        // as the reply to this exact request.
        val asked = shadowOf(map).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(ToursActivity::class.java, asked).setup().get() to asked
    }

    /**
     * Every child is cast to TextView, so a container holding any other kind of view fails the
     * cast.
     */
    private fun rows(a: Activity, id: Int) = a.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    /**
     * Writes a minimal GPX file: one track segment, one trkpt per pair with latitude first, and a
     * fixed elevation of 500. No name element is written, and the import names the tour from the
     * file name, so Gurten_loop.gpx is listed as "Gurten loop".
     */
    private fun gpx(name: String, vararg pts: Pair<Double, Double>) = File(app.cacheDir, name).apply {
        writeText("<gpx><trk><trkseg>" + pts.joinToString("") { "<trkpt lat=\"${it.first}\" lon=\"${it.second}\"><ele>500</ele></trkpt>" } + "</trkseg></trk></gpx>")
    }

    /**
     * Both the wall-clock time and the elapsed-realtime clock advance by the given seconds, so
     * fix(…, 10) and fix(…, 20) are ten seconds apart on both clocks. Accuracy defaults to 5 m.
     */
    private fun fix(lat: Double, second: Int, accuracy: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 7.45; altitude = 600.0; this.accuracy = accuracy
        time = 1_800_000_000_000L + second * 1000L; elapsedRealtimeNanos = second * 1_000_000_000L
    }

    private fun fixes(vararg l: Location) {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        l.forEach { lm.simulateLocation(it); idleMain() }
    }

    private fun import(tours: ToursActivity, f: File) {
        press(tours, R.id.btnImport)
        // Answers the picker started by the tours screen with RESULT_OK and a file Uri for f.
        shadowOf(tours).receiveResult(shadowOf(tours).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    /**
     * Entries are chosen by position. For a kept tour, item 1 opens it reversed, 2 renames, 3
     * deletes and 4 shares. For a Swiss route, item 0 opens it reversed and 1 opens its page.
     */
    private fun pickItem(i: Int) { dialog().listView.let { it.performItemClick(it, i, i.toLong()) }; idleMain() }
    private fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain() }
    /**
     * Depth-first search that returns the first EditText in the view tree, or null if there is
     * none; it is used to reach the rename dialog's field.
     */
    private fun editIn(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }

    // Job 1: an imported tour joins "mine", the Swiss routes are listed, the one picked is shown on the map.
    @Test fun importedAndSwissToursAreListedAndASwissRouteOpensOnTheMap() {
        val map = mapScreen()
        val (tours, asked) = openTours(map)
        import(tours, gpx("Gurten_loop.gpx", 46.92 to 7.44, 46.93 to 7.45))
        // The kind shows as Bike even though the GPX carries no type, which matches the map's bike
        // mode.
        assertEquals("1 tour added", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(tours, R.id.list).single().text.startsWith("Gurten loop\nBike"))

        press(tours, R.id.tabSwiss)
        // The bundled set lists three Swiss routes; the sBike filter leaves only route 9.
        assertEquals(3, rows(tours, R.id.sList).size)
        press(tours, R.id.sBike)
        val row = rows(tours, R.id.sList).single()
        assertTrue(row.text.startsWith("9 Aare-Route\nBern – Thun"))
        row.performClick()
        // Replays the tours screen's result code and intent to the map as the answer to the
        // request saved by openTours.
        shadowOf(map).receiveResult(asked, shadowOf(tours).resultCode, shadowOf(tours).resultIntent)

        until { map.trip != null }
        val trip = map.trip!!
        assertEquals("Aare-Route: Bern → Thun", trip.name)
        // The first and last elevations, 560 and 585, together with six coordinates starting at
        // latitude 46.948, show that the whole route reached the map's route source.
        assertEquals(listOf(560.0, 585.0), listOf(trip.ele.first(), trip.ele.last()))
        val line = map.style!!.getSourceAs<GeoJsonSource>("route")!!.features.single().geometry() as LineString
        assertEquals(6, line.coordinates().size)
        assertEquals(46.948, line.coordinates().first().latitude(), 1e-9)
    }

    // Job 2: record, fixes come in, stop: kept as a listed tour with its distance, exported as timed GPX.
    @Test fun aRecordingIsKeptAsATourAndExportedAsGpx() {
        val map = mapScreen()
        press(map, R.id.btnRec)
        // The record button starts RecordService by intent. The test builds the service from that
        // same intent and delivers it as start id 1.
        val rec = Robolectric.buildService(RecordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("Stop", map.findViewById<TextView>(R.id.btnRec).text)
        // Five fixes, 0.001° of latitude (about 111 m) apart, at seconds 10 to 50, each accurate
        // to 5 m. None is dropped, so each adds a point to the state and to the track line.
        fixes(*Array(5) { fix(46.900 + it * 0.001, 10 * (it + 1)) })
        assertEquals(5, RecordService.state.value.points.size)
        assertEquals(5, (map.style!!.getSourceAs<GeoJsonSource>("track")!!.features.single().geometry() as LineString).coordinates().size)

        gpxKnown()
        press(map, R.id.btnRec)
        // The second press yields the stop intent, which goes to the same service instance as
        // start id 2.
        rec.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2); idleMain()

        val s = RecordService.state.value
        assertFalse(s.running)
        assertTrue(s.lastSaved!!.endsWith("_bike.gpx"))
        assertEquals("Trip saved: ${s.lastSaved}", ShadowToast.getTextOfLatestToast())
        assertEquals("Record", map.findViewById<TextView>(R.id.btnRec).text)
        val gpx = String(saved(s.lastSaved!!).second)
        assertEquals(5, Regex("<trkpt").findAll(gpx).count())
        assertTrue(gpx.contains("<time>2027-01-15T08:00:10Z</time>"))

        val tour = Tours.list(app).single()
        assertEquals(Tours.RECORDED, tour.source)
        assertEquals(Tours.BIKE, tour.kind)
        // Four gaps of about 111.2 m give about 445 m. The row rounds this to 0.4 km and shows 0 m
        // climb, because every fix has altitude 600.
        assertEquals(445.0, tour.distanceM.toDouble(), 2.0)
        assertTrue(rows(openTours(map).first, R.id.list).single().text.endsWith("0.4 km  ↑0 m"))
    }

    // Job 3: a kept tour is renamed and then deleted through its long-press menu; a trip is removed.
    @Test fun aTourIsRenamedThenDeletedAndATripRemoved() {
        val pts = listOf(TrackPoint(46.90, 7.45, 500.0, 1_000_000L), TrackPoint(46.91, 7.45, 520.0, 1_600_000L))
        // The first element of the returned pair is the stored tour. The trip is added too, so the
        // list opens with two rows, with the tour in the first row.
        val (tour, _) = Tours.add(app, Imported("Old name", "", pts), Tours.WALK, Tours.IMPORTED)
        val trip = Trips.add(app, 1_000_000L, Mode.BIKE, "Thun", pts)!!
        val tours = toursScreen()
        assertEquals(2, rows(tours, R.id.list).size)

        rows(tours, R.id.list)[0].performLongClick(); pickItem(2)
        // The entered name has spaces around it; both the stored and the shown name are trimmed to
        // "Gurten".
        editIn(dialog().window!!.decorView)!!.setText("  Gurten  "); confirm()
        assertTrue(rows(tours, R.id.list)[0].text.startsWith("Gurten\n"))
        assertEquals("Gurten", Tours.list(app).single().name)

        rows(tours, R.id.list)[0].performLongClick(); pickItem(3); confirm()
        assertTrue(Tours.list(app).isEmpty())
        assertFalse(Tours.file(app, tour).exists())

        // A trip's long-press goes straight to a confirmation with no menu. Confirming removes the
        // row and the trip's file and leaves the empty-list message.
        rows(tours, R.id.list).single().performLongClick(); confirm()
        assertTrue(rows(tours, R.id.list).isEmpty())
        assertFalse(Trips.file(app, trip).exists())
        assertEquals(app.getString(R.string.tours_empty), tours.findViewById<TextView>(R.id.info).text)
    }

    @Test fun aKeptTourOpensReversedFromItsMenu() {
        Tours.add(app, Imported("Gurten", "", listOf(TrackPoint(46.90, 7.45, 500.0, 0), TrackPoint(46.91, 7.45, 520.0, 0),
            TrackPoint(46.92, 7.46, 540.0, 0))), Tours.BIKE, Tours.IMPORTED)
        val map = mapScreen()
        val (tours, asked) = openTours(map)
        // The reversed trip starts at the last stored point, latitude 46.92 with elevation 540.
        rows(tours, R.id.list).single().performLongClick(); pickItem(1)
        shadowOf(map).receiveResult(asked, shadowOf(tours).resultCode, shadowOf(tours).resultIntent)
        until { map.trip != null }
        assertEquals("Gurten", map.trip!!.name)
        assertEquals(46.92, map.trip!!.points.first().latitude, 1e-9)
        assertEquals(540.0, map.trip!!.ele.first(), 0.0)
    }

    // Issue 18: a kept tour's Share saves its stored GPX into Documents under a name from the tour's, and offers it to share.
    @Test fun aKeptTourIsSavedToDocumentsAndSharedFromItsMenu() {
        val (tour, _) = Tours.add(app, Imported("A/B: Tour", "", listOf(TrackPoint(46.90, 7.45, 500.0, 0), TrackPoint(46.91, 7.45, 520.0, 0))),
            Tours.WALK, Tours.IMPORTED)
        val tours = toursScreen()
        gpxKnown()
        rows(tours, R.id.list).single().performLongClick(); pickItem(4)
        // The slash and colon in "A/B: Tour" do not appear in the saved name "A B Tour.gpx", and
        // the saved bytes equal the tour's stored GPX.
        val (uri, bytes) = saved("A B Tour.gpx")
        assertTrue(Tours.file(app, tour).readBytes().contentEquals(bytes))
        assertEquals(uri, sharedUri(tours))
    }

    // Issue 18: a Swiss route's long-press offers its reversed opening and its page on the web, in the device's language.
    @Test fun aSwissRoutesLongPressOpensItReversedOrItsPage() {
        val tours = toursScreen()
        press(tours, R.id.tabSwiss); press(tours, R.id.sBike)
        rows(tours, R.id.sList).single().performLongClick(); pickItem(1)
        val page = shadowOf(tours).nextStartedActivity
        // Under the test's English locale the link uses the en path and ends with the route's
        // number, 9.
        assertEquals(listOf(Intent.ACTION_VIEW, "https://schweizmobil.ch/en/cycling-in-switzerland/route-9"), listOf(page.action, page.dataString))
        rows(tours, R.id.sList).single().performLongClick(); pickItem(0)
        // Item 0 returns a result with reverse=true instead of starting an activity.
        assertTrue(shadowOf(tours).resultIntent.getBooleanExtra("reverse", false))
    }

    @Test fun importsTakeTheFileKindSkipKnownGeometryAndReportUnreadableFiles() {
        val tours = toursScreen()
        // Adds a track name and the type MTB, so the import takes the tour's kind from the file
        // rather than from the mode.
        val f = gpx("a.gpx", 46.90 to 7.45, 46.91 to 7.46).apply { writeText(readText().replace("<trk>", "<trk><name>Jura</name><type>MTB</type>")) }
        import(tours, f)
        assertEquals(Tours.MTB, Tours.list(app).single().kind)
        import(tours, f)
        // The second import of the same file finds its geometry already listed and adds nothing;
        // the toast counts it as already there.
        assertEquals("0 tours added, 1 already in your list", ShadowToast.getTextOfLatestToast())
        import(tours, File(app.cacheDir, "b.gpx").apply { writeText("not a track") })
        assertEquals("1 track could not be read", ShadowToast.getTextOfLatestToast())
        assertEquals(1, rows(tours, R.id.list).size)
        // The bike filter hides the MTB tour, so the list is empty and the info line says that no
        // tour of this kind exists.
        press(tours, R.id.fBike)
        assertTrue(rows(tours, R.id.list).isEmpty())
        assertEquals(app.getString(R.string.tours_none_of_kind), tours.findViewById<TextView>(R.id.info).text)
    }

    @Test fun theSwissListIsNearestFirstAndFiltersByFoldedNameOrNumber() {
        // Starting at 46.68, 7.70 makes the Swiss list sort by distance from that point.
        val tours = toursScreen(LatLng(46.68, 7.70))
        press(tours, R.id.tabSwiss)
        assertEquals(listOf("1 Alpine Bike", "3 Via Alpina", "9 Aare-Route"), rows(tours, R.id.sList).map { it.text.lines()[0] })
        val filter = tours.findViewById<EditText>(R.id.sFilter)
        // Matching ignores case, and a bare number matches the route number. A text that matches
        // nothing shows the swiss_none message in sInfo.
        filter.setText("AARE"); assertEquals("9 Aare-Route", rows(tours, R.id.sList).single().text.lines()[0])
        filter.setText("3"); assertEquals("3 Via Alpina", rows(tours, R.id.sList).single().text.lines()[0])
        filter.setText("Zürich"); assertEquals(app.getString(R.string.swiss_none), tours.findViewById<TextView>(R.id.sInfo).text)
    }

    // A download that is no tours file is kept but unused, a newer one wins, an equal one is deleted.
    @Test fun theNewerOfDownloadAndAssetIsLoaded() {
        // Content that is not a tours file is refused with IllegalArgumentException("not a tours
        // file").
        try { SwissTours.readIndex("PK zip".byteInputStream()); fail() } catch (e: IllegalArgumentException) { assertEquals("not a tours file", e.message) }
        ToursPack.file(app).writeText("PK zip")
        // With an unreadable download, load returns no file and uses the asset, but it leaves the
        // download on disk.
        assertNull(SwissTours.load(app).file)
        assertTrue(ToursPack.file(app).exists())
        SwissTours.forget()
        // The stub server's pack holds 1000 tours and replaces the asset; its first tour's line
        // begins at latitudes 46.7, 46.701 and 46.702.
        ToursPack.file(app).writeBytes(stubs.LocalServer.toursPack())
        val newer = SwissTours.load(app)
        assertEquals(1000, newer.tours.size)
        assertEquals(listOf(46.7, 46.701, 46.702), SwissTours.line(app, newer.tours[0]).map { it.lat })
        SwissTours.forget()
        // A download identical to the bundled asset is deleted, and the asset's three tours are
        // loaded.
        ToursPack.file(app).writeBytes(app.assets.open("tours.pack").readBytes())
        val asset = SwissTours.load(app)
        assertNull(asset.file)
        assertEquals(3, asset.tours.size)
        assertFalse(ToursPack.file(app).exists())
    }

    @Test fun cleanDropsInvalidAndRepeatedPointsAndThinsLongTracks() {
        // Only two of these seven points remain. NaN, 0/0, latitude 91 and longitude 181 are
        // invalid, and the second 46.9, 7.4 repeats the previous position with only a new time.
        val bad = listOf(TrackPoint(Double.NaN, 7.0, 0.0, 0), TrackPoint(0.0, 0.0, 0.0, 0), TrackPoint(91.0, 7.0, 0.0, 0),
            TrackPoint(46.9, 7.4, 0.0, 0), TrackPoint(46.9, 7.4, 0.0, 1), TrackPoint(46.9, 181.0, 0.0, 0), TrackPoint(47.0, 7.4, 0.0, 0))
        val clean = Tracks.clean(Imported("  Aare ", "bike", bad))
        assertEquals("Aare", clean.name)
        assertEquals(listOf(46.9, 47.0), clean.points.map { it.lat })
        // A track one point over MAX_POINTS comes back with only its first and last points, at
        // 46.0 and 46.0 + MAX_POINTS·1e-5.
        val long = Tracks.clean(Imported("", "", List(Tracks.MAX_POINTS + 1) { TrackPoint(46.0 + it * 1e-5, 7.4, 0.0, 0) }))
        assertEquals(listOf(46.0, 46.0 + Tracks.MAX_POINTS * 1e-5), long.points.map { it.lat })
    }

    @Test fun tripsKeepOnlyTracksOfAtLeast100mNewestFirstEachInItsOwnFile() {
        fun at(lat: Double, time: Long) = TrackPoint(lat, 7.45, 500.0, time)
        // A single point, and a move of 0.0005° (about 56 m), both fall under 100 m. add returns
        // null and stores nothing.
        assertNull(Trips.add(app, 1_000L, Mode.WALK, "Bern", listOf(at(46.9, 0))))
        assertNull(Trips.add(app, 1_000L, Mode.WALK, "Bern", listOf(at(46.9, 0), at(46.9005, 60_000))))
        // 0.002° of latitude is about 222 m. The seconds are the span between the points' times:
        // 130 000 − 10 000 ms gives 120.
        val first = Trips.add(app, 1_000L, Mode.WALK, "Bern", listOf(at(46.9, 10_000), at(46.902, 130_000)))!!
        assertEquals(222.0, first.distanceM.toDouble(), 1.0)
        assertEquals(120, first.seconds)
        // These points run backwards in time, and the span comes out as 0 seconds rather than a
        // negative number.
        val later = Trips.add(app, 7_200_000L, Mode.BIKE, "Thun", listOf(at(46.902, 50_000), at(46.9, 0)))!!
        assertEquals(0, later.seconds)
        val again = Trips.add(app, 31_000L, Mode.WALK, "Gurten", listOf(at(46.9, 0), at(46.902, 60_000)))!!
        // The list is newest first by the start time passed to add: Thun at 7 200 000, then Gurten
        // at 31 000, then Bern at 1 000.
        assertEquals(listOf("Thun", "Gurten", "Bern"), Trips.list(app).map { it.dest })
        assertTrue(first.file != again.file && Trips.file(app, first).exists())

        // A malformed record is skipped; an unreadable index is moved aside, not overwritten.
        val index = File(app.filesDir, "trips/history.json")
        // Inserts a record that holds only dest ahead of the real ones; listing skips it and still
        // returns the three trips.
        index.writeText(index.readText().replaceFirst("[", "[{\"dest\":\"?\"},"))
        assertEquals(listOf("Thun", "Gurten", "Bern"), Trips.list(app).map { it.dest })
        index.writeText("[{")
        // After the index is made unreadable, this add moves the bad text to history.bad.json and
        // starts a new index that holds only Spiez.
        Trips.add(app, 9_000_000L, Mode.BIKE, "Spiez", listOf(at(46.9, 0), at(46.902, 60_000)))
        assertEquals(listOf("Spiez"), Trips.list(app).map { it.dest })
        assertEquals("[{", File(app.filesDir, "trips/history.bad.json").readText())
    }

    @Test fun theRecorderDropsVagueFixesAndTinyMovesAndKeepsNothingBelowTwoPoints() {
        val rec = Robolectric.buildService(RecordService::class.java, Intent().setAction(RecordService.ACTION_START)
            .putExtra(RecordService.EXTRA_MODE, "WALK")).create().startCommand(0, 1)
        // The 80 m fix is dropped. The second fix is kept. The third moves 0.00001° (about 1 m)
        // and is dropped as too small, which leaves one point.
        fixes(fix(46.90, 10, accuracy = 80f), fix(46.90, 20), fix(46.90001, 30))
        assertEquals(1, RecordService.state.value.points.size)
        // A repeated start command during recording neither adds a point nor clears the track.
        rec.startCommand(0, 2)
        assertEquals(1, RecordService.state.value.points.size)
        // Stopping with a single point saves nothing: lastSaved stays null and no tour is added.
        rec.withIntent(Intent().setAction(RecordService.ACTION_STOP)).startCommand(0, 3)
        val s = RecordService.state.value
        assertFalse(s.running)
        assertNull(s.lastSaved)
        assertTrue(Tours.list(app).isEmpty())
    }
}
