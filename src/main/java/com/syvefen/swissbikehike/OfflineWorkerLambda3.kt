/*
 * Adapts a two-Long callback into worker.runStep, forwarding the captured part, index, list and
 * name with both values.
 */
package com.syvefen.swissbikehike

internal class OfflineWorkerLambda3(
  private val worker: OfflineWorker,
  private val part: Offline.Part,
  private val index: Int,
  private val list: List<String>,
  private val name: String,
) : (Long?, Long?) -> Unit {
  override fun invoke(p1: Long?, p2: Long?) {
    worker.runStep(part, index, list, name, p1, p2)
  }
}
