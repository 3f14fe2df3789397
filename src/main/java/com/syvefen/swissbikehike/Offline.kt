/*
 * Keeps the state of offline downloads in one private preferences file and runs them through a
 * single unique WorkManager job. The UI calls start, pause, resume and clearRun to change the
 * "wanted", "run", "fresh" and "paused" entries, then reads progress back through fraction,
 * percent, overall, line and failure. The worker writes that state through setProgress, setLine,
 * setFailure and done. "wanted" shrinks as parts finish while "run" keeps the whole job, so a part
 * in run but no longer in wanted counts as finished. fetch resumes partial files with HTTP Range
 * requests guarded by a validator saved beside them, and the HEAD helpers ask the server about an
 * object without downloading it.
 */
package com.syvefen.swissbikehike

import android.app.DownloadManager
import android.content.Context

import androidx.annotation.StringRes
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Offline downloads: which parts are wanted, their progress, failures and install dates.
 * [OfflineWorker] does the downloading; this object keeps the state and enqueues the work.
 */
object Offline {

    const val CHANNEL = "offline"
    const val NOTIF_ID = 7
    const val NOTIF_DONE = 8

    /** Notification action that pauses the download. */
    const val ACTION_PAUSE = "com.syvefen.swissbikehike.OFFLINE_PAUSE"

    /**
     * Names both the unique work and the preferences file, so pause and enqueue act on the same
     * job that the stored state describes.
     */
    const val WORK = "offline"

    /** One downloadable unit, in display order. [estimate] is an approximate size in bytes,
     *  used to weight the overall progress. */
    enum class Part(val key: String, @StringRes val label: Int, val estimate: Long, val shipped: Boolean = false) {
        /**
         * The entry order decides the order in which wanted, run and dueLocally report parts,
         * since they filter entries rather than the stored sets; with all five parts in a run, MAP
         * is 2.55e9 of about 3.07e9 estimated bytes, so it makes up about 83% of overall.
         */
        TIMETABLE("timetable", R.string.off_part_timetable, 16_000_000),
        /**
         * Shipped parts are skipped by dueLocally and always count as present.
         */
        TOURS("tours", R.string.off_part_tours, 3_100_000, shipped = true),
        PLACES("places", R.string.off_part_places, 40_000_000),
        ROUTING("routing", R.string.off_part_routing, 460_000_000),
        MAP("map", R.string.off_part_map, 2_550_000_000L),
    }

    /**
     * Every call re-reads the same preferences object, and edits use apply, so a write is visible
     * to the next read in this process before it reaches disk.
     */
    private fun sp(ctx: Context) = ctx.getSharedPreferences(WORK, Context.MODE_PRIVATE)
    /**
     * The set is copied so that the + and - below build new sets instead of touching the one
     * preferences hand out; a missing key reads as empty.
     */
    private fun set(ctx: Context, key: String): Set<String> = sp(ctx).getStringSet(key, emptySet())!!.toSet()

    /** Parts queued or in progress, failed ones included; kept in preferences so they survive
     *  a process kill. */
    fun wanted(ctx: Context): List<Part> = Part.entries.filter { it.key in set(ctx, "wanted") }

    /** Parts of the current job, the ones already finished included (they read 1.0 in [fraction]). */
    fun run(ctx: Context): List<Part> = Part.entries.filter { it.key in set(ctx, "run") }

    /** Whether the user paused the download. */
    fun paused(ctx: Context): Boolean = sp(ctx).getBoolean("paused", false)

