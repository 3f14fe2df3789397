/*
 * Drives the start screen under Robolectric and checks, through the shadow's queue of started
 * intents, which screen each action opens: each mode block, the offline hint, and a recording
 * already running. One test walks from the start screen through the menu to the download
 * confirmation, checks that unique offline work was queued, and then cancels it.
 * RecordService.state is shared, so it is reset after every test; otherwise a running recording
 * set by one test would reopen the map in the next.
 */
package com.syvefen.swissbikehike

import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    @After fun idle() { RecordService.state.value = RecState() }

    @Test fun eachBlockStoresTheModeAndOpensTheMap() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        // All three modes use the same activity instance. nextStartedActivity takes each intent
        // off the queue, so each pass sees only the intent started by its own click.
        for ((id, mode) in listOf(R.id.bikeBlock to Mode.BIKE, R.id.walkBlock to Mode.WALK,
                R.id.transitBlock to Mode.TRANSIT)) {
            start.findViewById<android.view.View>(id).performClick()
            val next = shadowOf(start).nextStartedActivity
            assertEquals(MapActivity::class.java.name, next.component!!.className)
            assertEquals(mode.name, next.getStringExtra("mode"))
            assertEquals(mode, Prefs(RuntimeEnvironment.getApplication()).mode)
        }
    }

    @Test fun offlineHintOpensTheMenu() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        start.findViewById<android.view.View>(R.id.offHint).performClick()
        assertEquals(MenuActivity::class.java.name, shadowOf(start).nextStartedActivity.component!!.className)
    }

    @Test fun aDownloadPressedInTheRunningAppIsQueued() {
        stubs.LocalServer.install()
        WorkManagerImpl.setDelegate(null) // no test WorkManager left from another test
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        press(start, R.id.offHint)
        val menu = Robolectric.buildActivity(MenuActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        until { Offline.Part.TOURS in menu.newer }
        press(menu, R.id.btnOffMain)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        val work = WorkManager.getInstance(menu)
        // Only the presence of the queued unique work is checked, not its outcome. Cancelling it
        // afterwards keeps it from running into later tests.
        assertFalse(work.getWorkInfosForUniqueWork(Offline.WORK).get().isEmpty())
        work.cancelUniqueWork(Offline.WORK)
    }

    @Test fun aRunningRecordingReopensTheMapOnResume() {
        RecordService.state.value = RecState(running = true, mode = Mode.WALK)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals("WALK", shadowOf(start).nextStartedActivity.getStringExtra("mode"))
    }
}
