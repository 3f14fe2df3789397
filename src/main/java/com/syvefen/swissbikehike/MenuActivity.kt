/*
 * Runs the menu screen: buttons that hand a result back to the caller and finish (tours,
 * favourites, a chosen trip), toggles stored through Prefs, position sharing, and a panel that
 * describes and drives the offline data download. The offline panel keeps a small cache in fields
 * (map size and completeness, legacy regions, the servers' answers in newer). refreshOffline fills
 * that cache, askServers adds to it, and renderOffline turns it into text and button states.
 * onResume measures and asks the servers, then a 1.5 s loop calls tick. tick re-renders, or starts
 * a fresh measure-and-ask once a download run ends. offMain picks its action with the same order
 * of tests renderOffline uses for the main button label, so the label names what a tap does.
 */
package com.syvefen.swissbikehike

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.work.WorkInfo
import com.syvefen.swissbikehike.databinding.ActivityMenuBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The menu: trips, favourites, settings and the offline data. */
class MenuActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMenuBinding
    private lateinit var prefs: Prefs
    /**
     * Set once the servers have been asked; tick clears it when a run ends, so the next refresh
     * asks again.
     */
    private var asked = false
    /**
     * True while askServers runs; renderOffline then shows the checking note for parts that have
     * no answer yet.
     */
    private var asking = false
    /**
     * Server answers per part: true means a newer release exists, false means current, and null
     * means the question could not be answered. A part with no key was not asked at all, and
     * renderOffline shows it differently from a null answer.
     */
    internal val newer = LinkedHashMap<Offline.Part, Boolean?>()
    /**
     * Whether the map counts as present, cached by refreshOffline; present() uses it instead of
     * asking Offline for the map.
     */
    private var mapComplete = false
    /**
     * Bytes of map held: the stored files, or the legacy regions' size when only they make the map
     * complete; see refreshOffline.
     */
    private var mapBytes = 0L
    /**
     * Legacy regions are counted only when stored files exist and the map is complete. They drive
     * the delete-old button.
     */
    private var oldCount = 0
    private var oldBytes = 0L
    /**
     * Number of parts not shipped with the app. The main button compares the missing count with it
     * to tell a first download from a completion.
     */
    private val absentAtFirst = Offline.Part.entries.count { !it.shipped }
    /**
     * Whether the previous tick saw a non-empty wanted list; lets tick notice the moment a run
     * ends.
     */
    private var wasInRun = false
    /**
     * Guards the re-render loop: onResume starts the loop only when this is false, and onPause
     * lowers it so the loop stops after its current delay.
     */
    private var ticking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.pad(binding.root)
        prefs = Prefs(this)

        // Both buttons only return a result code to the caller and close the menu.
        binding.btnTours.setOnClickListener { setResult(RESULT_TOURS); finish() }
        binding.btnFavs.setOnClickListener { setResult(RESULT_FAVS); finish() }
        binding.btnSharePos.setOnClickListener { sharePosition() }
        binding.btnNight.setOnClickListener {
            // Cycles off → on → auto → off; any other stored value restarts at off.
            prefs.night = when (prefs.night) { "off" -> "on"; "on" -> "auto"; else -> "off" }
            updateNightButton()
        }
        binding.btnPlacesMap.setOnClickListener {
            prefs.placesOnMap = !prefs.placesOnMap
            updatePlacesMapButton()
        }
        // One button that follows the state: start, pause or resume.
        binding.btnOffMain.setOnClickListener { offMain() }
        binding.btnOffDelete.setOnClickListener {
            // Live → cancel (keeps what finished, asks). Done → delete (asks).
            if (Offline.wanted(this).isNotEmpty()) offCancel() else offDelete()
        }
        binding.btnOffOld.setOnClickListener { offDeleteOld() }
        binding.btnOffMobile.setOnClickListener {
            // Turning mobile data off needs no confirmation; turning it on goes through
            // confirmMobile with nothing to run afterwards.
            if (Offline.mobile(this)) { Offline.setMobile(this, false); renderOffline() }
            else confirmMobile(null)
        }

        // The directory key controls are wired up but kept hidden.
        binding.dirKey.setText(prefs.directoryKey)
        binding.btnDirSave.setOnClickListener {
            // Saved exactly as typed; a blank key shows the off message, anything else the on
            // message.
            prefs.directoryKey = binding.dirKey.text.toString()
            Toast.makeText(this,
                if (prefs.directoryKey.isBlank()) R.string.people_off else R.string.people_on,
                Toast.LENGTH_SHORT).show()
        }
        binding.btnDirOrder.setOnClickListener {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(""))) }
        }
        listOf(binding.dirHead, binding.dirKey, binding.btnDirSave, binding.btnDirOrder, binding.dirNote)
            .forEach { it.visibility = View.GONE }

        // The about text starts with the app name and the installed versionName from the package
        // manager.
        val info = packageManager.getPackageInfo(packageName, 0)
        binding.about.text = getString(R.string.app_name) + " " + info.versionName +
                "\n\n" + getString(R.string.about_text) + "\n" + getString(R.string.about_firms)

        // Sets both toggle labels from the stored prefs before the first tap.
        updateNightButton()
        updatePlacesMapButton()
    }

    override fun onResume() {
        super.onResume()
        // Trips are rebuilt on every return to the screen, so removed or new trips show without a
        // restart.
        refreshTrips()
        // A fresh open asks the servers whether anything newer exists.
        refreshOffline(askServer = true)
        // Re-render every 1.5 s while this screen is open, and notice when the run ends.
        if (!ticking) {
            ticking = true
            // The loop runs in lifecycleScope, so it also ends with the activity. The RESUMED
            // check skips a tick that lands while the screen is not in front.
            lifecycleScope.launch {
                while (ticking) {
                    delay(1500)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) tick()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Only lowers the flag; the running loop sees it after its current delay ends.
        ticking = false
    }

    private fun tick() {
        // Example: a run with two queued parts ends between ticks. wasInRun is true and running is
        // false, so the cached answers are dropped and refreshOffline measures and asks afresh.
        // Every other tick only re-renders.
        val running = Offline.wanted(this).isNotEmpty()
        // When the wanted list empties, forget the last answers and ask again.
        if (wasInRun && !running) { asked = false; newer.clear(); refreshOffline(true) }
        else renderOffline()
        wasInRun = running
    }

    /** Measures the stored map and the legacy regions off the main thread, then describes
     *  the parts; asks the servers once when [askServer] is set. */
    internal fun refreshOffline(askServer: Boolean) {
        lifecycleScope.launch {
            // File sizes are read on the IO dispatcher; the rest of the coroutine runs on the main
            // thread, so the fields are written there.
            val stored = withContext(Dispatchers.IO) { offlineBytes(this@MenuActivity) }
            val legacy = OfflineMaps.legacy(this@MenuActivity)
            val legacyBytes = legacy.sumOf { OfflineMaps.status(it)?.completedResourceSize ?: 0L }
            mapComplete = Offline.present(this@MenuActivity, Offline.Part.MAP)
            // Worked cases: stored files of 400 MB give 400 MB. No stored files but a complete map
            // held by 250 MB of legacy regions give 250 MB. Neither case gives 0, even if legacy
            // regions exist.
            mapBytes = if (stored > 0) stored else if (mapComplete) legacyBytes else 0L
            // Old regions are offered for deletion only when the stored files also count as a
            // complete map; 3 regions of 250 MB then feed the button 3 and 250 MB.
            oldCount = if (stored > 0 && mapComplete) legacy.size else 0
            oldBytes = if (oldCount > 0) legacyBytes else 0
            // Renders once with the fresh sizes before the server questions, then again with their
            // answers.
            renderOffline()
            // asked is raised before the call, so a second refresh that arrives while the servers
            // are being asked does not ask again.
            if (askServer && !asked) { asked = true; askServers(); renderOffline() }
        }
    }

    /** Ask each part's own server whether it holds something newer. The map is checked by
     *  its signature. */
    private suspend fun askServers() {
        // Raising asking and rendering first shows the checking note while the answers are
        // awaited.
        asking = true
        renderOffline()
        // The timetable and places are asked only when their file exists, while the tours are
        // always asked. A null remote answer is stored as null and renders as unknown.
        if (Timetable.file(this).exists())
            newer[Offline.Part.TIMETABLE] = Timetable.remote()?.let { Timetable.newer(Timetable.local(this), it) }
        newer[Offline.Part.TOURS] = ToursPack.remote()?.let {
            ToursPack.newer(ToursPack.local(this), it) }
        if (PlacesPack.file(this).exists())
            newer[Offline.Part.PLACES] = PlacesPack.remote()?.let { PlacesPack.newer(PlacesPack.local(this), it) }
        // Routing parts carry no publication date; the server's Last-Modified is compared
        // with the file's.
        if (Segments.isReady(this)) {
            // One request per segment name in order, so zip pairs each server time with its own
            // file.
            val server = Segments.names.map { Offline.serverModified(Segments.url(it)) }
            // Any unreachable segment makes the routing answer null. Otherwise a segment is newer
            // only when the server time is more than 60 s past the file's: 10:01:30 against a file
            // at 10:00:00 is newer, while 10:00:45 is not.
            newer[Offline.Part.ROUTING] = if (server.any { it == null }) null
            else Segments.names.zip(server).any { (n, s) ->
                s!! > Segments.file(this, n).lastModified() + 60_000 }
        }
        // The map is asked only when complete; a partial map gets no answer and its line shows the
        // partial size instead.
        if (mapComplete) {
            val remote = OfflineMaps.signature(this)
            newer[Offline.Part.MAP] = when {
                // Could not be asked — nothing to compare; say nothing rather than guess.
                remote == null -> null
                // No stored signature yet: store this one and count it as current.
                Offline.mapSignature(this).isBlank() -> { Offline.setMapSignature(this, remote); false }
                else -> remote != Offline.mapSignature(this)
            }
        }
        // Remember an answer of "current".
        newer.forEach { (part, answer) -> if (answer == false) Offline.setChecked(this, part) }
        // Cleared after all answers are stored; the caller then renders again to replace the
        // checking notes.
        asking = false
    }

    /**
     * The map uses the cached mapComplete; the other parts ask Offline directly on each call.
     */
    private fun present(p: Offline.Part) =
        if (p == Offline.Part.MAP) mapComplete else Offline.present(this, p)
    /**
     * Sizes on disk: tours count only when fetched (shipped tours give 0), places add the firms
     * file, and the map uses the cached mapBytes.
     */
    private fun bytes(p: Offline.Part) = when (p) {
        Offline.Part.TIMETABLE -> Timetable.file(this).length()
        Offline.Part.TOURS -> if (ToursPack.fetched(this)) ToursPack.file(this).length() else 0L
        Offline.Part.PLACES -> PlacesPack.file(this).length() + FirmsPack.file(this).length()
        Offline.Part.ROUTING -> Segments.bytes(this)
        Offline.Part.MAP -> mapBytes
    }

    /**
     * A present part is due when Policy.due says so from its last update time, the current time
     * and whether the server reported something newer. Missing parts are never due.
     */
    private fun due() = Offline.Part.entries.filter { part ->
        present(part) && Policy.due(part, Offline.updated(this, part),
            System.currentTimeMillis(), newer[part] == true)
    }
    /** Parts not present on the device. */
    private fun missing() = Offline.Part.entries.filter { !present(it) }

    /** Size (or "with the app") and data version of the tours. */
    private fun toursLine(): String {
        // The version is shown as its first ten characters, or as ? when no local pack is read.
        val version = ToursPack.local(this)?.version?.take(10) ?: "?"
        val shipped = if (ToursPack.fetched(this)) Fmt.size(bytes(Offline.Part.TOURS))
                      else getString(R.string.off_s_with_app)
        return "$shipped · " + getString(R.string.off_s_data_of, version)
    }

    /**
     * A time of 0 or less shows as ?, otherwise as the day in yyyy-MM-dd form.
     */
    private fun date(t: Long) =
        if (t <= 0) "?" else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(t))

    /** What the one button will download — the parts still to come, not the whole of them. */
    private fun missingBytes() = missing().sumOf { when (it) {
        // Example: a map estimate of 900 MB with 300 MB already held counts 600 MB. Held bytes
        // above the estimate count 0, never a negative amount.
        Offline.Part.MAP -> (it.estimate - mapBytes).coerceAtLeast(0)
        else -> it.estimate
    } }

    /**
     * Called after every change and on each tick, it rebuilds the part lines, the progress bar,
     * the state text and all three buttons.
     */
    private fun renderOffline() {
        val queued = Offline.wanted(this)
        val state = Offline.jobState(this)
        val paused = Offline.paused(this)
        val running = state == WorkInfo.State.RUNNING
        val current = Offline.current(this)
        val due = due()

        binding.offInfo.text = Offline.Part.entries.joinToString("\n") { p ->
            val name = getString(p.label)
            // Negative fractions clamp to 0; 0.456 shows as 45 percent, since the value is
            // truncated rather than rounded.
            val pct = (Offline.fraction(this, p).coerceAtLeast(0.0) * 100).toInt()
            // The first matching case wins. Queued states come before missing states, and only
            // present parts reach the size, date or version line.
            val line = when {
                p in queued && paused -> getString(R.string.off_s_paused, pct)
                p in queued && running && current == p -> getString(R.string.off_s_downloading, pct)
                // First in line and no usable network: say which network it waits for.
                p in queued && p == queued.first() && !running && !Offline.networkOk(this) ->
                    getString(if (Offline.mobile(this)) R.string.dl_waiting_net
                              else R.string.dl_waiting_wifi)
                p in queued -> getString(R.string.off_s_queued)
                // Not complete, but partly downloaded by a run that was stopped.
                !present(p) && p == Offline.Part.MAP && mapBytes > 0 ->
                    getString(R.string.off_s_partial, Fmt.size(mapBytes))
                // The places file is here, only the firms file is missing.
                !present(p) && p == Offline.Part.PLACES && PlacesPack.file(this).exists() ->
                    getString(R.string.off_s_firms_missing)
                !present(p) -> getString(R.string.off_s_missing)
                else -> {
                    // Due beats any server answer. While asking runs, parts with a null answer or
                    // no answer show checking. Afterwards a null answer shows unknown and an
                    // unasked part shows nothing.
                    val why = when {
                        p in due -> " · " + getString(R.string.off_s_due)
                        // The server holds a newer release.
                        newer[p] == true -> " · " + getString(R.string.off_s_newer_later)
                        // The server holds nothing newer.
                        newer[p] == false -> " · " + getString(R.string.off_s_current)
                        asking -> " · " + getString(R.string.off_s_checking)
                        p in newer -> " · " + getString(R.string.off_s_unknown)
                        else -> ""
                    }
                    // Shipped parts show their data version instead of a date.
                    val saved = if (p.shipped) toursLine()
                                else Fmt.size(bytes(p)) + " · " + date(Offline.updated(this, p))
                    saved + why
                }
            }
            "• $name — $line"
        } + "\n© OpenStreetMap contributors · swisstopo · ASTRA · brouter.de · opentransportdata.swiss"

        // The bar shows the whole queue while a run is active.
        val active = Offline.run(this).isNotEmpty() && queued.isNotEmpty()
        // active needs both a recorded run and a non-empty wanted list; offMain repeats the same
        // test.
        binding.offBar.visibility = if (active) View.VISIBLE else View.GONE
        // A negative overall progress is shown as 0.
        if (active) binding.offBar.progress = Offline.overall(this).coerceAtLeast(0)
        // Surface the persisted failure text while the download is paused.
        val failure = queued.map { Offline.failure(this, it) }.firstOrNull { !it.isNullOrBlank() }
        // Order of cases: paused shows progress and the first stored failure, and running shows
        // progress and Offline.line. A job without usable network names the network awaited, any
        // other job state waits to retry, and no job state at all reads like a pause.
        val stateText =
            if (!active) ""
            else if (paused) getString(R.string.off_paused, Offline.overall(this)) +
                    (if (failure != null) "\n" + getString(R.string.dl_failed, failure) else "")
            else if (running) "${getString(R.string.off_running, Offline.overall(this))}\n${Offline.line(this)}"
            else if (state != null && !Offline.networkOk(this)) getString(
                if (Offline.mobile(this)) R.string.off_wait_net else R.string.off_wait_wifi,
                Offline.overall(this))
            else if (state != null) getString(R.string.off_wait_retry, Offline.overall(this)) +
                 Offline.line(this).takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
            else getString(R.string.off_paused, Offline.overall(this)) +
                    (if (failure != null) "\n" + getString(R.string.dl_failed, failure) else "")
        // An empty text hides the view, which is the case whenever no run is active.
        binding.offState.visibility = if (stateText.isBlank()) View.GONE else View.VISIBLE
        binding.offState.text = stateText

        // One button, guided by the state.
        val missingNow = missing()
        // Same order of tests as offMain, so the label names the action a tap takes. Any quoted
        // size comes from missingBytes, which counts only what remains of a partial map.
        binding.btnOffMain.text = when {
            active && state != null && !paused -> getString(R.string.off_pause)
            active             -> getString(R.string.off_resume)
            due.isNotEmpty()   -> getString(R.string.off_update_n,
                due.joinToString(", ") { getString(it.label).lowercase(Locale.getDefault()) })
            // Nothing downloaded yet: quote the size of the first download.
            missingNow.size == absentAtFirst ->
                getString(R.string.off_download_size, Fmt.size(missingBytes()))
            missingNow.isNotEmpty() ->
                getString(R.string.off_complete_size, Fmt.size(missingBytes()))
            else               -> getString(R.string.off_up_to_date)
        }
        // Only an idle, complete and current set of parts gets the plain style; anything left to
        // do gets the active style.
        val upToDate = !active && missingNow.isEmpty() && due.isEmpty()
        binding.btnOffMain.setBackgroundResource(if (upToDate) R.drawable.btn else R.drawable.btn_active)
        binding.btnOffMain.setTextColor(AppCompatResources.getColorStateList(this,
            if (upToDate) R.drawable.btn_text else R.drawable.btn_active_text))
        // A paused or unscheduled run is cancelled, not deleted.
        val showCancel = active && (paused || state == null)
        // Cancel shows when the run is paused or has no job state, and the button is hidden during
        // any other active run. Otherwise it shows when the tours file exists, a downloaded part
        // is present, or a partial map holds bytes.
        binding.btnOffDelete.visibility = when {
            showCancel -> View.VISIBLE
            active -> View.GONE
            ToursPack.file(this).exists() -> View.VISIBLE
            // Something downloaded (or a partial map) is there to delete.
            Offline.Part.entries.any { (!it.shipped && present(it)) ||
                (it == Offline.Part.MAP && mapBytes > 0) } -> View.VISIBLE
            else -> View.GONE
        }
        binding.btnOffDelete.text =
            getString(if (showCancel) R.string.off_cancel else R.string.off_delete)
        // The delete-old button is offered only when no run is active, with the count and size
        // from the last refreshOffline.
        binding.btnOffOld.visibility = if (oldCount > 0 && !active) View.VISIBLE else View.GONE
        binding.btnOffOld.text = getString(R.string.off_delete_old, oldCount, Fmt.size(oldBytes))
        binding.btnOffMobile.text =
            getString(if (Offline.mobile(this)) R.string.off_mobile_on else R.string.off_mobile_off)
    }

    /** Asks before allowing downloads on mobile data. [then] runs after the user agrees. */
    private fun confirmMobile(then: (() -> Unit)?) {
        // The quoted size is the sum of every part's estimate, not only what is missing.
        val size = Offline.Part.entries.sumOf { it.estimate }
        // Agreeing stores the mobile setting first, then runs then (if any) and re-renders;
        // cancelling changes nothing.
        AlertDialog.Builder(this)
            .setTitle(R.string.off_mobile_title)
            .setMessage(getString(R.string.off_mobile_msg, Fmt.size(size)))
            .setPositiveButton(R.string.off_mobile_yes) { _, _ ->
                Offline.setMobile(this, true); then?.invoke(); renderOffline() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun offMain() {
        val queued = Offline.wanted(this)
        val state = Offline.jobState(this)
        val active = Offline.run(this).isNotEmpty() && queued.isNotEmpty()
        // Pausing needs a job state. An active run that has no job state or is already paused is
        // resumed instead.
        if (active && state != null && !Offline.paused(this)) Offline.pause(this)
        else if (active) Offline.resume(this)
        else if (due().isNotEmpty()) confirmUpdate(due())
        else if (missing().isNotEmpty()) confirmDownload()
        else confirmFresh()
        // Re-render once the worker had a moment to register.
        lifecycleScope.launch { delay(400); renderOffline() }
    }

    private fun netWords() = getString(
        if (Offline.mobile(this)) R.string.off_net_mobile else R.string.off_net_wifi)

    /** Notes on the network in use and, when [need] exceeds the free space, on storage. */
    private fun wifiNote(need: Long): String {
        // Free space is read from the external files dir, falling back to internal files. A
        // failure gives -1, which never adds the space note.
        val free = runCatching { StatFs((getExternalFilesDir(null) ?: filesDir).path).availableBytes }
            .getOrDefault(-1L)
        val unmetered = OfflineMaps.unmetered(this)
        // Empty on an unmetered network. Otherwise it says mobile downloads are off, or that
        // mobile data is in use, or roaming when OfflineMaps.connected(this, false) is false.
        val roaming = when {
            unmetered               -> ""
            !Offline.mobile(this)   -> getString(R.string.off_not_wifi)
            OfflineMaps.connected(this, false) -> getString(R.string.off_on_mobile)
            else                    -> getString(R.string.off_roaming)
        }
        // Example: 2 GB needed with 1.5 GB free adds the note. A need of 0, as for updates and
        // refreshes, never adds it.
        val space = if (free in 0..<need)
            "\n\n" + getString(R.string.off_no_space_now, Fmt.size(need), Fmt.size(free)) else ""
        return (if (roaming.isNotEmpty()) "\n\n$roaming" else "") + space
    }

    /** Offers to download the missing parts. */
    private fun confirmDownload() {
        // The list is taken once, so the dialog text and both start buttons act on the same parts
        // even if the state changes while the dialog is open.
        val missing = missing()
        val plan = missing.joinToString("\n") {
            "• " + getString(it.label) + " — ≈ " + Fmt.size(
                // The map is topped up from what is held — its estimate is the whole crop.
                if (it == Offline.Part.MAP) (it.estimate - mapBytes).coerceAtLeast(0)
                else it.estimate)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.off_head)
            .setMessage(getString(R.string.off_download_msg, plan, netWords())
                + wifiNote(missingBytes()))
            .setPositiveButton(R.string.download) { _, _ ->
                Offline.start(this, missing); notifyPermission(); renderOffline() }
            .setNegativeButton(R.string.cancel, null)
        // The neutral button, when offered, first allows mobile data through confirmMobile and
        // then starts; confirmMobile re-renders after it.
        mobileChoice(builder) {
            Offline.start(this, missing); notifyPermission() }.show()
    }

    private fun confirmUpdate(due: List<Offline.Part>) {
        // Each due part gets a reason string chosen by its kind; the when covers every
        // Offline.Part.
        val plan = due.joinToString("\n") { "• " + getString(it.label) + " — " + getString(
            when (it) {
                Offline.Part.TIMETABLE -> R.string.off_why_timetable
                Offline.Part.TOURS -> R.string.off_why_tours
                Offline.Part.PLACES -> R.string.off_why_places
                Offline.Part.ROUTING -> R.string.off_why_routing
                Offline.Part.MAP -> R.string.off_why_map
            }) }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.off_update)
            .setMessage(getString(R.string.off_update_msg, plan, netWords()) + wifiNote(0))
            .setPositiveButton(R.string.off_update) { _, _ ->
                Offline.start(this, due); notifyPermission(); renderOffline() }
            .setNegativeButton(R.string.cancel, null)
        mobileChoice(builder) {
            Offline.start(this, due); notifyPermission() }.show()
    }

    /** Nothing is due; offers a forced refresh of every part. */
    private fun confirmFresh() {
        // Both start paths pass every part together with the extra true flag, whatever their
        // current state.
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.off_up_to_date)
            .setMessage(getString(R.string.off_fresh_msg) + wifiNote(0))
            .setPositiveButton(R.string.off_fresh_go) { _, _ ->
                Offline.start(this, Offline.Part.entries, true)
                notifyPermission(); renderOffline() }
            .setNegativeButton(R.string.cancel, null)
        mobileChoice(builder) {
            Offline.start(this, Offline.Part.entries, true); notifyPermission() }.show()
    }

    /** Asks, then removes the downloaded data. */
    private fun offDelete() {
        // After deleteOffline runs, the next tick re-renders the panel.
        AlertDialog.Builder(this)
            .setMessage(R.string.off_delete_q)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch { deleteOffline(this@MenuActivity) } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Reached from the delete button while the wanted list is not empty; cancelOffline is launched
     * the same way as deletion.
     */
    private fun offCancel() {
        AlertDialog.Builder(this)
            .setMessage(R.string.off_cancel_q)
            .setPositiveButton(R.string.off_cancel) { _, _ ->
                lifecycleScope.launch { cancelOffline(this@MenuActivity) } }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The question quotes oldCount as counted by the last refreshOffline.
     */
    private fun offDeleteOld() {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.off_delete_old_q, oldCount))
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch { deleteOldOffline(this@MenuActivity) } }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** A third button to allow mobile data, offered only on a metered connection while
     *  mobile downloads are off. */
    private fun mobileChoice(builder: AlertDialog.Builder, start: () -> Unit): AlertDialog.Builder {
        // Returns the builder unchanged on an unmetered network, when mobile downloads are already
        // allowed, or when OfflineMaps.connected(this, false) is false.
        if (OfflineMaps.unmetered(this) || Offline.mobile(this) || !OfflineMaps.connected(this, false)) return builder
        return builder.setNeutralButton(R.string.off_mobile_now) { _, _ -> confirmMobile(start) }
    }

    private fun notifyPermission() {
        // Notifications need a runtime grant only from API 33 on. The toast is shown whether or
        // not a request is made.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 3)
        Toast.makeText(this, Offline.startedText(this), Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Result codes handed to setResult; each must stay distinct so the caller can tell the
         * choices apart.
         */
        const val RESULT_TOURS = 9
        const val RESULT_FAVS = 10
        const val EXTRA_FILE = "file"
        const val RESULT_RESTYLE = 7
        const val RESULT_TRIP = 8
    }

    private fun refreshTrips() {
        // Only the first 30 trips get rows; the empty note shows only when there are no trips at
        // all.
        val trips = Trips.list(this)
        binding.tripsList.removeAllViews()
        binding.tripsInfo.visibility = if (trips.isEmpty()) View.VISIBLE else View.GONE
        trips.take(30).forEach { f ->
            val row = TextView(this).apply {
                text = f.label()
                textSize = 15f
                setTextColor(ContextCompat.getColor(this@MenuActivity, R.color.ink))
                setPadding(0, 14, 0, 14)
                setLineSpacing(4f, 1f)
            }
            row.setOnClickListener {
                // The chosen trip goes back as an absolute file path under EXTRA_FILE with
                // RESULT_TRIP.
                setResult(RESULT_TRIP, Intent().putExtra(EXTRA_FILE, Trips.file(this, f).absolutePath))
                finish()
            }
            row.setOnLongClickListener {
                // A long press asks before removal and rebuilds the list. Returning true consumes
                // the press, so no click follows.
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.trip_remove_q, f.dest))
                    .setPositiveButton(R.string.remove) { _, _ -> Trips.remove(this, f); refreshTrips() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
                true
            }
            binding.tripsList.addView(row)
        }
    }

    /** Shares the last known position as text with map links. */
    private fun sharePosition() {
        // Returns silently when Fixes.any is false; only a missing last fix shows a message.
        if (!Fixes.any(this)) return
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val loc = Fixes.lastKnown(this, lm)
        if (loc == null) {
            // No fix: say so instead of doing nothing.
            Toast.makeText(this, R.string.no_fix, Toast.LENGTH_SHORT).show()
            return
        }
        // Locale.US forces a dot as the decimal separator, which the URL and the geo: URI need.
        // Five decimals are about a metre.
        val lat = "%.5f".format(Locale.US, loc.latitude)
        val lon = "%.5f".format(Locale.US, loc.longitude)
        val label = getString(R.string.my_position)
        // Plain coordinates, an OpenStreetMap link and a geo: URI with the label as pin name.
        val text = buildString {
            append("$label\n")
            append("$lat, $lon\n")
            append("https://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=16/$lat/$lon\n")
            // The label is URI-encoded, so spaces or parentheses in it do not break the geo:
            // query.
            append("geo:$lat,$lon?q=$lat,$lon(${Uri.encode(label)})")
        }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, label)
        // A failure to open the chooser is ignored.
        runCatching { startActivity(Intent.createChooser(send, null)) }
    }

    /** Shows the stored night mode. */
    private fun updateNightButton() {
        // Any value other than on or auto shows as off, matching the cycle in onCreate.
        binding.btnNight.text = getString(
            when (prefs.night) { "on" -> R.string.menu_night_on; "auto" -> R.string.menu_night_auto; else -> R.string.menu_night_off })
    }

    /** Shows whether places are drawn on the map. */
    private fun updatePlacesMapButton() {
        binding.btnPlacesMap.text = getString(
            if (prefs.placesOnMap) R.string.menu_places_map_on else R.string.menu_places_map_off)
    }
}