    /** Put [parts] on the wanted list and make sure the worker runs. [fresh] also marks them in
     *  the "fresh" set until they are done. */
    fun start(ctx: Context, parts: Collection<Part>, fresh: Boolean = false) {
        // An empty request changes nothing and does not enqueue.
        if (parts.isEmpty()) return
        // If no job is active and nothing is wanted, the run starts over with only these parts, so
        // parts finished in an earlier job stop counting in overall. Example: map finished and the
        // worker idle, start(ROUTING) gives run {routing}; with map still downloading it gives
        // {map, routing}.
        val keys = parts.map { it.key }
        val front = if (!isActive(ctx) && wanted(ctx).isEmpty()) keys.toSet()
            else set(ctx, "run") + keys
        // All sets and the pause flag go in one edit, so readers never see the part wanted but
        // missing from run.
        sp(ctx).edit()
            .putStringSet("wanted", set(ctx, "wanted") + keys)
            .putStringSet("run", front)
            .putStringSet("fresh", (if (fresh) set(ctx, "fresh") + keys else set(ctx, "fresh")))
            .putBoolean("paused", false)
            .apply()
        // A fresh request is a fresh chance: earlier failures are cleared.
        parts.forEach { setFailure(ctx, it, "") }
        // Appended behind a running worker rather than replacing it, so the current download is
        // not cut off.
        enqueue(ctx)
    }

    /** Lift a pause and enqueue the worker again if anything is wanted. */
    fun resume(ctx: Context) {
        // Clearing failures before enqueueing means the UI stops showing old errors as soon as the
        // user resumes.
        sp(ctx).edit().putBoolean("paused", false).apply()
        wanted(ctx).forEach { setFailure(ctx, it, "") }
        // With nothing wanted, resume only lifts the pause flag.
        if (wanted(ctx).isNotEmpty()) enqueue(ctx)
    }

    /** Stop the worker; the wanted list stays for a later [resume]. */
    fun pause(ctx: Context) {
        // The flag is written before the cancel; wanted and run stay, so resume re-enqueues for
        // the same parts and fraction still reads their saved progress.
        sp(ctx).edit().putBoolean("paused", true).apply()
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    /** Forget the current job: the wanted, run and fresh sets go and the pause is lifted. */
    fun clearRun(ctx: Context) {
        // Only the queue keys go; progress, failures, install dates and validators stay stored.
        sp(ctx).edit().remove("wanted").remove("run").remove("fresh").putBoolean("paused", false).apply()
    }

    // ── state (worker side) ─────────────────────────────────────────────────────────────────

    /** Mark a part as done: install metadata is set, the queue entry goes. */
    internal fun done(ctx: Context, part: Part) = sp(ctx).edit()
        .putStringSet("wanted", set(ctx, "wanted") - part.key)
        .putStringSet("fresh", set(ctx, "fresh") - part.key)
        .putLong("updated_${part.key}", System.currentTimeMillis())
        .remove("progress_${part.key}")
        .apply()

    /**
     * True from a start(fresh = true) until done removes the key.
     */
    internal fun fresh(ctx: Context, part: Part): Boolean = part.key in set(ctx, "fresh")

    /** Whether downloads may use mobile data; otherwise only unmetered networks are used. */
    fun mobile(ctx: Context): Boolean = sp(ctx).getBoolean("mobile", false)

    /**
     * The flag must be stored before the re-enqueue below, because enqueue reads it to build the
     * network constraint.
     */
    fun setMobile(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("mobile", on).apply()
        // With a job pending, REPLACE the queued worker so it runs under the new network constraint.
        if (wanted(ctx).isNotEmpty() && !paused(ctx) && isActive(ctx)) enqueue(ctx, replace = true)
    }

    /** Whether the job may start now, under the user's network choice. */
    fun networkOk(ctx: Context): Boolean = if (mobile(ctx)) OfflineMaps.connected(ctx, false)
        else OfflineMaps.unmetered(ctx)

    /** The string resource telling which networks the download will use. */
    fun startedText(ctx: Context): Int = if (mobile(ctx)) R.string.downloading_any else R.string.downloading_wifi

    /**
     * Builds a one-shot request for OfflineWorker under the unique name WORK; retries after a
     * failure wait 1, 2, 3 minutes and so on, as the linear backoff grows.
     */
    private fun enqueue(ctx: Context, replace: Boolean = false) {
        // Read once, so the constraint matches the stored choice at the moment of enqueueing.
        val mobile = mobile(ctx)
        val request = OneTimeWorkRequest.Builder(OfflineWorker::class.java)
            .setConstraints(Constraints.Builder().run {
                // NOT_ROAMING allows metered networks too, as long as the device is not roaming;
                // UNMETERED keeps the job off mobile data.
                setRequiredNetworkType(if (mobile) NetworkType.NOT_ROAMING else NetworkType.UNMETERED)
                // The job also waits until the battery is not low, even when the network is fine.
                setRequiresBatteryNotLow(true)
                build()
            })
            // Linear 1 min backoff between retries.
            .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
            .build()
        // APPEND_OR_REPLACE: a request made while the worker runs is appended behind it.
        // REPLACE: the queued worker is swapped for one with the current constraints.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            WORK, if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.APPEND_OR_REPLACE, request
        )
    }

