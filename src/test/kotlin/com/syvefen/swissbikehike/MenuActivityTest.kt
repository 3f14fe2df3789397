package com.syvefen.swissbikehike

import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.syvefen.swissbikehike.Offline.Part
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        stubs.LocalServer.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ShadowStatFs.registerStats("/", Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @After fun forget() { SwissTours.forget(); ShadowStatFs.reset() }

    /** Idles the main looper until [ok] holds (workers and servers answer on other threads). */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!ok()) {
            check(System.nanoTime() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }

    /** A menu that has asked the servers. */
    private fun menu(): MenuActivity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        .also { m -> waitFor("servers asked") { Part.TOURS in m.newer && !text(m, R.id.offInfo).contains("…") } }

    private fun agree() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** Lets the queued offline job run and waits until it has no more parts to take. */
    private fun runJob(done: () -> Boolean) {
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(Offline.WORK).get().last { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitFor("offline job", done)
    }

    @Test fun updatingTheToursShowsProgressPausesOnASecondPressAndLandsThePack() {
        val m = menu()
        assertEquals("Update: tours", text(m, R.id.btnOffMain))
        press(m, R.id.btnOffMain)
        agree()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.offBar).visibility)
        assertTrue(text(m, R.id.offInfo).contains("Tours — queued"))
        assertEquals("Pause download", text(m, R.id.btnOffMain))

        press(m, R.id.btnOffMain)
        assertTrue(Offline.paused(app))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        assertEquals("Resume download", text(m, R.id.btnOffMain))
        assertEquals("Paused at 0%", text(m, R.id.offState))

        press(m, R.id.btnOffMain)
        assertFalse(Offline.paused(app))
        runJob { Offline.wanted(app).isEmpty() }
        assertTrue(ToursPack.fetched(app))
        assertEquals("2026-12-01", ToursPack.local(app)!!.version)
    }

    @Test fun completingTheOfflineDataLandsRoutingAndMapAndPostsWhatCame() {
        // Tours current, timetable and places held: routing and the map are what is missing.
        ToursPack.file(app).writeBytes(stubs.LocalServer.toursPack())
        listOf(Timetable.file(app), PlacesPack.file(app), FirmsPack.file(app)).forEach { it.writeText("held") }
        val m = menu()
        assertTrue(text(m, R.id.btnOffMain).startsWith("Complete offline data ("))
        press(m, R.id.btnOffMain)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("• Routing"))
        agree()
        assertEquals(listOf(Part.ROUTING, Part.MAP), Offline.wanted(app))

        val notes = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        runJob { Offline.run(app).isEmpty() && notes.getNotification(Offline.NOTIF_DONE) != null }
        assertTrue(Segments.isReady(app) && MapFiles.file(app, "ch.swisstopo.base.vt").length() > 0)
        assertTrue(Offline.present(app, Part.MAP))
        assertEquals(listOf(OfflineMaps.COUNTRY_NAME), regions())
        // The country region holds the tiles down to street level, not only the world tile.
        assertEquals(listOf(14.0), regions { it.definition.maxZoom })
        val done = notes.getNotification(Offline.NOTIF_DONE)
        assertEquals("Downloaded: Routing, Map", done.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString())
    }

    @Test fun aPausedRunShowsItsLastErrorAndCancelDropsOnlyThePartialFiles() {
        Offline.start(app, listOf(Part.ROUTING, Part.MAP))
        Offline.setFailure(app, Part.ROUTING, "Network error")
        Offline.pause(app)
        val partial = listOf(Segments.part(app, "E5_N45"), MapFiles.part(app, "ch.swisstopo.base.vt"))
        partial.forEach { it.writeText("x"); java.io.File(it.path + ".tag").writeText("t") }
        MapFiles.file(app, "ch.swisstopo.leichte-basiskarte.vt").writeText("finished")
        val m = menu()
        assertTrue(text(m, R.id.offInfo).contains("Routing — paused at 0%"))
        assertEquals("Paused at 0%\nLast error: Network error", text(m, R.id.offState))
        assertEquals("Cancel download", text(m, R.id.btnOffDelete))
        press(m, R.id.btnOffDelete)
        agree()
        waitFor("cancelled") { Offline.run(app).isEmpty() && partial.none { it.exists() } }
        assertFalse(Offline.paused(app))
        assertEquals(listOf("ch.swisstopo.leichte-basiskarte.vt.mbtiles"), MapFiles.dir(app).list()!!.toList())
    }

    private fun region(name: String) = OfflineManager.getInstance(app).createOfflineRegion(
        OfflineTilePyramidRegionDefinition(OfflineMaps.STYLE_URL, OfflineMaps.COUNTRY, 0.0, 0.0, 1f),
        name.toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(offlineRegion: OfflineRegion) {}
            override fun onError(error: String) {}
        })

    private fun regions(): List<String?> = regions(OfflineMaps::name)

    private fun <T> regions(what: (OfflineRegion) -> T): List<T?> {
        var names = listOf<T?>(null)
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<out OfflineRegion>?) { names = offlineRegions!!.map(what) }
            override fun onError(error: String) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        return names
    }

    /** A complete map of stored files and a country region, an old region and the routing segments. */
    private fun held() {
        MapFiles.file(app, "ch.swisstopo.base.vt").writeBytes(ByteArray(1000))
        app.getSharedPreferences(Offline.WORK, Context.MODE_PRIVATE).edit().putBoolean("map_complete", true).apply()
        region(OfflineMaps.COUNTRY_NAME); region("Bern")
        Segments.names.forEach { Segments.file(app, it).writeText("N 1 46.9 7.4 500\n") }
    }

    @Test fun deletingOfflineDataRemovesMapsPacksAndRegions() {
        held()
        ToursPack.file(app).writeBytes(stubs.LocalServer.toursPack())
        val m = menu()
        assertEquals("Delete offline data", text(m, R.id.btnOffDelete))
        press(m, R.id.btnOffDelete)
        agree()
        waitFor("deleted") { regions().isEmpty() && !Offline.present(app, Part.MAP) }
        assertFalse(MapFiles.file(app, "ch.swisstopo.base.vt").exists())
        assertFalse(Segments.isReady(app))
        assertFalse(ToursPack.file(app).exists())
        waitFor("rendered") { text(m, R.id.offInfo).contains("Map — not downloaded") }
    }

    @Test fun deletingOldOfflineDataKeepsTheCountryRegion() {
        held()
        val m = menu()
        waitFor("old areas") { m.findViewById<View>(R.id.btnOffOld).visibility == View.VISIBLE }
        assertEquals("Delete 1 old map areas (0 kB)", text(m, R.id.btnOffOld))
        press(m, R.id.btnOffOld)
        agree()
        waitFor("old deleted") { regions() == listOf(OfflineMaps.COUNTRY_NAME) }
        waitFor("button hidden") { m.findViewById<View>(R.id.btnOffOld).visibility == View.GONE }
        assertTrue(MapFiles.file(app, "ch.swisstopo.base.vt").exists())
    }

    @Test fun downloadingAgainFetchesTheCurrentToursWhichAPlainRunLeaves() {
        held()
        ToursPack.file(app).writeBytes(stubs.LocalServer.toursPack())
        listOf(Timetable.file(app), PlacesPack.file(app), FirmsPack.file(app)).forEach { it.writeText("held") }
        val notes = app.getSystemService(android.app.NotificationManager::class.java)
        fun said() = shadowOf(notes).getNotification(Offline.NOTIF_DONE)?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()
        val m = menu()
        assertEquals("Offline data is up to date", text(m, R.id.btnOffMain))
        press(m, R.id.btnOffMain)
        agree()
        // Every part is asked for afresh; the run keeps only the tours (no places pack is served here).
        Part.entries.minus(Part.TOURS).forEach { Offline.done(app, it) }
        runJob { Offline.run(app).isEmpty() && said() != null }
        assertEquals("Downloaded: Tours", said())
        notes.cancelAll()
        Offline.start(app, listOf(Part.TOURS))
        runJob { Offline.run(app).isEmpty() && said() != null }
        assertEquals("Nothing new to download", said())
    }

    @Test fun mobileDataIsAskedForWhenTurnedOnAndNotWhenTurnedOff() {
        val m = menu()
        press(m, R.id.btnOffMobile)
        assertFalse(Offline.mobile(app))
        agree()
        assertTrue(Offline.mobile(app))
        assertEquals("Mobile data downloads: on", text(m, R.id.btnOffMobile))
        val asked = ShadowDialog.getShownDialogs().size
        press(m, R.id.btnOffMobile)
        assertFalse(Offline.mobile(app))
        assertEquals(asked, ShadowDialog.getShownDialogs().size)
        assertEquals("Mobile data downloads: off", text(m, R.id.btnOffMobile))
    }

    @Test fun sharingThePositionSendsCoordinatesAndLinks() {
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.948; longitude = 7.4474; time = 1 })
        val m = menu()
        press(m, R.id.btnSharePos)
        val send = shadowOf(m).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("My position\n46.94800, 7.44740\n" +
            "https://www.openstreetmap.org/?mlat=46.94800&mlon=7.44740#map=16/46.94800/7.44740\n" +
            "geo:46.94800,7.44740?q=46.94800,7.44740(My%20position)", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun sharingWithoutAFixSaysSoAndWithoutPermissionDoesNothing() {
        val m = menu()
        press(m, R.id.btnSharePos)
        assertEquals(null, ShadowToast.getLatestToast())
        shadowOf(app as android.app.Application).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        press(m, R.id.btnSharePos)
        assertEquals("No position yet", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(m).nextStartedActivity)
    }

    @Test fun theNightSwitchCyclesOffOnAutoAndRestartsFromAnUnknownValue() {
        Prefs(app).night = "dusk"
        val m = menu()
        assertEquals("Night map: off", text(m, R.id.btnNight))
        for ((stored, label) in listOf("off" to "off", "on" to "on", "auto" to "automatic", "off" to "off")) {
            press(m, R.id.btnNight)
            assertEquals(stored, Prefs(app).night)
            assertEquals("Night map: $label", text(m, R.id.btnNight))
        }
    }

    @Test fun thePlacesSwitchTogglesThePlacesOnTheMap() {
        val m = menu()
        for ((on, label) in listOf(true to "on", false to "off")) {
            press(m, R.id.btnPlacesMap)
            assertEquals(on, Prefs(app).placesOnMap)
            assertEquals("Places on the map: $label", text(m, R.id.btnPlacesMap))
        }
    }

    @Test fun toursAndFavouritesReturnToTheMapWhichOpensThem() {
        for ((id, opened) in listOf(R.id.btnTours to ToursActivity::class.java.name,
                R.id.btnFavs to SearchActivity::class.java.name)) {
            val map = Robolectric.buildActivity(MapActivity::class.java,
                Intent(app, MapActivity::class.java).putExtra("mode", "BIKE")).setup().get()
            press(map, R.id.btnMenu)
            val toMenu = shadowOf(map).nextStartedActivityForResult.intent
            val m = Robolectric.buildActivity(MenuActivity::class.java, toMenu).setup().get()
            press(m, id)
            assertTrue(m.isFinishing)
            shadowOf(map).receiveResult(toMenu, shadowOf(m).resultCode, shadowOf(m).resultIntent)
            val next = shadowOf(map).nextStartedActivity
            assertEquals(opened, next.component!!.className)
            if (id == R.id.btnFavs) assertTrue(next.getBooleanExtra("favs", false))
        }
    }

    @Test fun savingTheDirectoryKeyTrimsItAndSaysWhetherTheSearchIsOn() {
        val m = menu()
        for ((typed, stored, said) in listOf(Triple("  k-123 ", "k-123", "Directory search is on"),
                Triple("   ", "", "Directory search is off"))) {
            m.findViewById<TextView>(R.id.dirKey).text = typed
            press(m, R.id.btnDirSave)
            assertEquals(stored, Prefs(app).directoryKey)
            assertEquals(said, ShadowToast.getTextOfLatestToast())
        }
    }
}
