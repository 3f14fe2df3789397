/*
 * Exercises the offline-data code under Robolectric: the policy that says which part is due, the
 * progress bookkeeping that groups parts into one run behind a WorkManager job, resumable fetching
 * against the local stub server, and the check that keeps an installed tours pack when a
 * downloaded one is damaged. The progress test must set up the test WorkManager before its first
 * Offline.start.
 */
package com.syvefen.swissbikehike

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.syvefen.swissbikehike.Offline.Part
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Test fun onlyANewerPackIsDueAndAllButMapAndToursMustAlsoBeOldEnough() {
        // A day in milliseconds; now sits 1000 days after the epoch, so now minus 999 days stays
        // positive.
        val day = 86_400_000L; val now = 1000 * day
        assertTrue(Policy.due(Part.MAP, now, now, true))
        assertTrue(Policy.due(Part.TOURS, now, now, true))
        // Without a newer pack even a 999-day-old map is not due.
        assertFalse(Policy.due(Part.MAP, now - 999 * day, now, false))
        // A week for the timetable, half a day early counts; a month for routing; never kept counts never.
        assertTrue(Policy.due(Part.TIMETABLE, now - 7 * day + 12 * 3_600_000L, now, true))
        // Thirteen hours early is too early, so the allowance lies between 12 and 13 hours.
        assertFalse(Policy.due(Part.TIMETABLE, now - 7 * day + 13 * 3_600_000L, now, true))
        assertFalse(Policy.due(Part.ROUTING, now - 29 * day, now, true))
        assertFalse(Policy.due(Part.ROUTING, 0, now, true))
    }

    @Test fun progressWeighsTheRunByEstimateAndAStartWhileIdleBeginsANewRun() {
        // The test WorkManager with a synchronous executor must exist before Offline.start
        // enqueues anything and before Offline.WORK is cancelled below.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Offline.start(app, listOf(Part.ROUTING, Part.MAP))
        // 255 of 2550 bytes puts MAP at 10 %.
        Offline.setProgress(app, Part.MAP, 255, 2550, "")
        Offline.done(app, Part.ROUTING)
        assertEquals(1.0, Offline.fraction(app, Part.ROUTING), 0.0)
        assertEquals(10, Offline.percent(app, Part.MAP))
        assertEquals(-1, Offline.percent(app, Part.TIMETABLE))
        // ROUTING at 1.0 and MAP at 0.1, weighted by their estimates, give 23 %; a plain mean
        // would give 55 %.
        assertEquals(23, Offline.overall(app))
        // Queued behind a pending job, a part joins the run.
        Offline.start(app, listOf(Part.TIMETABLE))
        // The newly started part comes first, the parts already in the run after it.
        assertEquals(listOf(Part.TIMETABLE, Part.ROUTING, Part.MAP), Offline.run(app))
        // Nothing wanted and no job: the next start begins a run of its own.
        Offline.done(app, Part.MAP); Offline.done(app, Part.TIMETABLE)
        // With every part done and the unique job cancelled, nothing keeps the old run open.
        WorkManager.getInstance(app).cancelUniqueWork(Offline.WORK)
        Offline.start(app, listOf(Part.PLACES))
        assertEquals(listOf(Part.PLACES), Offline.run(app))
        // The finished parts no longer count, so the fresh run starts at 0.
        assertEquals(0, Offline.overall(app))
    }

    @Test fun fetchResumesOnlyAPartialOfTheSameObjectAndTellsRetriesFromDeadEnds() = runBlocking {
        stubs.LocalServer.install()
        val url = ToursPack.gzUrl
        // Wraps Offline.fetch with 0 as its fourth argument and a stop check that never stops.
        suspend fun fetch(f: File, etag: String? = null, onBytes: (Long, Long) -> Unit = { _, _ -> }) =
            Offline.fetch(url, f, etag, 0, onBytes, { false })
        val whole = File(app.cacheDir, "whole")
        val done = fetch(whole) as Offline.Fetch.Done
        val bytes = whole.readBytes()
        // Sending the tag of the completed fetch gets the NotModified object instead of a body.
        assertSame(Offline.Fetch.NotModified, fetch(File(app.cacheDir, "again"), done.etag))
        // Same tag: only the rest is asked for, and the totals count the held prefix.
        for ((tag, held) in listOf(done.etag to bytes.copyOf(100), "\"other\"" to ByteArray(100))) {
            val part = File(app.cacheDir, "part").apply { writeBytes(held) }
            // The partial's tag sits in a sidecar file named after it with .tag appended.
            File(part.path + ".tag").writeText(tag)
            var total = 0L
            assertTrue(fetch(part) { _, t -> total = t } is Offline.Fetch.Done)
            assertArrayEquals(bytes, part.readBytes())
            assertEquals(bytes.size.toLong(), total)
            assertFalse(File(part.path + ".tag").exists())
        }
        val missing = Offline.fetch(url + "x", File(app.cacheDir, "x"), null, 0, { _, _ -> }, { false }) as Offline.Fetch.Failed
        // A 404 is a dead end, not worth retrying.
        assertEquals("server 404" to false, missing.why to missing.retry)
        val stopped = Offline.fetch(url, File(app.cacheDir, "s"), null, 0, { _, _ -> }, { true }) as Offline.Fetch.Failed
        // A stop check that answers true ends the fetch as a retryable failure.
        assertEquals("stopped" to true, stopped.why to stopped.retry)
    }

    @Test fun aDamagedPackIsRejectedAndTheInstalledOneStays() {
        ToursPack.file(app).writeBytes(stubs.LocalServer.toursPack())
        // The downloaded part is 64 bytes of 7s, not a valid pack.
        ToursPack.part(app).writeBytes(ByteArray(64) { 7 })
        // install returns false, deletes the rejected part and leaves the installed file as it
        // was.
        assertFalse(ToursPack.install(app, "{}"))
        assertFalse(ToursPack.part(app).exists())
        assertArrayEquals(stubs.LocalServer.toursPack(), ToursPack.file(app).readBytes())
    }
}
