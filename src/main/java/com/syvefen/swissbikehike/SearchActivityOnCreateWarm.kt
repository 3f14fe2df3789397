/*
 * Suspends until the given Places pack's warm call returns.
 */
package com.syvefen.swissbikehike

private suspend fun warmPlaces(pack: Places) = pack.warm()
