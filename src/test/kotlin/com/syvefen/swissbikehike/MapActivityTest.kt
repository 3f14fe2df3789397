package com.syvefen.swissbikehike

import android.Manifest
import android.app.Activity
import android.graphics.Canvas
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.location.modes.CameraMode
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val thun = LatLng(46.7580, 7.6280)

    @Before fun serve() { stubs.LocalServer.install() }

    @After fun idle() { NavService.state.value = NavState() }

    private fun located(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        })
        idleMain()
    }

    private fun visible(a: MapActivity, layer: String) = a.style!!.getLayer(layer)!!.visibility!!.value

    // Night darkening caps the brightness of the raster closure overlays.
    private fun dark(a: MapActivity) = a.style!!.json.contains("raster-brightness-max")

    // Job 1: each mode gets its badge and its own overlays; the night setting gives the darkened style.
    @Test fun theMapOpensInItsModeWithThatModesOverlaysDayOrNight() {
        val bike = openMap("BIKE")
        assertEquals(app.getString(R.string.bike), text(bike, R.id.modeBadgeText))
        assertEquals(listOf("visible", "none", "none"), listOf("veloland", "trail-hiking", "pt-rail").map { visible(bike, it) })
        val walk = openMap("WALK")
        assertEquals(listOf("none", "visible", "visible"), listOf("veloland", "trail-hiking", "pt-stops").map { visible(walk, it) })
        val transit = openMap("TRANSIT")
        assertEquals(listOf("visible", "visible", "none"), listOf("pt-rail", "pt-stops", "trail-hiking").map { visible(transit, it) })
        assertEquals(View.GONE, transit.findViewById<View>(R.id.btnTours).visibility)

        assertFalse(dark(bike))
        Prefs(app).night = "on"
        assertTrue(dark(openMap("BIKE")))
    }

    // Job 2: a tap on a closed way (zoomed in, no place there) shows the closure from geo.admin identify.
    @Test fun aTapOnAClosedWayShowsTheClosure() {
        Prefs(app).camera = Triple(thun, 14.0, 0.0)
        val bike = openMap("BIKE")
        mapOf(bike).performClick(thun)
        until { ShadowDialog.getLatestDialog() != null }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Sperrung · Aareweg Thun gesperrt", d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertTrue(d.findViewById<TextView>(android.R.id.message)!!.text.contains(app.getString(R.string.closure_reason, "Bauarbeiten")))
    }

    // Job 3: a picked point is kept as a favourite, listed by the search screen, exported into Documents and offered to share, then removed.
    @Test fun aStopIsSavedAsFavouriteListedExportedAndRemoved() {
        // An unreadable file of places is moved aside, not overwritten by the first save.
        java.io.File(app.filesDir, "favourites.json").writeText("[{")
        val walk = openMap("WALK")
        mapOf(walk).performLongClick(thun)
        press(walk, R.id.btnSave)
        assertEquals(listOf(thun.latitude), Favourites.list(app).map { it.lat })
        assertEquals("[{", java.io.File(app.filesDir, "favourites.bad.json").readText())
        assertEquals(1, walk.style!!.getSourceAs<GeoJsonSource>("favs")!!.features.size)
        assertTrue(text(walk, R.id.btnSave).startsWith("★"))

        press(walk, R.id.btnMenu)
        val menu = shadowOf(walk).nextStartedActivityForResult.intent
        shadowOf(walk).receiveResult(menu, 10, null)
        val asked = shadowOf(walk).nextStartedActivityForResult.intent
        assertTrue(asked.getBooleanExtra("favs", false))
        val search = Robolectric.buildActivity(SearchActivity::class.java, asked).setup().get()
        assertEquals(1, search.findViewById<android.widget.ListView>(R.id.list).adapter.count)
        gpxKnown()
        press(search, R.id.btnExport)
        assertEquals(app.getString(R.string.fav_exported), ShadowToast.getTextOfLatestToast())
        val (uri, bytes) = saved("favourites.gpx")
        assertTrue(String(bytes).contains("""<wpt lat="46.758000" lon="7.628000">"""))
        assertEquals(uri, sharedUri(search))

        press(walk, R.id.btnSave)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(emptyList<Fav>(), Favourites.list(app))
        assertTrue(text(walk, R.id.btnSave).startsWith("☆"))
    }

    // Job 4: the follow button tracks the position from the fixes, and a new fix moves the map there.
    @Test fun locateMeFollowsThePosition() {
        located(46.9480, 7.4474)
        val bike = openMap("BIKE")
        press(bike, R.id.btnFollow)
        val m = mapOf(bike)
        assertEquals(CameraMode.TRACKING, m.locationComponent.cameraMode)
        located(46.9200, 7.4900)
        assertEquals(46.92, m.cameraPosition.target!!.latitude, 1e-9)
    }

    // Job 5: a route to a picked point is drawn with its preview; navigation runs through NavService and stops.
    @Test fun aRouteIsDrawnPreviewedAndNavigated() {
        Segments.names.forEach { Segments.file(app, it).apply { parentFile!!.mkdirs() }.writeBytes(URL(Segments.url(it)).readBytes()) }
        located(46.9480, 7.4474)
        val bike = openMap("BIKE")
        mapOf(bike).performLongClick(thun)
        press(bike, R.id.btnRoute)
        until { bike.trip != null }
        val line = bike.style!!.getSourceAs<GeoJsonSource>("route")!!.features.single().geometry() as LineString
        assertEquals(7.628, line.coordinates().last().longitude(), 1e-6)
        assertEquals(View.VISIBLE, bike.findViewById<View>(R.id.preview).visibility)
        assertTrue(text(bike, R.id.pvSummary).startsWith(Fmt.km(bike.trip!!.distanceM) + " km"))

        press(bike, R.id.pvStart)
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(NavService::class.java, start).create().startCommand(0, 1)
        idleMain()
        assertEquals(View.VISIBLE, bike.findViewById<View>(R.id.navPanel).visibility)
        assertEquals(View.VISIBLE, bike.findViewById<View>(R.id.profile).visibility)
        assertEquals(NavService.navM(bike.trip!!.distanceM.toDouble()), text(bike, R.id.navDist))
        fun fix(at: LatLng) { service.get().onLocationChanged(Location(LocationManager.GPS_PROVIDER).apply { latitude = at.latitude; longitude = at.longitude }); idleMain() }
        fix(LatLng(46.9200, 7.4900))
        val st = NavService.state.value
        assertEquals(NavService.navM(st.toTurnM), text(bike, R.id.navDist))
        assertEquals(Fmt.km(st.leftM), text(bike, R.id.vDist))
        fix(thun)
        assertEquals(app.getString(R.string.arrived), text(bike, R.id.navDist))

        press(bike, R.id.btnGo)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleMain()
        assertEquals(View.GONE, bike.findViewById<View>(R.id.navPanel).visibility)
        assertEquals(View.GONE, bike.findViewById<View>(R.id.btnGo).visibility)

        // The left U-turn's pictogram turns back over the top of its 100-unit square, not under it.
        val canvas = Canvas().also { bike.findViewById<TurnArrowView>(R.id.navArrow).apply { set(10); layout(0, 0, 100, 100) }.draw(it) }
        val uturn = RectF().also { shadowOf(canvas).getDrawnPath(0).computeBounds(it, true) }
        assertEquals(20f, uturn.top, 1f)
    }

    // Job 6: the menu's results open the tours screen; back from the menu, the night setting restyles the map.
    @Test fun theMenuResultsOpenToursAndSwitchToNight() {
        val bike = openMap("BIKE")
        press(bike, R.id.btnMenu)
        val menu = shadowOf(bike).nextStartedActivityForResult.intent
        assertEquals(MenuActivity::class.java.name, menu.component!!.className)
        shadowOf(bike).receiveResult(menu, 9, null)
        assertEquals(ToursActivity::class.java.name, shadowOf(bike).nextStartedActivityForResult.intent.component!!.className)

        press(bike, R.id.btnMenu)
        Prefs(app).night = "on"   // the menu's night button, then back
        shadowOf(bike).receiveResult(shadowOf(bike).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        until { dark(bike) }
    }

    // The place card's opening status: a shift past midnight is open until its end the next day,
    // and a closed place names the next opening, a later day when today's shifts are over.
    @Test fun openingStatusFollowsShiftsPastMidnightAndFindsTheNextOpening() {
        val fri = OpeningHours.Week(List(7) { if (it == 4) listOf(18 * 60..26 * 60) else emptyList() })
        OpeningHours.status(fri, 5, 60).let { assertEquals(listOf(true, 0, 120), listOf(it.open, it.inDays, it.minute)) }
        OpeningHours.status(fri, 4, 23 * 60).let { assertEquals(listOf(true, 1, 120), listOf(it.open, it.inDays, it.minute)) }
        OpeningHours.status(fri, 5, 3 * 60).let { assertEquals(listOf(false, 6, 18 * 60), listOf(it.open, it.inDays, it.minute)) }
    }

    // Automatic night: dark before sunrise and after sunset in Bern, day at noon.
    @Test fun automaticNightFollowsTheSun() {
        fun at(utc: String) = Night.isNight(46.95, 7.45, java.time.Instant.parse(utc).toEpochMilli())
        assertEquals(listOf(true, false, true, false), listOf(at("2026-12-21T06:30:00Z"), at("2026-12-21T11:00:00Z"),
            at("2026-12-21T16:30:00Z"), at("2026-06-21T19:00:00Z")))
    }
}