    /** State of the newest unfinished work, or null if none (or on error). */
    fun jobState(ctx: Context): WorkInfo.State? = runCatching {
        // get() blocks until WorkManager answers, so callers wait on this call; any exception ends
        // in null through runCatching.
        WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(WORK).get()
            .lastOrNull { !it.state.isFinished }?.state
    }.getOrNull()

    /**
     * True for enqueued, blocked or running work; succeeded, failed and cancelled work count as
     * inactive.
     */
    fun isActive(ctx: Context) = jobState(ctx) != null

    /** Progress line and numbers (worker side). */
    internal fun setProgress(ctx: Context, part: Part, done: Long, total: Long, line: String) =
        sp(ctx).edit()
            .putString("progress_${part.key}", "$done/$total")
            .putString("line", line)
            .putString("current", part.key)
            .apply()

    /**
     * Changes only the status line; the current part and the progress numbers stay.
     */
    internal fun setLine(ctx: Context, line: String) = sp(ctx).edit().putString("line", line).apply()

    // ── state (UI side) ─────────────────────────────────────────────────────────────────────

    /** 0.0–1.0 within one part. Parts of the run that are already done read 1.0; -1 if no
     *  progress has been recorded. */
    fun fraction(ctx: Context, part: Part): Double {
        // A part of the run that left wanted has been finished by done, which also removed its
        // progress entry, so it reads as complete.
        if (part.key in set(ctx, "run") && part.key !in set(ctx, "wanted")) return 1.0
        val x = sp(ctx).getString("progress_${part.key}", null) ?: return -1.0
        // Non-numeric halves read as 0, so "x/500" gives 0 done.
        val (done, total) = x.split('/').map { it.toLongOrNull() ?: 0L }
        // "150/600" gives 0.25; an unknown total of -1 gives 0.0 instead of dividing by a
        // non-positive total.
        return if (total > 0) (done.toDouble() / total).coerceIn(0.0, 1.0) else 0.0
    }

    /**
     * -1 when the part is not wanted; a wanted part with no progress yet reads 0 because -1 is
     * clamped, and 0.999 truncates to 99.
     */
    fun percent(ctx: Context, part: Part): Int =
        if (part.key !in set(ctx, "wanted")) -1 else (fraction(ctx, part).coerceAtLeast(0.0) * 100).toInt()

    /** 0–100 across the whole job, size-weighted by the parts' estimates; -1 if nothing runs. */
    fun overall(ctx: Context): Int {
        // Example: run {routing, map}, routing done (1.0) and map at 0.1: done = 460M + 255M =
        // 715M of 3010M, so 23.
        val parts = run(ctx)
        if (parts.isEmpty()) return -1
        val total = parts.sumOf { it.estimate }.toDouble()
        // Parts with no recorded progress add nothing instead of subtracting.
        val done = parts.sumOf { it.estimate * fraction(ctx, it).coerceAtLeast(0.0) }
        return (done * 100 / total).toInt()
    }

