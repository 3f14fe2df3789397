/*
 * Downloads the app's offline data (timetable, tours, places, routing segments and the basemap) as
 * one WorkManager job that runs as a foreground service. doWork repeatedly takes the first part
 * that Offline still lists as wanted and hands it to get. get dispatches to pack, routing or map,
 * and each of these streams files through Offline.fetch while reporting progress. Any failure is
 * raised as a Stop exception, which either pauses the whole run or just skips that part until
 * WorkManager retries. The progress, finished and pause actions are all shown through one
 * notification channel, with one id for live progress and another for the final result.
 */
package com.syvefen.swissbikehike

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.StatFs
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.syvefen.swissbikehike.Offline.Part
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus

/**
 * Each run builds a fresh worker, so fetched and lastNotify always start empty and zero.
 */
class OfflineWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    internal val app: Context = ctx.applicationContext
    /**
     * Holds only the parts whose data actually changed in this run; the final "done" notice lists
     * their labels.
     */
    private val fetched = mutableListOf<Part>()
    /**
     * Time of the last progress notification, used by notify for throttling; at zero the first
     * update always passes.
     */
    private var lastNotify = 0L

    /**
     * WorkManager can ask for this before doWork starts; a percentage of -1 gives an indeterminate
     * bar with the plain title.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo =
        foreground(app.getString(R.string.off_starting), -1)

    override suspend fun doWork(): Result {
        // Returning success rather than retry here means a paused or empty request leaves no
        // backoff job behind.
        if (Offline.paused(app)) return Result.success()
        if (Offline.wanted(app).isEmpty()) return Result.success()

        // Promoting to a foreground service may fail; try again later.
        try {
            setForeground(foreground(app.getString(R.string.off_starting), -1))
        } catch (e: Exception) {
            return Result.retry()
        }

        // Parts that failed this pass: skipped until the backoff retry, not retried in a hot loop.
        val skip = mutableSetOf<Part>()
        try {
            while (true) {
                if (Offline.paused(app)) return Result.success()
                // The list is read fresh on every pass, so parts added or removed while the job
                // runs are picked up. A null result means every remaining part is in skip or
                // nothing is left.
                val next = Offline.wanted(app).firstOrNull { it !in skip } ?: break
                try {
                    if (get(next)) fetched.add(next)
                    // A part is marked done even when get returns false, which is the
                    // already-current case. Its failure text is then cleared so an old error stops
                    // showing.
                    Offline.done(app, next)
                    Offline.setFailure(app, next, "")
                } catch (e: Stop) {
                    Offline.setFailure(app, next, e.why)
                    if (e.pause) {
                        Offline.pause(app)
                        // A finished line, not progress: no retry follows it.
                        finished(app.getString(R.string.off_stopped, e.why))
                        return Result.failure()
                    }
                    // Retryable: report it and skip this part for now.
                    Offline.setLine(app, app.getString(R.string.off_retrying, e.why))
                    skip.add(next)
                }
            }
        } catch (e: CancellationException) {
            // Unless the run was paused, leave an interrupted line behind.
            if (!Offline.paused(app)) Offline.setLine(app, app.getString(R.string.off_interrupted))
            // The exception caught here is the same type kotlinx uses for coroutine cancellation,
            // so it must be rethrown for the job to actually stop.
            throw e
        }

        // Parts that failed in a retryable way keep the run open: the run is not cleared and no
        // finished notice is posted until the backoff pass succeeds.
        if (skip.isNotEmpty()) return Result.retry()

        // This must be read before clearRun; a run that had no parts posts no finished notice.
        val had = Offline.run(app).isNotEmpty()
        Offline.clearRun(app)
        if (had) {
            finished(
                if (fetched.isEmpty()) {
                    app.getString(R.string.off_done_nothing)
                } else {
                    app.getString(R.string.off_done, fetched.joinToString(", ") { app.getString(it.label) })
                },
            )
        }
        return Result.success()
    }

    /**
     * Returns true only when new data was installed; false means the local copy was already
     * current.
     */
    private suspend fun get(part: Part): Boolean = when (part) {
        Part.TIMETABLE -> pack(Timetable)
        Part.TOURS -> pack(ToursPack)
        // The firms pack follows the places pack; a change in either counts.
        Part.PLACES -> {
            val osm = pack(PlacesPack)
            // firms() must come first in the expression, because with `osm || firms()` a changed
            // places pack would skip the firms pack entirely.
            firms() || osm
        }
        Part.ROUTING -> routing()
        Part.MAP -> map()
    }

    private fun progress(part: Part, done: Long, total: Long, line: String) {
        Offline.setProgress(app, part, done, total, line)
        // Offline.overall gives the notification's percentage across all parts, not just this one.
        notify(line, Offline.overall(app))
    }

    /**
     * A total of zero or less means the size is unknown, so "?" is shown instead, as in "12.3 / ?
     * MB".
     */
    private fun bytesLine(part: Part, done: Long, total: Long) = app.getString(
        R.string.off_line_bytes,
        app.getString(part.label),
        Fmt.mb(done),
        if (total > 0) Fmt.mb(total) else "?",
    )

    // Best effort: skipped when the firms pack is unreachable, and its failures never stop the run.
    private suspend fun firms(): Boolean {
        // A null here means the firms pack can't be reached, so it is treated as unchanged.
        if (FirmsPack.remoteText() == null) return false
        return try {
            pack(FirmsPack)
        } catch (e: Stop) {
            // Only Stop is swallowed; cancellation still propagates to doWork.
            false
        }
    }

    private suspend fun pack(p: DataPack): Boolean {
        val part = p.part
        progress(part, 0, 0, app.getString(R.string.off_checking, app.getString(part.label)))

        val head = p.remoteText(4) ?: throw Stop(app.getString(R.string.server_unreachable), false)
        // Both an unreadable head and an unparsable one are reported as an unreachable server,
        // with no pause.
        val inc = p.parse(head, true) ?: throw Stop(app.getString(R.string.server_unreachable), false)

        // The up-to-date check only happens when no partial download is lying around and the part
        // was not asked for afresh; a leftover partial file always leads to a fetch.
        if (p.has(app) && !p.part(app).exists() && !Offline.fresh(app, part)) {
            if (!p.newer(p.local(app), inc)) {
                Offline.setChecked(app, part)
                return false
            }
        }

        // Five times the pack size, room for the download and its unpacking.
        space(p.dir(app), inc.bytes * 5)

        when (
            val got = Offline.fetch(
                url = p.gzUrl,
                part = p.part(app),
                etag = null,
                modified = 0,
                onBytes = { d, t -> progress(part, d, t, bytesLine(part, d, t)) },
                stopped = { isStopped },
            )
        ) {
            is Offline.Fetch.NotModified -> return false
            is Offline.Fetch.Failed -> throw Stop(failText(got.why), !got.retry)
            is Offline.Fetch.Done -> {}
        }

        progress(part, 1, 1, app.getString(R.string.off_unpacking, app.getString(part.label)))
        // Unpacking runs on the IO dispatcher, and a false result is treated as a bad pack that
        // can be retried.
        val ok = withContext(Dispatchers.IO) { installPack(p, this@OfflineWorker, head) }
        if (!ok) throw Stop(app.getString(R.string.dl_bad_pack), false)
        return true
    }

    private suspend fun routing(): Boolean {
        val part = Offline.Part.ROUTING
        val segs = Segments.names
        var changed = false
        segs.forEachIndexed { i, name ->
            val live = Segments.file(app, name)
            val partial = Segments.part(app, name)
            // Free space is checked only before a segment with no partial file, using an even
            // share of the estimate plus 50 MB.
            if (!partial.exists()) space(Segments.dir(app), part.estimate / segs.size + 50_000_000L)

            // A segment asked for afresh is sent without validators.
            val validate = live.exists() && !Offline.fresh(app, part)
            val r = Offline.fetch(
                url = Segments.url(name),
                part = partial,
                etag = if (validate) Offline.etag(app, name) else null,
                modified = if (validate) live.lastModified() else 0,
                onBytes = SegmentProgress(this, part, i, segs, name),
                stopped = { isStopped },
            )
            when (r) {
                is Offline.Fetch.NotModified -> {}
                is Offline.Fetch.Done -> {
                    // Swap the finished download in for the live file.
                    live.delete()
                    partial.renameTo(live)
                    // Stamping the server's modification time keeps the next `since` value in step
                    // with the server.
                    if (r.modified > 0) live.setLastModified(r.modified)
                    Offline.setEtag(app, name, r.etag)
                    changed = true
                }
                is Offline.Fetch.Failed -> throw Stop(failText(r.why), !r.retry)
            }
        }
        // Nothing fetched: remember the check.
        if (!changed) Offline.setChecked(app, part)
        return changed
    }

    internal fun segmentProgress(part: Part, i: Int, segs: List<String>, name: String, d: Long, t: Long) {
        val frac = i + (if (t > 0) d.toDouble() / t else 0.0)
        progress(part, (frac * 1000).toLong(), 1000L * segs.size, bytesLine(part, d, t) + "  ($name)")
    }

    // Fetches the basemap layers, then builds the offline region and completes it if needed.
    private suspend fun map(): Boolean {
        val part = Offline.Part.MAP
        progress(part, 0, 0, app.getString(R.string.off_checking, app.getString(part.label)))

        // A style that cannot be read yields no layers and stops the pass.
        val style = runCatching { MapStyle.baseStyle(app) }.getOrNull()
        val layers = MapFiles.of(style.orEmpty())
        if (layers.isEmpty()) throw Stop(app.getString(R.string.server_unreachable), false)

        // Stored once the region is in place.
        val signature = OfflineMaps.signature(app)
            ?: throw Stop(app.getString(R.string.server_unreachable), false)

        var changed = false
        for ((i, layer) in layers.withIndex()) {
            val live = MapFiles.file(app, layer.layer)
            val partial = MapFiles.part(app, layer.layer)
            val key = "map_${layer.layer}"

            // Skip the layer when the server's validator matches the stored one, unless asked afresh.
            if (live.exists() && !partial.exists() && !Offline.fresh(app, part)) {
                val stored = Offline.etag(app, key)
                // A blank stored value never counts as a match.
                if (stored.isNotBlank() && Offline.validator(layer.remote) == stored) continue
            }

            // When the server gives no size, an even share of the part estimate is assumed.
            val want = Offline.size(layer.remote) ?: (part.estimate / layers.size)
            // Bytes already downloaded reduce the need, plus 100 MB of headroom; for example, want
            // 800 MB with 300 MB on disk requires 600 MB.
            space(MapFiles.dir(app), (want - partial.length()).coerceAtLeast(0) + 100_000_000)

            val r = Offline.fetch(
                url = layer.remote,
                part = partial,
                etag = null,
                modified = 0,
                onBytes = { d, t ->
                    val frac = i + (if (t > 0) d.toDouble() / t else 0.0)
                    progress(part, (frac * 1000).toLong(), 1000L * layers.size, bytesLine(part, d, t) + "  (${i + 1}/${layers.size})")
                },
                stopped = { isStopped },
            )
            when (r) {
                is Offline.Fetch.NotModified -> {}
                is Offline.Fetch.Done -> {
                    // Swap the finished download in and remember the server's validator.
                    live.delete()
                    partial.renameTo(live)
                    val served = Offline.validator(layer.remote)
                    Offline.setEtag(app, key, served ?: r.etag)
                    changed = true
                }
                is Offline.Fetch.Failed -> throw Stop(failText(r.why), !r.retry)
            }
        }

        // Shows 99.9% while the region is built, since the layers themselves are already done.
        progress(part, 999, 1000, app.getString(R.string.off_unpacking, app.getString(part.label)))

        // Build the offline region from the packed style and finish it if it is incomplete.
        val packedStyle = runCatching { OfflineMaps.packStyle(app) }.getOrNull()
            ?: throw Stop(app.getString(R.string.server_unreachable), false)

        val region = OfflineMaps.ensureCountry(app, packedStyle)
            ?: throw Stop(app.getString(R.string.dl_file), false)
        val status = OfflineMaps.status(region)
        if (status == null || !status.isComplete) {
            downloadRegion(region, this)
        }

        // The signature and completion flag are written only after the region is complete, so a
        // failure above leaves them unchanged.
        Offline.setMapSignature(app, signature)
        Offline.setMapComplete(app, true)

        // Older regions are removed only after the new one is complete.
        dropLegacy()

        if (!changed) Offline.setChecked(app, part)
        return changed
    }

    // Deletes the regions OfflineMaps reports as legacy.
    private suspend fun dropLegacy() {
        for (region in OfflineMaps.legacy(app)) OfflineMaps.delete(region)
    }

    // Downloads the region on the main thread and suspends until it is complete.
    private suspend fun download(r: OfflineRegion) {
        // The region's state and observer are driven on the main dispatcher, and the caller
        // suspends until a callback resumes it.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { c ->
                r.setObserver(object : OfflineRegion.OfflineRegionObserver {
                    override fun onStatusChanged(status: OfflineRegionStatus) {
                        if (status.isComplete) {
                            r.setDownloadState(OfflineRegion.STATE_INACTIVE)
                            r.setObserver(null)
                            // The isActive guard means the continuation is resumed at most once
                            // and never after cancellation.
                            if (c.isActive) c.resume(Unit)
                        }
                    }
                    override fun onError(error: OfflineRegionError) {
                        r.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        r.setObserver(null)
                        if (c.isActive) c.resumeWithException(Stop(error.message, false))
                    }
                    override fun mapboxTileCountLimitExceeded(limit: Long) {
                        r.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        r.setObserver(null)
                        // Exceeding the tile limit can't be fixed by retrying, so this Stop pauses
                        // the run.
                        if (c.isActive) c.resumeWithException(
                            Stop(app.getString(R.string.dl_file), true),
                        )
                    }
                })
                // The download is started only after the observer is attached, so no status change
                // is missed.
                r.setDownloadState(OfflineRegion.STATE_ACTIVE)
                // On cancellation the download is halted and the observer detached so no callback
                // outlives the job.
                c.invokeOnCancellation {
                    r.setDownloadState(OfflineRegion.STATE_INACTIVE)
                    r.setObserver(null)
                }
            }
        }
    }

    // Stops with a pause when the volume has less free space than needed.
    private fun space(dir: File, need: Long) {
        // If StatFs fails, free space counts as unlimited and the check passes.
        val free = runCatching { StatFs(dir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)
        if (free < need) throw Stop(app.getString(R.string.off_no_space, Fmt.size(need), Fmt.size(free)), true)
    }

    internal fun failText(why: String) = when {
        // For example, "server 503" gives the server message with 503, and "server x" gives it
        // with 0; any other text is treated as a network error.
        why.startsWith("server ") ->
            app.getString(R.string.dl_server, why.removePrefix("server ").toIntOrNull() ?: 0)
        why == "stopped" -> app.getString(R.string.off_interrupted)
        else -> app.getString(R.string.dl_network)
    }

    private fun notification(text: String, pct: Int): Notification {
        // Called for its side effect of creating the channel before the builder uses it.
        notificationManager()
        // The pause action goes to OfflineReceiver.
        val pause = PendingIntent.getBroadcast(
            app,
            1,
            Intent(app, OfflineReceiver::class.java).setAction(Offline.ACTION_PAUSE),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(app, Offline.CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(
                if (pct >= 0) {
                    app.getString(R.string.off_title_pct, pct)
                } else {
                    app.getString(R.string.off_title)
                },
            )
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setProgress(100, pct.coerceAtLeast(0), pct < 0)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openMenu())
            .addAction(0, app.getString(R.string.pause), pause).build()
    }

    // A separate notification for the end of a run; it clears when tapped.
    private fun finished(text: String) {
        runCatching {
            // NOTIF_DONE differs from the foreground NOTIF_ID, so the result stays visible after the
            // progress notification goes away.
            notificationManager().notify(
                Offline.NOTIF_DONE,
                NotificationCompat.Builder(app, Offline.CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(app.getString(R.string.off_title))
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(openMenu())
                    .build(),
            )
        }
    }

    private fun openMenu() = PendingIntent.getActivity(
        app,
        0,
        Intent(app, MenuActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * NOTIF_ID is also used by notify, so progress updates replace the foreground notification rather
     * than adding one.
     */
    private fun foreground(text: String, pct: Int): ForegroundInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                Offline.NOTIF_ID,
                notification(text, pct),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            // Before Q, ForegroundInfo is built without a service type.
            ForegroundInfo(Offline.NOTIF_ID, notification(text, pct))
        }

    // Updates the progress notification at most once a second.
    private fun notify(text: String, pct: Int) {
        val now = System.currentTimeMillis()
        if (now - lastNotify < 1_000) return
        lastNotify = now
        // Notification errors are swallowed so they never fail a download.
        runCatching { notificationManager().notify(Offline.NOTIF_ID, notification(text, pct)) }
    }

    private fun notificationManager(): NotificationManager {
        val m = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once, with low importance so progress updates make no sound.
        if (m.getNotificationChannel(Offline.CHANNEL) == null) {
            m.createNotificationChannel(
                NotificationChannel(
                    Offline.CHANNEL,
                    app.getString(R.string.off_channel),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        return m
    }

    // Ends a part; pause stops the whole run instead of retrying it.
    internal class Stop(val why: String, val pause: Boolean) : Exception(why)

    companion object {
        internal const val STALL_MS = 90_000L
    }
}
