package com.syvefen.swissbikehike

/**
 * Personal-directory search. Switched off: [AVAILABLE] is false and [fetch]
 * returns no hits.
 */
object DirectoryApi {

    const val AVAILABLE = false

    const val ORDER_URL = ""

    fun fetch(key: String, text: String, where: String = ""): List<Directory.Hit> = emptyList()
}
