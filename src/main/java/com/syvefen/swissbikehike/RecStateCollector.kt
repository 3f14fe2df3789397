/*
 * Forwards each recording state emitted by a flow to the activity's onRecState.
 */
package com.syvefen.swissbikehike

import kotlinx.coroutines.flow.FlowCollector

class RecStateCollector(
    private val activity: MapActivity
) : FlowCollector<RecState> {

    override suspend fun emit(value: RecState) {
        activity.onRecState(value)
    }
}
