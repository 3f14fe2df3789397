/*
 * Tests transit mode under Robolectric against the local server stub. Location permissions are
 * granted, and the network counts as connected and validated unless a test turns it off. Stops are
 * tapped by placing a feature into the stop layer's source. Routes are planned by long-pressing
 * Thun and pressing Route, and the chosen journey goes to NavService, whose shared state drives
 * the map's guide panel. Offline tests set up a synchronous test WorkManager, release the queued
 * timetable job, and wait for the pack before checking boards, search and planning. TransitGuide
 * is also tested on its own, with a hand-built three-leg journey and explicit clock times.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TransitTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The start position every map is located at, the Bern station where boarding is expected, and
     * the destination long-pressed by planned().
     */
    private val here = LatLng(46.9480, 7.4474)
    private val bernStation = LatLng(46.9488, 7.4391)
    private val thun = LatLng(46.7580, 7.6280)

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        stubs.LocalServer.install()
        network(true)
    }

    /**
     * NavService.state and RouteActivity's form fields are static, so they are reset after each
     * test to keep a journey or form from leaking into the next.
     */
    @After fun forget() { NavService.state.value = NavState(); RouteActivity.form = null; RouteActivity.formMode = null }

    private fun network(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        // Offline means the active network's capabilities lack INTERNET and VALIDATED, not that
        // there is no network at all.
        if (on) listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun clock(t: Long) = Itineraries.clock(t)

    private fun fix(at: LatLng) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.latitude; longitude = at.longitude; accuracy = 5f; time = System.currentTimeMillis() })
        idleMain()
    }

    private fun mapScreen(): MapActivity {
        // The fix at here arrives only after the map has opened, so every map starts located at
        // the same point.
        val a = openMap("TRANSIT")
        fix(here)
        return a
    }

    /** Puts a stop into the base map's tiles, as the vector tiles would hold it, and taps it. */
    private fun tapStop(map: MapActivity, name: String, id: String, at: LatLng) {
        val style = map.style!!
        // The stop goes into the source behind the pt-stops layer, carrying the name and
        // station_id properties the vector tiles would hold, so a tap at its position hits it.
        style.getSource(style.getLayer("pt-stops")!!.sourceId)!!.setTileFeatures(listOf(
            Feature.fromGeometry(Point.fromLngLat(at.longitude, at.latitude)).apply { addStringProperty("name", name); addStringProperty("station_id", id) }))
        assertTrue(mapOf(map).performClick(at))
        until { ShadowDialog.getLatestDialog() != null }
    }

    /** A map with a stop at Thun and the connections from here planned by its Route button. */
    private fun planned(): MapActivity {
        val map = mapScreen()
        mapOf(map).performLongClick(thun)
        press(map, R.id.btnRoute)
        until { map.journey != null }
        return map
    }

    /** Presses Start on the preview and runs the service the map asked for. */
    private fun follow(map: MapActivity): NavService {
        press(map, R.id.pvStart)
        val asked = shadowOf(app).nextStartedService
        assertEquals(NavService.ACTION_START, asked.action)
        // Built from the exact intent the map asked for and delivered as start id 1; idleMain
        // follows so the map can react before the test reads it.
        return Robolectric.buildService(NavService::class.java, asked).create().startCommand(0, 1).get().also { idleMain() }
    }

    // Job 1: a stop tapped in transit mode shows its live board, one row per line and direction, earliest first; a second stop brings the multi-stop hint.
    @Test fun tappingAStopShowsItsNextDeparturesInTimeOrder() {
        val map = mapScreen()
        tapStop(map, "Bern", "8507000", bernStation)
        val d = dialog()
        // With the network up, the title pairs the stop's name with the realtime marker.
        assertTrue(texts(d.window!!.decorView).contains(str(R.string.departures_title, "Bern") + "  ·  " + str(R.string.realtime)))
        val rows = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // There are two rows: IC61 from platform 1, and S1 from platform 2 with a +2 delay.
        assertEquals(2, rows.size)
        assertTrue(rows[0], rows[0].endsWith("IC61  → Interlaken Ost   " + str(R.string.nav_platform, "1")))
        assertTrue(rows[1], rows[1].matches(Regex("\\d\\d:\\d\\d \\+2 \\(.*\\)   S1  → Interlaken Ost   platform 2")))
        // Times are compared as HH:mm text. A first row starting with 23 may be followed by an
        // earlier time after midnight.
        assertTrue(rows[0].take(5) <= rows[1].take(5) || rows[0].take(2) == "23")

        // The neutral button pins the stop, and a pinned stop brings up the departures button.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idleMain()
        assertEquals("Bern", text(map, R.id.pinLabel))
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.btnDepartures).visibility)
        assertEquals("stop", map.stops.single().kind)
        mapOf(map).performLongClick(thun)   // a second stop: the multi-stop hint
        assertEquals(str(R.string.transit_multi_hint), ShadowToast.getTextOfLatestToast())
    }

    // Job 2: from here to a stop: connections with walks, the train's line, times and colours; the one chosen is followed.
    @Test fun connectionsAreShownAndTheChosenOneIsFollowedByNavService() {
        val map = planned()
        assertEquals(2, map.choices.size)
        val j = map.journey!!
        val train = j.legs[1]
        val lines = map.style!!.getSourceAs<GeoJsonSource>("journey")!!.features
        // There is one feature per leg: both walks use #555555 with w=1, and the ride has its
        // line's own colour with w=0.
        assertEquals(listOf("#555555", "#E30613", "#555555"), lines.map { it.getStringProperty("c") })
        assertEquals(listOf(1, 0, 1), lines.map { it.getNumberProperty("w").toInt() })
        assertEquals(listOf("Bern ${clock(train.dep)}", "Thun ${clock(train.arr)}"),
            map.style!!.getSourceAs<GeoJsonSource>("journey-pts")!!.features.map { it.getStringProperty("n") })
        // The duration rounds to the nearest minute using integer division: (1 170 + 30) / 60
        // gives 20 minutes.
        assertEquals("${clock(j.dep)} → ${clock(j.arr)}  ·  " + str(R.string.minutes_n, (j.seconds + 30) / 60), text(map, R.id.pvSummary))
        assertEquals(str(R.string.direct) + "  ·  IC61\n" + str(R.string.realtime), text(map, R.id.pvDetail))

        press(map, R.id.pvStepsBtn)
        val steps = texts(map.findViewById(R.id.pvSteps))
        // Boarding and alighting lines carry clock time, stop and platform, and the ride line
        // counts the stops left, here 1.
        assertTrue(steps.containsAll(listOf("${clock(train.dep)}  Bern  ·  platform 3",
            "      IC61  → Thun  ·  " + str(R.string.nav_stops_left, 1), "${clock(train.arr)}  Thun  ·  platform 1")))

        val rows = map.findViewById<ViewGroup>(R.id.pvChoices)
        assertEquals(2, rows.childCount)
        // Clicking the second row makes that same object the map's journey, and Start then hands
        // exactly this object to NavService.
        rows.getChildAt(1).performClick(); idleMain()
        val later = map.choices[1]
        assertTrue(map.journey === later)
        follow(map)
        val st = NavService.state.value
        assertTrue(st.running && st.journey === later)
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.transitPanel).visibility)
    }

    // Job 3: the guide leads to the station, then says what to board.
    @Test fun theGuideLeadsToTheStationThenToTheTrain() {
        val map = planned()
        val train = map.journey!!.legs[1]
        follow(map)
        assertEquals(str(R.string.nav_walk_to, "Bern"), text(map, R.id.tTitle))
        // While walking to the station, the panel shows only the title and hides the detail line.
        assertEquals(View.GONE, map.findViewById<View>(R.id.tDetail).visibility)

        // Reaching the station switches to boarding: line, direction, departure time followed by a
        // bracketed part, and platform 3.
        fix(bernStation)
        assertEquals(str(R.string.nav_board, "IC61"), text(map, R.id.tTitle))
        val detail = text(map, R.id.tDetail).lines()
        assertEquals(str(R.string.nav_towards, "Thun"), detail[0])
        assertTrue(detail[1].startsWith(str(R.string.nav_leaves, clock(train.dep)) + " ("))
        assertEquals(str(R.string.nav_platform, "3"), detail[2])
        assertEquals(app.getColor(R.color.paper), map.findViewById<TextView>(R.id.tTitle).currentTextColor)
    }

    // A missed connection: the new search shows until its journey arrives, and fixes meanwhile start no other.
    @Test fun aMissedConnectionIsSearchedAgainOnceUntilTheNewJourneyArrives() {
        val map = planned()
        val gone = map.journey!!
        val nav = follow(map)
        // setTimes changes the legs of the journey object that NavService holds, so the service
        // sees the shift without being given a new journey.
        gone.legs.forEach { it.setTimes(it.dep - 30 * 60_000L, it.arr - 30 * 60_000L) }   // the train left 20 minutes ago
        // Read before the miss so the test can check that a completed search raises tripVersion by
        // exactly one.
        val version = NavService.state.value.tripVersion
        // Two fixes in a row: both report missed and rerouting while the old journey stays, so the
        // second fix starts no second search.
        repeat(2) {
            nav.onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { latitude = here.latitude; longitude = here.longitude })
            val st = NavService.state.value
            assertTrue(st.rerouting && st.journey === gone && st.guide!!.title == str(R.string.nav_missed))
        }
        until { NavService.state.value.journey !== gone }
        assertTrue(!NavService.state.value.rerouting && NavService.state.value.tripVersion == version + 1)
    }

    // Offline, with no timetable pack downloaded: the board and the planners ask for it.
    @Test fun withoutNetworkOrTimetableTheBoardAndThePlannersAskForTheTimetable() {
        network(false)
        val map = mapScreen()
        tapStop(map, "Spiez", "8507483", LatLng(46.6862, 7.6801))
        assertTrue(texts(dialog().window!!.decorView).contains(str(R.string.need_timetable_title)))

        // Set before the activity is built, so the route screen opens in transit mode with Thun as
        // its destination.
        RouteActivity.formMode = Mode.TRANSIT
        RouteActivity.form = RouteForm(to = Stop(thun, "Thun"))
        val route = Robolectric.buildActivity(RouteActivity::class.java, Intent(app, RouteActivity::class.java)
            .putExtra("mode", "TRANSIT").putExtra("lat", here.latitude).putExtra("lon", here.longitude)).setup().get()
        press(route, R.id.compute)
        // The status leaves planning once the search ends; offline and with no pack, it then asks
        // for the timetable.
        until { text(route, R.id.status) != str(R.string.planning) }
        assertEquals(str(R.string.need_timetable_msg), text(route, R.id.status))
    }

    // Online, a destination whose nearest station is the start's has no connection.
    @Test fun aDestinationServedOnlyByTheStartStationHasNoConnection() {
        val map = mapScreen()
        // The destination's nearest station is the start's own, so planning finds no journey and
        // shows a toast.
        mapOf(map).performLongClick(bernStation)
        press(map, R.id.btnRoute)
        until { text(map, R.id.status).isEmpty() }
        assertEquals(str(R.string.no_journey), ShadowToast.getTextOfLatestToast())
    }

    // The guide's rules: walk, board (soon two minutes before), ride, get off, walk on, arrive; missed; timetable only.
    @Test fun theGuideFollowsPositionAndClockAndFallsBackToTheTimetable() {
        // All times are t0 plus whole minutes; min is one minute in milliseconds.
        val t0 = 1_800_000_000_000L; val min = 60_000L
        val home = LatLng(46.95, 7.43); val mus = LatLng(46.8747, 7.5611); val thunStation = LatLng(46.7548, 7.6296)
        fun walk(a: TStop, b: TStop, dep: Long, arr: Long) = Leg(false, a, b, dep, arr, 0, "", "", "", "", emptyList(), listOf(a.at, b.at))
        val bern = TStop("Bern", bernStation); val thunS = TStop("Thun", thunStation)
        val ride = Leg(true, bern, thunS, t0 + 10 * min, t0 + 30 * min, 1, "IC61", "Thun", "3", "1",
            listOf(TStop("Münsingen", mus) to t0 + 20 * min, thunS to t0 + 30 * min), listOf(bernStation, mus, thunStation))
        // The legs in minutes after t0: walk from home to Bern 0–5; ride from Bern to Thun 10–30,
        // stopping at Münsingen at 20; walk on to the Thun destination 30–35.
        val j = Journey(listOf(walk(TStop("", home), bern, t0, t0 + 5 * min), ride, walk(thunS, TStop("", thun), t0 + 30 * min, t0 + 35 * min)), false)

        val g = TransitGuide(j)
        assertTrue(g.step(home, t0).let { it is TransitGuide.Step.Walk && it.leg == 0 && !it.last })
        // At the station at minute 5, boarding is shown but is not yet soon. At minute 9, one
        // minute before the 10 departure, it falls inside the two-minute window.
        assertTrue(g.step(bernStation, t0 + 5 * min).let { it is TransitGuide.Step.Board && it.leg == 1 && !it.soon })
        assertTrue((g.step(bernStation, t0 + 9 * min) as TransitGuide.Step.Board).soon)
        // At minute 15, between Bern and Münsingen, both Münsingen and Thun lie ahead, so two
        // stops are left.
        assertEquals(2, (g.step(LatLng(46.91, 7.50), t0 + 15 * min) as TransitGuide.Step.Ride).stopsLeft)
        // At Münsingen only Thun remains, and the guide already says to get off.
        assertTrue(g.step(mus, t0 + 20 * min) is TransitGuide.Step.GetOff)
        // At Thun station at minute 29 the final walk begins. It is flagged last, and reaching
        // thun at minute 33 counts as arrival.
        assertTrue(g.step(thunStation, t0 + 29 * min).let { it is TransitGuide.Step.Walk && it.leg == 2 && it.last })
        assertTrue(g.step(thun, t0 + 33 * min) is TransitGuide.Step.Arrived)

        // A fresh guide at the station at minute 14, after the 10 departure, reports the ride as
        // missed.
        assertTrue(TransitGuide(j).step(bernStation, t0 + 14 * min).let { it is TransitGuide.Step.Missed && it.leg == 1 })
        // With no position at all, a time past the journey's end at 35 counts as arrival.
        assertTrue(TransitGuide(j).step(null, t0 + 36 * min) is TransitGuide.Step.Arrived)
    }

    /** Test WorkManager and room on disk, so the app's offline job can run here. */
    private fun offlineWork() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowStatFs.registerStats("/", Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
    }

    /** Lets the queued offline job run until the timetable pack is installed. */
    private fun fetchTimetable() {
        // Takes the newest unfinished unique offline job and marks its constraints as met, so the
        // test driver lets the synchronous executor run it.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Offline.WORK).get().last { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        until { Timetable.isReady(app) && Offline.wanted(app).isEmpty() }
    }

    // Offline: the board asks for the timetable, the download lands it, and the stop's board then comes from it, earliest first.
    @Test fun offlineATappedStopShowsItsDeparturesFromTheDownloadedTimetable() {
        network(false); offlineWork()
        val map = mapScreen(); val thunStation = LatLng(46.7548, 7.6296)
        tapStop(map, "Thun", "8507100", thunStation)
        val asked = dialog()
        // Accepting the request queues the timetable download that fetchTimetable then releases.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        fetchTimetable()
        tapStop(map, "Thun", "8507100", thunStation)
        // The second tap must bring a new dialog rather than the earlier timetable request.
        until { dialog() !== asked }
        val d = dialog()
        assertTrue(texts(d.window!!.decorView).contains(str(R.string.departures_title, "Thun") + "  ·  " + str(R.string.offline_timetable)))
        val rows = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // the pack's minutes past the half hour at Thun: IC61 out xx:23, IC61 back xx:03, S1 back xx:12
        val leaves = mapOf("IC61  → Interlaken Ost   " + str(R.string.nav_platform, "1") to 23,
            "IC61  → Bern   " + str(R.string.nav_platform, "2") to 3, "S1  → Bern" to 12)
        // Everything after ")   " names the line, direction and, where given, platform; exactly
        // these three departures appear.
        assertEquals(leaves.keys, rows.map { it.substringAfter(")   ") }.toSet())
        // substring(3, 5) is the minute of HH:mm. Taken modulo 30 it must equal the pack's minute,
        // for example 53 % 30 = 23 for IC61 outbound.
        rows.forEach { assertEquals(it, leaves[it.substringAfter(")   ")], it.substring(3, 5).toInt() % 30) }
        // Reads the digits inside the bracket, with or without "in"; no digits counts as 0. The
        // list must already be in ascending order.
        val inMin = rows.map { Regex("\\((?:in )?(\\d+)?").find(it)!!.groupValues[1].ifEmpty { "0" }.toInt() }
        assertEquals(inMin.sorted(), inMin)
    }

    // Issue 19: in transit mode the search lists stops first, online and from the downloaded timetable; a picked one is a stop with the station's departures.
    @Test fun aTransitSearchListsStopsOnlineAndOfflineAndAPickedOneShowsItsDepartures() {
        val online = searched("thun", "TRANSIT").third
        assertEquals(str(R.string.search_stops_hint), online.findViewById<EditText>(R.id.query).hint.toString())
        assertEquals("Thun\n8507100", rows(online).first())
        network(false); offlineWork()
        // Queues the timetable part directly, without the dialog used in the board test.
        Offline.start(app, listOf(Offline.Part.TIMETABLE))
        fetchTimetable()
        val (map, asked, search) = searched("thun", "TRANSIT")
        assertEquals("Thun\n8507100", rows(search).first())
        // The picked stop returns to the map as a stop entry whose detail is the station id.
        list(search).performItemClick(null, 0, 0)
        shadowOf(map).receiveResult(asked, Activity.RESULT_OK, shadowOf(search).resultIntent)
        assertEquals(listOf("Thun", "stop", "8507100"), map.stops.last().let { listOf(text(map, R.id.pinLabel), it.kind, it.detail) })
        press(map, R.id.btnDepartures)
        until { ShadowDialog.getLatestDialog() != null }
        assertTrue(texts(dialog().window!!.decorView).contains(str(R.string.departures_title, "Thun") + "  ·  " + str(R.string.offline_timetable)))
    }

    // Offline, planning runs on the downloaded timetable: one of its trains from Bern to Thun, marked as offline.
    @Test fun offlinePlanningGivesAJourneyFromTheDownloadedTimetable() {
        network(false); offlineWork()
        Offline.start(app, listOf(Offline.Part.TIMETABLE))
        fetchTimetable()
        val map = planned()
        val j = map.journey!!
        val ride = j.legs.single { it.ride }
        assertTrue(j.offline)
        assertEquals(listOf("Bern", "Thun"), listOf(ride.from.name, ride.to.name))
        // The departure minute modulo 30 in Transit.ZONE shows which pack train was chosen: IC61
        // leaves Bern at :04 or :34, and S1 at :19 or :49.
        assertEquals(mapOf("IC61" to 4, "S1" to 19)[ride.line], java.time.Instant.ofEpochMilli(ride.dep).atZone(Transit.ZONE).minute % 30)
        assertTrue(text(map, R.id.pvDetail).endsWith("\n" + str(R.string.offline_timetable)))
    }
}
