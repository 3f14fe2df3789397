/*
 * Runs the route-planning screen for one travel mode: the user sets a From and a To by search or
 * by a pick on the map, sets a departure time, and starts a computation. The plan lives in a
 * RouteForm that is also kept in the companion's form and formMode, so it survives recreation and
 * a trip to the map. The caller learns the outcome through result codes. RESULT_PICK asks it to
 * pick a point for one end, and RESULT_SHOW hands over an itinerary through handover and
 * handoverChoices. Bike and walk routes go through Router, and transit routes go through Planner.
 */
package com.syvefen.swissbikehike

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.ActivityRouteBinding
import kotlinx.coroutines.launch
import org.maplibre.android.geometry.LatLng
import java.util.Calendar

/**
 * The route planner: choose where from and where to (by typed search or by a
 * pick on the map), a departure time, and compute a route. Saved itineraries
 * of the same mode are listed below the form.
 */
class RouteActivity : AppCompatActivity() {

    /**
     * Set just before finishing to pick a point on the map, so that onDestroy keeps the shared
     * form for the return.
     */
    private var keepForm = false
    /**
     * Clears the shared plan when the screen is really left, but not when leaving for a map pick
     * or during a configuration change.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!keepForm && !isChangingConfigurations) { form = null; formMode = null }
    }

    private lateinit var binding: ActivityRouteBinding
    private lateinit var mode: Mode
    /**
     * The position passed in by the caller, or null when the intent has no lat extra; it stands in
     * for an unset From.
     */
    private var here: LatLng? = null

    companion object {
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"
        const val EXTRA_MODE = "mode"
        /** Returned when the user wants to pick a point on the map; the
         *  [EXTRA_PICK] extra says which end ("from" or "to"). */
        const val RESULT_PICK = 21
        /** Returned when an itinerary is to be shown; it is in [handover]. */
        const val RESULT_SHOW = 22
        const val RESULT_GO = 23
        /** Result extra: which end ("from" or "to") to pick on the map. */
        const val EXTRA_PICK = "pick"
        /** The planning state, kept for the process so it survives recreation
         *  and a trip to the map to pick a point; cleared when the screen is
         *  left otherwise. */
        var form: RouteForm? = null
        /**
         * The mode the shared form was made for; onCreate reuses form only when this equals the
         * current mode.
         */
        var formMode: Mode? = null
        /** The itinerary handed back with [RESULT_SHOW]. */
        var handover: Itinerary? = null
        /** The alternative journeys handed back with [handover]; empty for
         *  bike and walk routes. */
        var handoverChoices: List<Journey> = emptyList()
    }

    /**
     * After onCreate this is the same object as form, so every edit here is kept for the process.
     */
    private var routeForm: RouteForm = RouteForm()
    /** A route computation is in flight; a second one is not started. */
    private var computing = false

