/*
 * Builds a shareable or savable itinerary from whichever trip or transit journey is shown, and
 * switches the screen between planning and live guidance. startNav asks for location access first
 * and is re-entered from the permission callback; it then hands the journey or trip to NavService.
 * Guidance updates arrive at onNavState, which enters or leaves the navigation layout on changes
 * of the running flag and passes transit states to onTransitState. Both redraw stops and the route
 * only when the state's tripVersion differs from navVersion. The stops list, trip and journey are
 * shared between planning and guidance, so guidance can replace what the planner had shown.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.content.Intent
import android.location.LocationListener
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.syvefen.swissbikehike.databinding.ActivityMapBinding

class MapActivity : AppCompatActivity(), LocationListener {

    companion object

    private lateinit var binding: ActivityMapBinding
    private var follow = 0
    internal var journey: Journey? = null
    /**
     * startedAt of the last kept trip record already announced, so each record is toasted once
     * even though every stopped state carries it.
     */
    private var keptShown = 0L
    internal lateinit var mode: Mode
    internal var nav = false
    /**
     * Last tripVersion applied to the screen; enterNavUi resets it to 0 so the next state with a
     * different version redraws stops and route.
     */
    private var navVersion = 0
    private var picking: String? = null
    internal var routeDepart = 0L
    internal var routeFrom: Stop? = null
    internal var trip: Trip? = null
    internal val stops = ArrayList<Stop>()
    /**
     * File name returned by the last Itineraries.save, passed into each new Itinerary.
     */
    private var keptFile = ""

    /**
     * Returns null when neither a trip nor a journey is shown. The end is the last planned stop,
     * else the trip's last stop, else the journey's destination. The start is the trip's first
     * point, else the first leg's origin. Departure is the journey's dep, else routeDepart if
     * positive, else the current time; with routeDepart 0 and no journey, the time of the call is
     * used.
     */
    private fun currentItinerary(): Itinerary? {
        val t = trip
        val j = journey
        if (t == null && j == null) return null
        val end = stops.lastOrNull()
            ?: t?.stops?.lastOrNull()
            ?: (j?.destination?.let { Stop(it.at, it.name) })
            ?: return null
        val start = t?.points?.firstOrNull()
            ?: j?.legs?.first()?.from?.at
            ?: return null
        return Itinerary(
            mode, routeFrom ?: Stop(start, getString(R.string.my_position)),
            end, j?.dep ?: routeDepart.takeIf { it > 0 } ?: System.currentTimeMillis(),
            t, j, keptFile
        )
    }

    private fun shareItinerary(it: Itinerary) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, Itineraries.text(this, it))
            .putExtra(Intent.EXTRA_SUBJECT, it.title)
        // A failure to start the chooser is ignored.
        runCatching { startActivity(Intent.createChooser(send, null)) }
    }

    private fun keepItinerary() {
        val t = trip
        // A GPX trip is kept as a tour, not as an itinerary; clearing keep makes a second press
        // return early without adding it twice.
        if (t != null && t.fromGpx) {
            val tour = t.keep ?: return
            Tours.add(this, tour, tour.kind, "swiss")
            t.keep = null
            Toast.makeText(this, R.string.tour_kept, Toast.LENGTH_SHORT).show()
            binding.pvSave.text = getString(R.string.route_saved_ok)
            return
        }
        val it = currentItinerary() ?: return
        keptFile = Itineraries.save(this, it).file
        Toast.makeText(this, R.string.route_saved_ok, Toast.LENGTH_SHORT).show()
        binding.pvSave.text = getString(R.string.route_saved_ok)
    }

    private val askLoc = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        if (r[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            r[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            startNav()
        }
    }

    /** Starts guidance for the current journey or trip, asking for location access first. */
    private fun startNav() {
        // Returns after asking, and startNav runs again from askLoc's callback once access is
        // granted.
        if (!hasLocation()) { askLoc.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )); return }
        val j = journey
        // A transit journey takes precedence over a trip when both are set.
        if (j != null) { NavService.startTransit(this, j); return }
        val t = trip ?: run {
            return
        }
        NavService.start(this, t, mode)
    }

    /** Stops guidance. */
    internal fun stopNav() {
        NavService.stop(this)
    }

    /** Applies a guidance update from the service to the screen. */
    internal fun onNavState(st: NavState) {
        // Layout changes happen only on a transition of the running flag, not on every update.
        if (st.running && !nav) enterNavUi(st)
        if (!st.running && nav) exitNavUi()
        if (!st.running) {
            // announce a kept trip record once
            val k = st.kept
            if (k != null && keptShown != k.startedAt) {
                keptShown = k.startedAt
                Toast.makeText(this, getString(R.string.trip_kept, Fmt.km(k.distanceM)),
                    Toast.LENGTH_SHORT).show()
            }
            return
        }
        if (nav) {
            val transit = st.journey != null
            binding.navPanel.visibility = if (transit) View.GONE else View.VISIBLE
            binding.transitPanel.visibility = if (transit) View.VISIBLE else View.GONE
        }
        if (st.journey != null) { onTransitState(st); return }
        st.trip?.let { nt ->
            if (st.tripVersion != navVersion) {     // the service's route changed
                navVersion = st.tripVersion
                // The screen's stops are replaced with the service's, so the route it recomputed
                // is shown.
                stops.clear()
                stops.addAll(nt.stops)
                drawStops()
                setTrip(nt, false)
                binding.pinStrip.visibility = View.GONE
            }
        }

        status(when {
            st.rerouting -> getString(R.string.off_route)
            // Off-track distance is shown only for GPX tracks and only beyond 60 m: 75 m shows the
            // message, 40 m shows none. Rerouting is checked first and wins.
            st.trip != null && st.trip.fromGpx && st.offM > 60.0 ->
                getString(R.string.off_track, NavService.navM(st.offM))
            else -> null
        })

        // Negative distances are left unapplied, so the previous values stay on screen.
        if (st.doneM >= 0) binding.profile.progress(st.doneM)
        if (st.eta.isNotEmpty()) binding.vAlt.text = st.eta
        if (st.leftM >= 0) binding.vDist.text = Fmt.km(st.leftM)

        if (st.arrived || st.next == null) binding.navStreet.visibility = View.GONE
        if (st.arrived) {
            binding.navArrow.set(100)
            binding.navDist.text = getString(R.string.arrived)
            binding.navThenLabel.visibility = View.GONE
            binding.navThenArrow.visibility = View.GONE
            binding.navThen.text = ""
            return
        }
        val turn = st.next
        if (turn == null) {
            binding.navArrow.set(100)
            binding.navDist.text = if (st.leftM >= 0) NavService.navM(st.leftM) else "--"
            binding.navThenLabel.visibility = View.GONE
            binding.navThenArrow.visibility = View.GONE
            binding.navThen.text = ""
            return
        }
        binding.navArrow.set(turn.cmd, turn.exit)
        binding.navDist.text = NavService.navM(st.toTurnM)
        // The street shown is the name after the turn, found by the turn's index in the trip's
        // turns; without a name the line is hidden.
        val street = st.trip?.nameAfter(st.trip.turns.indexOf(turn)).orEmpty()
        binding.navStreet.text = street
        binding.navStreet.visibility = if (street.isNotBlank()) View.VISIBLE else View.GONE

        binding.navThenLabel.visibility = View.VISIBLE
        binding.navThenArrow.visibility = View.VISIBLE
        // When no second turn is known, the secondary arrow gets the same value as the arrived and
        // no-turn cases.
        st.after?.let { binding.navThenArrow.set(it.cmd, it.exit) }
            ?: binding.navThenArrow.set(100)
        binding.navThen.text = NavService.navM(st.afterM)
    }

    /** Applies a transit guidance update to the transit panel. */
    private fun onTransitState(st: NavState) {
        val j = st.journey ?: return
        if (st.tripVersion != navVersion) {
            navVersion = st.tripVersion
            // The destination is added only if no stops exist; a blank name is replaced by a name
            // built from its coordinates.
            if (stops.isEmpty()) {
                val d = j.destination
                stops.add(Stop(d.at, d.name.ifBlank { Favourites.coordsName(d.at.latitude, d.at.longitude) }))
            }
            drawStops()
            setJourney(j, false)
            binding.pinStrip.visibility = View.GONE
        }
        // For transit, a rerouting state is reported as a missed connection.
        status(if (st.rerouting) getString(R.string.nav_missed) else null)
        if (st.eta.isNotEmpty()) binding.vAlt.text = st.eta
        if (st.leftM >= 0) binding.vDist.text = Fmt.km(st.leftM)
        // Without a guide, the transit panel keeps its previous text.
        val g = st.guide ?: return
        binding.tTitle.text = g.title
        binding.tDetail.text = g.detail
        binding.tDetail.visibility = if (g.detail.isNotBlank()) View.VISIBLE else View.GONE
        binding.tTitle.setTextColor(ContextCompat.getColor(
            this, if (g.urgent) R.color.walk_yellow else R.color.paper))
    }

    private fun enterNavUi(st: NavState) {
        // Clears any pending pick so map taps during guidance are not taken as stop choices.
        nav = true; picking = null; navVersion = 0
        // no trip shown yet: take over the service's trip
        if (trip == null) st.trip?.let { t ->
            stops.clear()
            stops.addAll(t.stops); drawStops(); setTrip(t, false)
        }
        // The screen stays on for the whole guidance session.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val transit = st.journey != null
        binding.navPanel.visibility = if (transit) View.GONE else View.VISIBLE
        binding.transitPanel.visibility = if (transit) View.VISIBLE else View.GONE
        hidePreview()
        binding.pinStrip.visibility = View.GONE
        binding.btnGo.visibility = View.VISIBLE
        binding.btnPlan.visibility = View.GONE
        binding.btnTours.visibility = View.GONE
        binding.profile.visibility =
            if (!transit && trip?.hasElevation == true) View.VISIBLE else View.GONE
        binding.lAlt.text = getString(R.string.eta); binding.vAlt.text = "--:--"
        binding.lDist.text = getString(R.string.togo)
        // The follow mode is set after layout by posting to strips.
        follow = 0; applyPuck(); binding.strips.post { setFollow(2) }
    }

}
