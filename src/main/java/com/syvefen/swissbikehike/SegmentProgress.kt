/*
 * Adapts a two-Long callback into worker.segmentProgress, forwarding the captured part, index,
 * list and name with both values.
 */
package com.syvefen.swissbikehike

internal class SegmentProgress(
  private val worker: OfflineWorker,
  private val part: Offline.Part,
  private val index: Int,
  private val list: List<String>,
  private val name: String,
) : (Long, Long) -> Unit {
  override fun invoke(done: Long, total: Long) {
    worker.segmentProgress(part, index, list, name, done, total)
  }
}
