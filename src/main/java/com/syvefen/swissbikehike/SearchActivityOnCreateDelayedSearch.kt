/*
 * Waits 300 milliseconds in the coroutine, then runs searchAll on the query.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.delay

private suspend fun SearchActivity.searchAfterDelay(q: String) {
    delay(300L)
    searchAll(q)
}