    /**
     * Empty until the worker writes a line.
     */
    fun line(ctx: Context): String = sp(ctx).getString("line", "") ?: ""

    fun current(ctx: Context): Part? {
        // A stored key that matches no part also gives null.
        val key = sp(ctx).getString("current", null) ?: return null
        return Part.entries.find { it.key == key }
    }

    /** Why the latest attempt of this part failed; "" if none is recorded. */
    fun failure(ctx: Context, part: Part): String = sp(ctx).getString("fail_${part.key}", "") ?: ""

    /**
     * An empty text means no failure; start and resume write "" rather than removing the key.
     */
    internal fun setFailure(ctx: Context, part: Part, text: String) =
        sp(ctx).edit().putString("fail_${part.key}", text).apply()

    /** Epoch millis of the part's last install; 0L if unknown. */
    fun updated(ctx: Context, part: Part): Long = sp(ctx).getLong("updated_${part.key}", 0L)

    /**
     * 0L until setChecked runs for the part.
     */
    fun checked(ctx: Context, part: Part): Long = sp(ctx).getLong("checked_${part.key}", 0L)

    /**
     * dueLocally uses the later of this time and the install date, so a check that found nothing
     * new also postpones the next due date.
     */
    fun setChecked(ctx: Context, part: Part) =
        sp(ctx).edit().putLong("checked_${part.key}", System.currentTimeMillis()).apply()

    /** Signature of the installed map; "" if none is stored. */
    fun mapSignature(ctx: Context): String = sp(ctx).getString("map_signature", "") ?: ""

    fun setMapSignature(ctx: Context, s: String) =
        sp(ctx).edit().putString("map_signature", s).apply()

    /** Is a part fully on disk? */
    fun present(ctx: Context, part: Part): Boolean = when (part) {
        // TIMETABLE, PLACES and ROUTING are judged by files on disk; PLACES needs both of its
        // files and ROUTING every segment.
        Part.TIMETABLE -> Timetable.file(ctx).exists()
        Part.TOURS     -> true // bundled with the installed build
        Part.PLACES    -> PlacesPack.file(ctx).exists() && FirmsPack.file(ctx).exists()
        Part.ROUTING   -> Segments.names.all { Segments.file(ctx, it).exists() }
        // The map has no single file to test, so it relies on the flag stored by setMapComplete.
        Part.MAP       -> sp(ctx).getBoolean("map_complete", false)
    }

    internal fun setMapComplete(ctx: Context, v: Boolean) =
        sp(ctx).edit().putBoolean("map_complete", v).apply()

    /** Present, non-shipped parts whose last update or last check (whichever is later) is old
     *  enough per [Policy]. */
    fun dueLocally(ctx: Context, now: Long = System.currentTimeMillis()): List<Part> =
        Part.entries.filter { !it.shipped && present(ctx, it)
            && Policy.oldEnough(it, maxOf(updated(ctx, it), checked(ctx, it)), now) }

