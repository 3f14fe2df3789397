package com.syvefen.swissbikehike

/** Install an offline data pack and return the result of [DataPack.install]. */
internal suspend fun installPack(pack: DataPack, worker: OfflineWorker, description: String): Boolean =
  pack.install(worker.app, description)
