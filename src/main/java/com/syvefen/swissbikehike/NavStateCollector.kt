/*
 * Forwards each navigation state emitted by a flow to the activity's onNavState.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.flow.FlowCollector

class NavStateCollector(
    private val activity: MapActivity
) : FlowCollector<NavState> {

    override suspend fun emit(value: NavState) {
        activity.onNavState(value)
    }
}