    /** One-time move from the DownloadManager-based downloads: removes the old downloads,
     *  records install dates of files already on disk and requests again the parts whose old
     *  download still had a known state. Runs once, guarded by the "migrated" flag. */
    fun migrate(ctx: Context) {
        val preferences = sp(ctx)
        // Once the flag is set every later call returns here, so the steps below run at most once
        // per install.
        if (preferences.getBoolean("migrated", false)) return
        val prefs = Prefs(ctx)
        // The cast assumes the download service exists on this device.
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val legacy = listOf("E5_N45" to Part.ROUTING, "E10_N45" to Part.ROUTING,
            "transit" to Part.TIMETABLE, "places" to Part.PLACES)
        val fresh = mutableListOf<Part>()
        for ((key, part) in legacy) {
            // A negative id means no old download was recorded under this key.
            val id = prefs.downloadId(key)
            if (id < 0) continue
            // A part whose old download Downloads.state reports with a non-negative percent is
            // requested again below.
            if (Downloads.state(ctx, id).percent >= 0) fresh += part
            // Forget the old download entry.
            runCatching { dm.remove(id) }
            // -1 marks the key as cleared, so the old download id is not used again.
            prefs.setDownloadId(key, -1L)
        }
        // Nothing runs the old queue anymore.
        runCatching { WorkManager.getInstance(ctx).cancelUniqueWork("packs") }

        val now = System.currentTimeMillis()
        // The migrated flag goes in the same edit as the install dates.
        val ed = preferences.edit().putBoolean("migrated", true)
        // Install dates of files already on disk come from their modification times.
        if (Timetable.file(ctx).exists()) ed.putLong("updated_timetable", Timetable.file(ctx).lastModified())
        if (PlacesPack.file(ctx).exists()) ed.putLong("updated_places", PlacesPack.file(ctx).lastModified())
        // The routing date is the oldest segment's modification time, so one old segment makes the
        // whole part old for dueLocally.
        Segments.names.map { Segments.file(ctx, it) }.filter { it.exists() }
            .minOfOrNull { it.lastModified() }?.let { ed.putLong("updated_routing", it) }
        // The map gets the current time, having no file whose modification time could be taken.
        ed.putLong("updated_map", now)
        ed.apply()

        // distinct is needed because both routing keys map to ROUTING; fresh = false leaves these
        // parts out of the fresh set.
        if (fresh.isNotEmpty()) start(ctx, fresh.distinct(), fresh = false)
    }

    // ── download machinery (worker side) ────────────────────────────────────────────────────

