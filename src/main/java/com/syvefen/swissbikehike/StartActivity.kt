/*
 * Landing screen. Three blocks each pick a travel mode, save it in Prefs and open MapActivity with
 * the mode name as the "mode" extra. On every resume, the screen first reopens the map if
 * NavService or RecordService reports a running session. It then shows or hides an offline-data
 * hint built from Offline's state.
 */
package com.syvefen.swissbikehike

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.syvefen.swissbikehike.databinding.ActivityStartBinding
import java.util.Locale

class StartActivity : AppCompatActivity() {
    private lateinit var binding: ActivityStartBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.pad(binding.root)
        binding.bikeBlock.setOnClickListener { open(Mode.BIKE) }
        binding.walkBlock.setOnClickListener { open(Mode.WALK) }
        binding.transitBlock.setOnClickListener { open(Mode.TRANSIT) }
        // The offline hint leads to the menu, where offline data is managed.
        binding.offHint.setOnClickListener {
            startActivity(Intent(this, MenuActivity::class.java))
        }
        binding.footer.text = "${getString(R.string.attribution)} · ${BuildConfig.VERSION_NAME}"
    }

    override fun onResume() {
        super.onResume()
        // A running guidance or recording session is reopened in its mode.
        val guided = NavService.state.value
        val recording = RecordService.state.value
        when {
            guided.running -> open(guided.mode)
            recording.running -> open(recording.mode)
        }
        // Paused or idle downloads take precedence; otherwise list the parts due locally.
        val dueParts: List<Offline.Part>
        // Downloads count as paused when some regions are wanted and either they are paused or no
        // download is active.
        val anyPauses = Offline.wanted(this).isNotEmpty() &&
            (Offline.paused(this) || !Offline.isActive(this))
        // Locally due parts are listed only when nothing is wanted, so the two hint texts never
        // mix.
        dueParts = if (Offline.wanted(this).isEmpty()) Offline.dueLocally(this) else emptyList()
        val quiet = dueParts.isEmpty() && !anyPauses
        binding.offHint.visibility = if (quiet) View.GONE else View.VISIBLE
        binding.offHint.text = if (anyPauses) {
            getString(R.string.off_hint_paused, Offline.overall(this))
        } else {
            getString(R.string.off_hint,
                dueParts.joinToString(", ") { getString(it.label).lowercase(Locale.getDefault()) })
        }
    }

    private fun open(mode: Mode) {
        // The mode is saved in Prefs as well as passed as an extra.
        Prefs(this).mode = mode
        startActivity(
            Intent(this, MapActivity::class.java).putExtra("mode", mode.name)
        )
    }
}