    // The search screens return a place, which becomes the From or the To.
    private val searchFrom = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r -> picked(r)?.let { routeForm.from = it; routeForm.result = null; render() } }

    private val searchTo = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        picked(r)?.let {
            routeForm.to = it
            routeForm.result = null   // a new To invalidates the result
            render()
        }
    }

    /**
     * Turns a search result into a Stop, or null when the search was cancelled or returned no
     * data. A missing label becomes a coordinate name, a missing kind becomes "place" and a
     * missing detail becomes empty.
     */
    private fun picked(r: ActivityResult): Stop? {
        if (r.resultCode != RESULT_OK) return null
        val d = r.data ?: return null
        val at = LatLng(d.getDoubleExtra("lat", 0.0), d.getDoubleExtra("lon", 0.0))
        return Stop(at,
            d.getStringExtra("label") ?: Favourites.coordsName(at.latitude, at.longitude),
            d.getStringExtra("kind") ?: "place",
            d.getStringExtra("detail").orEmpty())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRouteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.pad(binding.root)

        // Mode.of turns the mode extra into a Mode.
        mode = Mode.of(intent.getStringExtra(EXTRA_MODE))
        if (intent.hasExtra(EXTRA_LAT)) {
            here = LatLng(intent.getDoubleExtra(EXTRA_LAT, 0.0), intent.getDoubleExtra(EXTRA_LON, 0.0))
        }
        // Reuse the kept plan when it is for the same mode; start fresh otherwise.
        routeForm = if (formMode == mode) form ?: RouteForm() else RouteForm()
        // Records the mode so that the next creation of this screen can tell whether form still
        // fits.
        formMode = mode
        // A stale departure time would plan a trip in the past: move it to now,
        // and drop a transit result, which was planned for the old time.
        if (routeForm.depart < System.currentTimeMillis() - 120_000L) {
            // For example, a departure three minutes old (180000 ms, more than 120000) is moved to
            // now, while one a minute old is kept as it is.
            routeForm.depart = System.currentTimeMillis()
            if (routeForm.result?.journey != null) routeForm.result = null
        }
        // Publishes the working form, fresh or reused, as the kept state.
        form = routeForm

        binding.modeLine.text = getString(
            when (mode) { Mode.BIKE -> R.string.bike; Mode.WALK -> R.string.walk; Mode.TRANSIT -> R.string.transit }
        )

        // ── pickers ──────────────────────────────────────────────────────────
        binding.fromSearch.setOnClickListener {
            // Gives the search screen the current mode, the position and whether a position is
            // known.
            searchFrom.launch(SearchActivity.intent(this, mode, here, here != null))
        }
        binding.toSearch.setOnClickListener {
            searchTo.launch(SearchActivity.intent(this, mode, here, here != null))
        }
        // Finishes with RESULT_PICK and the end to pick; keepForm keeps the plan alive while the
        // map is shown.
        binding.fromMap.setOnClickListener { keepForm = true; setResult(RESULT_PICK, Intent().putExtra(EXTRA_PICK, "from")); finish() }
        binding.toMap.setOnClickListener   { keepForm = true; setResult(RESULT_PICK, Intent().putExtra(EXTRA_PICK, "to")); finish() }
        // An unset From means the current position, so clearing it switches back to "my position".
        binding.fromHere.setOnClickListener { routeForm.from = null; routeForm.result = null; render() }

        binding.swap.setOnClickListener {
            // The From falls back to the current position as a Stop, so swapping can turn the
            // position into the To. Nothing happens unless both ends are known.
            val f = routeForm.from ?: here?.let { Stop(it, getString(R.string.my_position)) }
            val t = routeForm.to
            if (f != null && t != null) { routeForm.from = t; routeForm.to = f; routeForm.result = null; render() }
        }

        // ── time ─────────────────────────────────────────────────────────────
        binding.dateBtn.setOnClickListener { pickDate() }
        binding.timeBtn.setOnClickListener { pickTime() }
        // Every change to the time drops the result, because it was planned for another time.
        binding.nowBtn.setOnClickListener { routeForm.depart = System.currentTimeMillis(); routeForm.result = null; render() }

        binding.compute.setOnClickListener { compute() }

        render()
        renderSaved()
    }

    /**
     * Shows "my position" with a no-fix note when there is no From and no position, and greys the
     * To while it is unset.
     */
    private fun render() {
        binding.fromValue.text = routeForm.from?.name
            ?: (getString(R.string.my_position) + if (here == null) "  (" + getString(R.string.no_fix) + ")" else "")
        binding.toValue.text = routeForm.to?.name ?: getString(R.string.route_to_hint)
        binding.toValue.setTextColor(ContextCompat.getColor(this, if (routeForm.to == null) R.color.grey else R.color.ink))
        binding.dateBtn.text = Itineraries.day(routeForm.depart)
        binding.timeBtn.text = Itineraries.clock(routeForm.depart)
    }

    // ── opening ─────────────────────────────────────────────────────────────

    /** Hand the itinerary and its alternatives back to the caller for showing,
     *  and close. */
    private fun show(itinerary: Itinerary, all: List<Journey>) {
        // Stored in the companion for the caller to read after finish, since the result intent
        // carries nothing.
        handover = itinerary
        handoverChoices = all
        setResult(RESULT_SHOW)
        finish()
    }

    private fun pickDate() {
        // The calendar starts at the current departure, so the dialog opens on it; set(y, m, d)
        // keeps the hour and minute.
        val cal = Calendar.getInstance().apply { timeInMillis = routeForm.depart }
            DatePickerDialog(this, { _, y, m, d ->
                cal.set(y, m, d)
                routeForm.depart = cal.timeInMillis
                routeForm.result = null
                render()
            }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
    }

    private fun pickTime() {
        val cal = Calendar.getInstance().apply { timeInMillis = routeForm.depart }
            TimePickerDialog(this, { _, h, min ->
                cal.set(Calendar.HOUR_OF_DAY, h); cal.set(Calendar.MINUTE, min); cal.set(Calendar.SECOND, 0)
                routeForm.depart = cal.timeInMillis
                routeForm.result = null
                render()
            }, cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], true).show()
    }

    /**
     * A null message hides the status line, and any other message shows it.
     */
    private fun status(msg: String?) {
        binding.status.text = msg ?: ""
        binding.status.visibility = if (msg == null) android.view.View.GONE else android.view.View.VISIBLE
    }

    // ── computing ───────────────────────────────────────────────────────────

    private fun compute() {
        // A second tap while a computation runs does nothing.
        if (computing) return
        // The To is checked first. The From then falls back to the current position, and if
        // neither exists a toast explains and nothing starts.
        val to = routeForm.to ?: run { Toast.makeText(this, R.string.route_need_to, Toast.LENGTH_SHORT).show(); return }
        val from = routeForm.from ?: here?.let { Stop(it, getString(R.string.my_position)) }
            ?: run { Toast.makeText(this, R.string.route_no_position, Toast.LENGTH_LONG).show(); return }

        // Bike and walk routes need the offline routing segments; transit does not.
        if (mode != Mode.TRANSIT && !Segments.isReady(this)) {
            // Show the download progress when one is running.
            val pct = Offline.percent(this, Offline.Part.ROUTING)
            // A percentage of zero or more means a download of the routing data is running;
            // otherwise the message says the data is needed and where to get it.
            val msg = if (pct >= 0) getString(R.string.seg_still_downloading, pct)
                      else getString(R.string.need_data_msg) + "\n" + getString(R.string.route_data_menu)
            status(msg); return
        }

        // Set before the coroutine starts and cleared for both success and failure.
        computing = true
        routeForm.result = null
        render()
        status(getString(if (mode == Mode.TRANSIT) R.string.planning else R.string.routing))

        lifecycleScope.launch {
            // Any exception, including the one thrown for no journeys, ends up in onFailure as a
            // status message.
            val outcome = runCatching {
                if (mode == Mode.TRANSIT) {
                    // Walking legs may carry no name: fill in the end of the
                    // first journey and the start of each from the form's stops.
                    val journeys = Planner.plan(this@RouteActivity, from.at, to.at, routeForm.depart, 4)
                    // Shows any notice the planner left after planning, as a toast.
                    Planner.takeNotice()?.let { Toast.makeText(this@RouteActivity, it, Toast.LENGTH_LONG).show() }
                    // The thrown message is what the status line shows, since onFailure uses
                    // e.message.
                    if (journeys.isEmpty()) throw Exception(getString(R.string.no_journey))
                    // Only the first journey's last leg takes the To's name, while every journey's
                    // first walking leg takes the From's name.
                    val last = journeys.first().legs.last()
                    if (!last.ride && last.to.name.isBlank()) last.to.name = to.name
                    journeys.forEach { j ->
                        val first = j.legs.first()
                        if (!first.ride && first.from.name.isBlank()) first.from.name = from.name
                    }
                    val j = journeys.first()
                    // The itinerary follows the first journey and departs at that journey's dep,
                    // not the form's time, and all journeys go along as choices.
                    Pair(Itinerary(Mode.TRANSIT, from, to, j.dep, null, j), journeys)
                } else {
                    val r = Router.route(this@RouteActivity, mode, from.at, to.at)
                    // The To is the trip's only stop; the itinerary departs at the form's time and
                    // has no choices.
                    val t = Trip.fromRoute(r, listOf(to))
                    Pair(Itinerary(mode, from, to, routeForm.depart, t, null), emptyList<Journey>())
                }
            }
            computing = false
            outcome.onSuccess { (itinerary, all) ->
                status(null)
                show(itinerary, all)
            }
            outcome.onFailure { e ->
                status(if (e is Planner.NoTimetable) getString(R.string.need_timetable_msg)
                       else e.message ?: getString(R.string.route_fail))
                // Redraws after the result was cleared at the start.
                render()
            }
        }
    }

    // ── saved ───────────────────────────────────────────────────────────────

    private fun renderSaved() {
        // Only itineraries of the current mode are listed.
        val saved = Itineraries.list(this).filter { it.mode == mode }
        // The list is rebuilt from scratch, so calling this again after a removal leaves no
        // duplicate rows.
        binding.savedList.removeAllViews()
        // The info text appears only when nothing is saved.
        binding.savedInfo.visibility = if (saved.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        for (itinerary in saved) {
            val row = TextView(this).apply {
                text = Itineraries.day(itinerary.depart) + " " + Itineraries.clock(itinerary.depart) + "   " + itinerary.title +
                    "\n" + Itineraries.summary(this@RouteActivity, itinerary)
                textSize = 15f
                setTextColor(ContextCompat.getColor(this@RouteActivity, R.color.ink))
                setPadding(0, 14, 0, 14)
                setLineSpacing(4f, 1f)
                // The form's stored result is not touched here, and the saved itinerary is shown
                // with no alternatives.
                setOnClickListener {
                    // Opening a saved itinerary fills in the form with its
                    // stops and time, so coming back continues from it.
                    routeForm.from = itinerary.from
                    routeForm.to = itinerary.to
                    routeForm.depart = itinerary.depart
                    show(itinerary, emptyList())
                }
                // A long press asks before removing, then rebuilds the list; returning true
                // consumes the press so no click follows.
                setOnLongClickListener {
                    androidx.appcompat.app.AlertDialog.Builder(this@RouteActivity)
                        .setMessage(getString(R.string.route_remove_q, itinerary.title))
                        .setPositiveButton(R.string.remove) { _, _ -> Itineraries.remove(this@RouteActivity, itinerary); renderSaved() }
                        .setNegativeButton(R.string.cancel, null).show()
                    true
                }
            }
            binding.savedList.addView(row)
        }
    }
}
