/*
 * Downloads one offline region by pairing an observer, which records progress, completion and
 * errors in local variables, with a loop that polls those variables until completion or a stall.
 * The region is always made inactive and its observer cleared on exit, including on throw or
 * cancellation.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus

/** Download one region to completion; throws Stop if it reports an error or stops making progress. */
internal suspend fun downloadRegion(region: OfflineRegion, worker: OfflineWorker) {
  // Replaced on each wait so that a completion report can wake the current suspension early.
  var resume: (() -> Unit)? = null
  var lastDone = -1L
  var lastProgress = System.currentTimeMillis()
  var failed: String? = null
  var complete = false
  region.setObserver(object : OfflineRegion.OfflineRegionObserver {
    override fun onStatusChanged(status: OfflineRegionStatus) {
      if (status.completedResourceCount != lastDone) {
        lastDone = status.completedResourceCount
        lastProgress = System.currentTimeMillis()
      }
      if (status.isComplete) {
        complete = true
        resume?.invoke()
      }
    }

    override fun onError(error: OfflineRegionError) {
      // Not-found errors are ignored, so missing resources never mark the download as failed.
      if (error.reason == "REASON_NOT_FOUND") return
      failed = error.message
    }

    override fun mapboxTileCountLimitExceeded(limit: Long) { failed = "tile limit $limit" }
  })
  region.setDownloadState(OfflineRegion.STATE_ACTIVE)
  try {
    while (!complete) {
      // Wait up to 5 s for the observer to report completion before checking for stalls.
      withTimeoutOrNull(5000L) {
        suspendCancellableCoroutine<Unit> { cont ->
          resume = { if (cont.isActive) cont.resume(Unit) }
        }
      }
      if (complete) break
      val stalled = System.currentTimeMillis() - lastProgress
      // A recorded error stops the download only after 15 s without new completed resources; at 10
      // s stalled it keeps waiting.
      if (failed != null && stalled > 15000L)
        throw OfflineWorker.Stop(worker.failText(failed!!), pause = true)
      // Without any error, 90 s with no progress ends as a network failure.
      if (stalled > OfflineWorker.STALL_MS)
        throw OfflineWorker.Stop(worker.app.getString(R.string.dl_network), pause = true)
      delay(200L)
    }
  } finally {
    region.setDownloadState(OfflineRegion.STATE_INACTIVE)
    region.setObserver(null)
  }
}
