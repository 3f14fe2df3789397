/*
 * Drives the route planner together with the map screen under Robolectric, against the local stub
 * server and a simulated GPS fix at Bern. The map's Plan button starts RouteActivity for a result;
 * each test builds the planner from that recorded intent, presses its views, then hands the
 * planner's result back to the map with receiveResult. Picking an end on the map closes the
 * planner and a long press opens a new one, so the planner's state travels in the static
 * RouteActivity.form, which is cleared after every test together with formMode and handover. Tests
 * that route on the map or by bike or foot first write the routing segments from the stub server.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RouteActivityTest {
    /**
     * Read on each use so every test sees the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val bern = LatLng(46.9480, 7.4474)
    private val thun = LatLng(46.7580, 7.6280)
    private val zurich = LatLng(47.3769, 8.5417)   // a node no way reaches

    /**
     * Location permissions let the map take the simulated fix; a network with internet and
     * validated capabilities makes the app see itself online.
     */
    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        stubs.LocalServer.install()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * These statics outlive an activity, so without clearing them one test's form would leak into
     * the next.
     */
    @After fun forget() { RouteActivity.form = null; RouteActivity.formMode = null; RouteActivity.handover = null }

    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)
    /** The routing segments, fetched from the routing server. */
    private fun segments() = Segments.names.forEach { Segments.file(app, it).writeBytes(URL(Segments.url(it)).readBytes()) }

    /**
     * Opens the map in a mode, then feeds it a 5 m accurate GPS fix at Bern stamped now and runs
     * the main looper so the map takes it.
     */
    private fun mapScreen(mode: String): MapActivity {
        val a = openMap(mode)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = bern.latitude; longitude = bern.longitude; accuracy = 5f; time = System.currentTimeMillis() })
        idleMain()
        return a
    }

    /** Presses Plan on the map; the planner and the intent it was started with. */
    private fun planner(map: MapActivity): Pair<RouteActivity, Intent> {
        press(map, R.id.btnPlan)
        // Robolectric records the intent the map started for a result; the planner is built from
        // it so it gets the same extras.
        val asked = shadowOf(map).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(RouteActivity::class.java, asked).setup().get() to asked
    }

    /**
     * Delivers the planner's result code and intent to the map as the answer to the request that
     * opened it.
     */
    private fun back(map: MapActivity, asked: Intent, a: Activity) =
        shadowOf(map).receiveResult(asked, shadowOf(a).resultCode, shadowOf(a).resultIntent)

    /** Picks [end] on the map: the planner closes, the map takes a long press there and opens it again. */
    private fun pickOnMap(map: MapActivity, route: RouteActivity, asked: Intent, end: Int, at: LatLng): Pair<RouteActivity, Intent> {
        press(route, end)
        back(map, asked, route)
        // While an end is being picked, the map's status line names which one.
        assertEquals(app.getString(if (end == R.id.fromMap) R.string.route_pick_from else R.string.route_pick_to), text(map, R.id.status))
        // The long press at the point is the pick; the map then starts a fresh planner for a
        // result.
        mapOf(map).performLongClick(at); idleMain()
        val again = shadowOf(map).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(RouteActivity::class.java, again).setup().get() to again
    }

    /**
     * Presses OK on the latest dialog, as the date and time pickers need, and lets the main looper
     * run.
     */
    private fun dialogOk() { (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idleMain() }

    // Job 1: from (map pick, here), to (search), swap, date/time/now, compute: a bike route on the map with its profile.
    @Test fun aBikeRouteFromHereToASearchedPlaceComesBackWithDistanceClimbAndTime() {
        segments()
        val map = mapScreen("BIKE")
        // var because picking on the map replaces both the planner and its intent.
        var (route, asked) = planner(map)
        assertEquals("BIKE", asked.getStringExtra("mode"))
        // The planner is handed the map's GPS fix as its start.
        assertEquals(bern.latitude, asked.getDoubleExtra("lat", 0.0), 1e-9)
        assertEquals(str(R.string.bike), text(route, R.id.modeLine))
        assertEquals(str(R.string.route_to_hint), text(route, R.id.toValue))

        // The To search opens SearchActivity for a result.
        press(route, R.id.toSearch)
        val find = shadowOf(route).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchActivity::class.java, find).setup().get()
        search.findViewById<EditText>(R.id.query).setText("Thun")
        // The search waits 300 ms for more typing before it asks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val hits = search.findViewById<ListView>(R.id.list)
        // Hits arrive off the main thread, so this polls.
        until { hits.adapter.count > 0 }
        hits.performItemClick(hits, 0, 0)
        shadowOf(route).receiveResult(find, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Thun", text(route, R.id.toValue))

        val nodeNine = LatLng(46.90, 7.43)
        pickOnMap(map, route, asked, R.id.fromMap, nodeNine).let { route = it.first; asked = it.second }
        // A point picked on the map is named by its coordinates.
        assertEquals(Favourites.coordsName(46.90, 7.43), text(route, R.id.fromValue))
        assertEquals("Thun", text(route, R.id.toValue))
        press(route, R.id.fromHere)
        assertEquals(str(R.string.my_position), text(route, R.id.fromValue))
        // Swapping twice restores the original order.
        press(route, R.id.swap)
        assertEquals(listOf("Thun", str(R.string.my_position)), listOf(text(route, R.id.fromValue), text(route, R.id.toValue)))
        press(route, R.id.swap)
        assertEquals("Thun", text(route, R.id.toValue))

        press(route, R.id.nowBtn)
        // Now sets the departure to within 5 s of the clock.
        assertTrue(System.currentTimeMillis() - RouteActivity.form!!.depart < 5_000)
        press(route, R.id.dateBtn)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2027, 0, 15); dialogOk()
        press(route, R.id.timeBtn)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).updateTime(8, 30); dialogOk()
        val depart = RouteActivity.form!!.depart
        // The date button shows Itineraries.day of the departure, the time button the picked
        // 08:30.
        assertEquals(listOf(Itineraries.day(depart), "08:30"), listOf(text(route, R.id.dateBtn), text(route, R.id.timeBtn)))

        press(route, R.id.compute)
        // Routing runs in the background; the planner finishes once it has a route.
        until { route.isFinishing }
        assertEquals(RouteActivity.RESULT_SHOW, shadowOf(route).resultCode)
        back(map, asked, route)
        val trip = map.trip!!
        // Distance in metres, climb and descent in metres, and duration in seconds, as the stub
        // routing data gives them.
        assertEquals(listOf(25721, 40, 20, 6173), listOf(trip.distanceM, trip.ascendM, trip.descendM, trip.seconds))
        assertEquals("Thun", trip.name)
        val line = map.style!!.getSourceAs<GeoJsonSource>("route")!!.features.single().geometry() as LineString
        assertEquals(5, line.coordinates().size)
        // 25721 m shows as 25.7 km, and 6173 s, that is 1 h 42 min 53 s, shows as 1 h 43 min.
        assertEquals("25.7 km  ·  1 h 43 min", text(map, R.id.pvSummary))
        // Only the first line of the detail is checked; arrival comes from the departure set above
        // plus the trip's duration.
        assertEquals("↑ 40 m   ↓ 20 m   ·   arrive 10:12", text(map, R.id.pvDetail).lines()[0])
        assertEquals(View.VISIBLE, map.findViewById<View>(R.id.pvProfile).visibility)
    }

    // Job 2: stops on the map are routed through in order (walk); a destination no way reaches gives the router's message.
    @Test fun aWalkGoesThroughTheViaPointsAndAnUnreachableDestinationGivesTheRoutersMessage() {
        segments()
        val map = mapScreen("WALK")
        // Each long press adds a stop; the pin source numbers them 1 and 2 in the order placed.
        mapOf(map).apply { performLongClick(LatLng(46.90, 7.43)); performLongClick(thun) }
        val pins = map.style!!.getSourceAs<GeoJsonSource>("pin")!!.features.map { it.getStringProperty("n") }
        assertEquals(listOf("1", "2"), pins)
        // Route goes from the fix through the pins in order.
        press(map, R.id.btnRoute)
        until { map.trip != null }
        val trip = map.trip!!
        // Bern → node 9 → node 10 → Thun: the longer, hillier way the via point asks for.
        assertEquals(listOf(28578, 360, 340, 22862), listOf(trip.distanceM, trip.ascendM, trip.descendM, trip.seconds))
        // Rounding to six decimals removes floating noise before comparing the via latitudes.
        assertEquals(listOf(46.90, 46.80), trip.points.subList(1, 3).map { Math.round(it.latitude * 1e6) / 1e6 })

        val (route, asked) = planner(map)
        val (again, _) = pickOnMap(map, route, asked, R.id.toMap, zurich)
        // The picked point becomes the To in the shared form.
        assertEquals(zurich.latitude, RouteActivity.form!!.to!!.at.latitude, 1e-9)
        press(again, R.id.compute)
        // The status changes from the routing text once the router has answered.
        until { text(again, R.id.status) != str(R.string.routing) }
        assertEquals("no track found", text(again, R.id.status))
        // On failure the planner stays open to show the message.
        assertFalse(again.isFinishing)
    }

    // Job 3: in transit mode the planner joins a walk to the station, the train and a walk to the destination.
    @Test fun aTransitPlanJoinsWalksAndTheTrainAndHandsAllConnectionsToTheMap() {
        val map = mapScreen("TRANSIT")
        // The long-pressed stop becomes the planner's To.
        mapOf(map).performLongClick(thun)
        val (route, asked) = planner(map)
        assertEquals(thun.latitude, RouteActivity.form!!.to!!.at.latitude, 1e-9)
        press(route, R.id.compute)
        until { route.isFinishing }
        back(map, asked, route)

        val j = map.journey!!
        // The map holds two connections and shows the first.
        assertEquals(2, map.choices.size)
        assertTrue(map.choices[0] === j)
        assertEquals(listOf(false, true, false), j.legs.map { it.ride })
        val (walk, train, last) = j.legs
        assertEquals(listOf(str(R.string.my_position), "Bern"), listOf(walk.from.name, walk.to.name))
        assertEquals(listOf("IC61", "Bern", "Thun", "3"), listOf(train.line, train.from.name, train.to.name, train.platDep))
        // The walk to the station arrives as the train leaves, and the last walk starts as the
        // train arrives.
        assertEquals(listOf(train.dep, train.arr), listOf(walk.arr, last.dep))
        assertEquals(12 * 60, train.seconds)
        // Each walk lasts at least 30 s.
        assertTrue(walk.seconds >= 30 && last.seconds >= 30)
        // The last walk ends exactly on the destination.
        assertEquals(thun, last.path.last())
        // The second connection's train leaves 30 minutes after the first one's.
        assertEquals(30 * 60_000L, map.choices[1].legs[1].dep - train.dep)
    }

    // compute checks the To, then the position, then the routing data.
    @Test fun computeAsksForTheDestinationThePositionAndTheRoutingData() {
        // No lat or lon extras, so the planner has no fix.
        val plain = Intent(app, RouteActivity::class.java).putExtra("mode", "BIKE")
        val noFix = Robolectric.buildActivity(RouteActivity::class.java, plain).setup().get()
        assertEquals(str(R.string.my_position) + "  (" + str(R.string.no_fix) + ")", text(noFix, R.id.fromValue))
        press(noFix, R.id.compute)
        assertEquals(str(R.string.route_need_to), ShadowToast.getTextOfLatestToast())
        // Setting To straight into the shared form moves compute on to its next check.
        RouteActivity.form!!.to = Stop(thun, "Thun")
        press(noFix, R.id.compute)
        assertEquals(str(R.string.route_no_position), ShadowToast.getTextOfLatestToast())

        // This planner gets a fix; the static form still holds Thun as its To.
        val located = Robolectric.buildActivity(RouteActivity::class.java, Intent(plain).putExtra("lat", bern.latitude).putExtra("lon", bern.longitude)).setup().get()
        assertEquals("Thun", text(located, R.id.toValue))
        press(located, R.id.compute)
        // No segments were written, so the status asks for routing data and points to the menu.
        assertEquals(str(R.string.need_data_msg) + "\n" + str(R.string.route_data_menu), text(located, R.id.status))
    }

    // On the map, the router's messages become the app's texts: too far apart, or outside the data.
    @Test fun failedMapRoutesAreExplained() {
        segments()
        val map = mapScreen("BIKE")
        val m = mapOf(map)
        // The router refuses Bern to Zürich as too far apart.
        m.performLongClick(zurich); press(map, R.id.btnRoute)
        // The status empties once routing has ended.
        until { text(map, R.id.status).isEmpty() }
        assertEquals(str(R.string.route_fail) + ": " + str(R.string.route_fail_far), ShadowToast.getTextOfLatestToast())
        // Drop clears the stop before the next attempt.
        press(map, R.id.btnDrop)
        // This point lies outside the routing data.
        m.performLongClick(LatLng(46.5, 9.5)); press(map, R.id.btnRoute)
        until { text(map, R.id.status).isEmpty() }
        assertEquals(str(R.string.route_fail) + ": " + str(R.string.route_fail_data), ShadowToast.getTextOfLatestToast())
    }
}
