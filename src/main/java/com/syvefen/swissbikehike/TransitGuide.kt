/*
 * Turns a journey into a live instruction each time step is called with the current position and
 * time. The cursor fields legIdx, passedStops and changeNext persist between calls, and only step,
 * advance and restart change them. Inside step, a loop moves past legs that are already finished
 * and returns the first Step that still applies. Swap journeys through restart so the cursor is
 * reset.
 */
package com.syvefen.swissbikehike

import org.maplibre.android.geometry.LatLng

/** Live transit-journey progress guide: decides, from GPS and the clock, what the
 *  next leg of a [Journey] is — how far to walk, when to board, when to get off, and
 *  when the trip is done. */
class TransitGuide(var journey: Journey) {
    var legIdx = 0
        private set
    /** stops already counted as passed on the ride leg that is current */
    var passedStops = 0
        private set
    /** the leg just entered belongs to a change between rides */
    var changeNext = false
        private set

    /**
     * Assigning journey directly would keep a legIdx that belongs to the previous legs.
     */
    fun restart(j: Journey) { journey = j; legIdx = 0; passedStops = 0; changeNext = false }

    private fun advance(j: Journey) {
        val from = j.legs[legIdx]
        legIdx++; passedStops = 0
        val next = j.legs.getOrNull(legIdx)
        // For ride, walk, ride, leaving the first ride sets changeNext, because the ride after the
        // walk makes it a change.
        changeNext = from.ride && next != null &&
            (next.ride || j.legs.getOrNull(legIdx + 1)?.ride == true)
    }

    // `now` is epoch ms. Without a GPS fix the journey still progresses by the timetable.
    fun step(here: LatLng?, now: Long): Step {
        val j = journey
        var guard = 0
        // Each pass either returns or moves legIdx up by one, so legs.size + 2 passes are enough
        // to reach Arrived.
        while (guard++ < j.legs.size + 2) {
            if (legIdx >= j.legs.size) return Step.Arrived(legIdx)
            val leg = j.legs[legIdx]
            val destLeg = legIdx == j.legs.size - 1
            val next = j.legs.getOrNull(legIdx + 1)
            if (!leg.ride) {
                // walking leg: to its end stop, or the final destination
                val far = here?.distanceTo(leg.to.at)
                // Without a fix, a walk counts as finished once its scheduled arrival time has
                // passed.
                val walked = (far != null && far < WALK_DONE_M) || (far == null && now >= leg.arr)
                // The last walk skips advance, and the next pass returns Arrived.
                if (walked) { if (destLeg) legIdx++ else advance(j); continue }
                // The ride this walk feeds has left while we are still away from its stop.
                if (next?.ride == true && now > next.dep + MISSED_MS && far != null && far > WALK_DONE_M)
                    return Step.Missed(legIdx + 1)
                return Step.Walk(legIdx, far, destLeg, changeNext)
            }
            // Ride leg.
            val farFrom = here?.distanceTo(leg.from.at)
            val farTo = here?.distanceTo(leg.to.at)
            // Still at the boarding stop well after departure: the vehicle left without us.
            if (passedStops == 0 && now > leg.dep + MISSED_MS && farFrom != null && farFrom < MISSED_M)
                return Step.Missed(legIdx)
            // soon turns true two minutes before departure; without a fix, Board holds until three
            // minutes after it.
            if (passedStops == 0 && now < leg.dep + MISSED_MS && (farFrom == null || farFrom < BOARD_M))
                return Step.Board(legIdx, changeNext, now >= leg.dep - 2 * 60_000L)
            // On the vehicle: count stops within range, in route order.
            if (here != null) for (s in passedStops until leg.stops.size)
                if (here.distanceTo(leg.stops[s].first.at) < PASSED_M) passedStops = s + 1
            val clockPassed = leg.stops.count { it.second <= now }
            // Without a fix, the timetable may account for more passed stops.
            val passed = if (here == null) maxOf(passedStops, clockPassed) else passedStops
            // For example, 5 stops with 3 passed leaves stopsLeft at 2.
            val stopsLeft = leg.stops.size - passed
            // There are three ways to finish a ride: within 60 m from two minutes before arrival,
            // within 200 m from one minute after it, or with no fix from 30 s after it.
            val atDest = (farTo != null && farTo < DONE_M && now >= leg.arr - 2 * 60_000L) ||
                (farTo != null && farTo < DONE_LATE_M && now >= leg.arr + 60_000L) ||
                (here == null && now >= leg.arr + 30_000L)
            if (atDest) { advance(j); continue }
            // Keep riding while stops remain, the destination is not near and arrival is not close.
            if (stopsLeft > 1 && (farTo == null || farTo >= GET_OFF_M) && now < leg.arr - 60_000L)
                return Step.Ride(legIdx, stopsLeft)
            return Step.GetOff(legIdx)
        }
        return Step.Arrived(legIdx)
    }

    /**
     * leg is always the index into journey.legs that the instruction concerns.
     */
    sealed class Step(val leg: Int) {
        /** on the walking part of `leg`; [change] = this walk is a change between rides */
        class Walk(leg: Int, val distM: Double?, val last: Boolean, val change: Boolean) : Step(leg)
        /** at the boarding stop, waiting for the transport of ride leg `leg` */
        class Board(leg: Int, val change: Boolean, val soon: Boolean) : Step(leg)
        class Ride(leg: Int, val stopsLeft: Int) : Step(leg)
        class GetOff(leg: Int) : Step(leg)
        /** the vehicle left the boarding stop without us */
        class Missed(leg: Int) : Step(leg)
        /**
         * When built inside the loop, leg equals legs.size.
         */
        class Arrived(leg: Int) : Step(leg)
    }

    /**
     * Distances are in metres, as returned by LatLng.distanceTo, and MISSED_MS is in milliseconds.
     */
    companion object {
        /** arrived next to the boarding stop */
        const val BOARD_M = 250.0
        /** the vehicle has likely gone without us */
        const val MISSED_M = 120.0
        /** walking leg done this close to its end stop */
        const val WALK_DONE_M = 35.0
        /** leg done close to the destination stop */
        const val DONE_M = 60.0
        /** …confirmed by being clearly past the scheduled arrival */
        const val DONE_LATE_M = 200.0
        /** start asking to get off this far before the destination */
        const val GET_OFF_M = 400.0
        /** passed a backbone stop */
        const val PASSED_M = 150.0
        /** boarding confirmation window after the scheduled departure */
        const val MISSED_MS = 180_000L
    }
}