    /**
     * One resumable download into [part]. Continues a partial file via an HTTP Range
     * (conditioned on the validator saved next to it, so a changed server object cannot splice),
     * and streams with progress. [onBytes] gets totals that include the resumed prefix.
     */
    suspend fun fetch(
        url: String,
        part: File,
        etag: String?,
        modified: Long,
        onBytes: (done: Long, total: Long) -> Unit,
        stopped: () -> Boolean,
    ): Fetch = withContext(Dispatchers.IO) {
        // The tag file next to the partial holds the validator of the object the partial came
        // from.
        val tagFile = File("${part.path}.tag")
        // A partial without its tag cannot be tied to a server object, so it counts as nothing and
        // is removed.
        var have = if (part.exists() && tagFile.exists()) part.length() else 0L
        if (have == 0L) { part.delete(); tagFile.delete() }

        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            // If-Range makes the server send 206 with the rest only if its object still matches
            // the tag, and 200 with the whole body otherwise.
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=$have-")
                conn.setRequestProperty("If-Range", tagFile.readText())
            } else {
                // Only a whole download is made conditional, on the caller's stored ETag and
                // modification time, so an unchanged object gives 304.
                if (!etag.isNullOrBlank()) conn.setRequestProperty("If-None-Match", etag)
                if (modified > 0) conn.ifModifiedSince = modified
            }
            val code = conn.responseCode
            // The server calls the installed copy unchanged.
            if (code == 304) return@withContext Fetch.NotModified
            // 416: the range no longer fits the object; drop the partial so the next pass fetches whole.
            if (code == 416) { part.delete(); tagFile.delete(); return@withContext Fetch.Failed("416", retry = true) }
            // Server errors and 429 are retryable; other codes such as 404 are reported as dead
            // ends.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return@withContext Fetch.Failed("server $code", retry = code >= 500 || code == 429)
            }
            // 200 to a Range request ignores the range: restart, truncating rather than splicing.
            val resumed = code == HttpURLConnection.HTTP_PARTIAL
            // For 206 the Content-Length counts only the remaining bytes, so have is added: 1000
            // on disk plus 4000 gives 5000; a missing length gives -1.
            val total = conn.getHeaderField("Content-Length")?.toLongOrNull()
                ?.takeIf { it >= 0 }?.let { if (resumed) have + it else it } ?: -1L
            // ETag is preferred over Last-Modified, in the same order validator() uses.
            val validator = conn.getHeaderField("ETag") ?: conn.getHeaderField("Last-Modified") ?: ""
            // A 200 restarts from zero; the new tag makes a later resume conditional on this
            // object.
            if (!resumed) {
                part.delete()
                if (validator.isNotBlank()) tagFile.writeText(validator) else tagFile.delete()
                have = 0L
            }

            var got = have
            var lastReport = 0L
            RandomAccessFile(part, "rw").use { raf ->
                // Write after the bytes already on disk.
                raf.seek(got)
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before every read; the partial and its tag stay, so the next
                        // attempt resumes.
                        if (stopped()) return@withContext Fetch.Failed("stopped", retry = true)
                        val n = input.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        got += n
                        val now = System.currentTimeMillis()
                        // Progress goes out at most about twice a second, so the preferences are
                        // not written for every 64 KB buffer.
                        if (now - lastReport > 500) { lastReport = now; onBytes(got, total) }
                    }
                }
            }
            // One final, unthrottled report, so the last stored numbers are exact.
            onBytes(got, total)
            // A body shorter than announced is not success; the partial stays for the next pass.
            if (total > 0 && got != total) return@withContext Fetch.Failed("short", retry = true)
            // Without its tag, a later fetch into the same path treats the file as not resumable
            // and deletes it first.
            tagFile.delete()
            // The Last-Modified time is 0 when the header is absent.
            Fetch.Done(conn.getHeaderField("ETag") ?: "", conn.lastModified)
        } catch (e: IOException) {
            // The partial stays on disk; the next attempt resumes from it.
            Fetch.Failed(e.javaClass.simpleName, retry = true)
        } finally {
            // Runs on every exit, early returns included.
            conn.disconnect()
        }
    }

    /**
     * The server's current ETag or `Last-Modified` via a HEAD request. Null (offline, error,
     * header-less server) = unknown.
     */
    suspend fun validator(url: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            try {
                // Only a plain 200 counts; redirects are followed by default, so the answer comes
                // from the final target.
                if (conn.responseCode != 200) return@runCatching null
                conn.getHeaderField("ETag") ?: conn.getHeaderField("Last-Modified")
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * The object's size in bytes from a HEAD request's Content-Length, or null if the server won't
     * say or isn't reachable. Identity encoding is requested so the length is not a compressed size.
     */
    suspend fun size(url: String): Long? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Accept-Encoding", "identity")
            }
            try {
                if (conn.responseCode != 200) return@runCatching null
                // A zero or negative length is treated as unknown.
                conn.getHeaderField("Content-Length")?.toLongOrNull()?.takeIf { it > 0 }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * The server's `Last-Modified` in millis via a HEAD request. Null (offline, error, no header)
     * = unknown.
     */
    suspend fun serverModified(url: String): Long? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            try {
                if (conn.responseCode != 200) return@runCatching null
                // 0 means the header was missing.
                conn.lastModified.takeIf { it > 0 }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /** Stored validator by name; "" if none. */
    fun etag(ctx: Context, name: String): String = sp(ctx).getString("etag_$name", "") ?: ""

    /**
     * Validators are stored under any name the caller picks, not only part keys.
     */
    fun setEtag(ctx: Context, name: String, v: String) =
        sp(ctx).edit().putString("etag_$name", v).apply()

    /**
     * A closed set of outcomes, so a when over a Fetch value can cover every case without an else
     * branch.
     */
    sealed class Fetch {
        /** Complete: the new ETag ("" if none) and the object's `Last-Modified` in millis
         *  (0 when the server sent none). */
        class Done(val etag: String, val modified: Long) : Fetch()
        /** [retry]: a condition worth trying again later — not a dead end. */
        class Failed(val why: String, val retry: Boolean) : Fetch()
        /** The server says the object is unchanged. */
        object NotModified : Fetch()
    }
}
