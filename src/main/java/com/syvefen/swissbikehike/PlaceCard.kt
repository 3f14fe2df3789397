package com.syvefen.swissbikehike

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syvefen.swissbikehike.databinding.DialogPlaceBinding
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.geometry.LatLng

/** The place card dialog: details, opening hours and actions for a place. */
object PlaceCard {

    /**
     * @param info:      the place shown
     * @param from:      position the distance is measured from
     * @param primary:   optional positive button on the card: label and action
     * @param favourite: loads the place as a favourite; null hides the button
     * @param onFavourite: after a favourite was added or removed
     */
    fun show(
        act: AppCompatActivity,
        info: PlaceInfo,
        from: LatLng? = null,
        primary: Pair<Int, () -> Unit>? = null,
        favourite: (suspend () -> Fav?)? = null,
        onFavourite: () -> Unit = {}
    ) {
        val v = DialogPlaceBinding.inflate(act.layoutInflater)
        val dialog = AlertDialog.Builder(act)
            .setView(v.root)
            .setNegativeButton(R.string.close, null)
        primary?.let { (label, run) -> dialog.setPositiveButton(label) { _, _ -> run() } }
        val shown = dialog.create()

        fill(act, v, info, from)
        v.pCall.setOnClickListener { info.phone?.let { dial(act, it) } }
        v.pContact.setOnClickListener { addContact(act, info) }
        v.pCopy.setOnClickListener { copy(act, info) }
        v.pWeb.setOnClickListener {
            info.web?.let {
                try { act.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(if (it.startsWith("http")) it else "https://$it")))
                } catch (_: Throwable) {}
            }
        }
        v.pShare.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text(act, info))
                .putExtra(Intent.EXTRA_SUBJECT, info.name)
            try { act.startActivity(Intent.createChooser(send, null)) }
            catch (_: Throwable) {}
        }
        v.pDirectory.setOnClickListener { complete(act, v, info, from) }

        v.pFav.visibility = if (favourite == null) View.GONE else View.VISIBLE
        // the matching favourite is sought by position
        val ll = info.at
        markFavourite(v, act,
            ll != null && Favourites.find(act, ll.latitude, ll.longitude) != null)
        v.pFav.setOnClickListener {
            act.lifecycleScope.launch {
                v.pFav.isEnabled = false
                val fav = favourite?.invoke()
                v.pFav.isEnabled = true
                if (fav == null)
                    Toast.makeText(act, R.string.address_not_found, Toast.LENGTH_SHORT).show()
                else {
                    val had = Favourites.find(act, fav.lat, fav.lon)
                    if (had == null) Favourites.add(act, fav)
                    else Favourites.remove(act, had)
                    markFavourite(v, act, had == null)
                    Toast.makeText(act,
                        if (had == null) R.string.fav_added else R.string.fav_removed,
                        Toast.LENGTH_SHORT).show()
                    onFavourite()
                }
            }
        }
        shown.show()
    }

    private fun markFavourite(v: DialogPlaceBinding, act: AppCompatActivity, isFav: Boolean) {
        v.pFav.setText(if (isFav) R.string.fav_in else R.string.fav_add)
        v.pFav.setActivated(isFav)
    }

    /** Draw the place into the card. */
    fun fill(act: AppCompatActivity, v: DialogPlaceBinding, info: PlaceInfo, from: LatLng?) {
        v.pTitle.text = info.name
        // the category line is hidden when blank or the same as the name
        v.pCategory.text = info.category
        v.pCategory.visibility =
            if (info.category.isBlank() || info.category == info.name) View.GONE
            else View.VISIBLE

        val week = OpeningHours.parse(info.hours)
        if (week != null) {
            val st = OpeningHours.status(week)
            v.pStatus.text = statusText(act, st)
            v.pStatus.setTextColor(ContextCompat.getColor(act,
                if (st.open) R.color.transit_green else R.color.bike_red))
            v.pStatus.visibility = View.VISIBLE
            // a 24/7 week is told by the status line already
            v.pHours.text = if (week.always) "" else
                OpeningHours.table(week, act.getString(R.string.place_closed_day))
                    .joinToString("\n")
            v.pHours.visibility = if (week.always) View.GONE else View.VISIBLE
        } else {
            v.pStatus.visibility = View.GONE
            v.pHours.text = info.hours ?: ""
            v.pHours.visibility = if (info.hours.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        val lines = listOfNotNull(
            info.address.takeIf { it.isNotBlank() },
            info.phone,
            info.mail,
            info.web?.let { tidyWeb(it) }
        ) + info.more
        v.pLines.text = lines.joinToString("\n")
        v.pLines.visibility = if (lines.isEmpty()) View.GONE else View.VISIBLE

        // coordinates, plus the distance from `from` when it is given
        val ll = info.at
        v.pWhere.text = ll?.let {
            Favourites.coordsName(it.latitude, it.longitude) +
            (from?.let {
                "${Fmt.dist(Places.distance(it.latitude, it.longitude,
                    ll.latitude, ll.longitude))}"
            } ?: "")
        } ?: ""
        v.pWhere.visibility = if (info.at != null) View.VISIBLE else View.GONE

        v.pCall.isEnabled = !info.phone.isNullOrBlank()
        v.pWeb.isEnabled = !info.web.isNullOrBlank()
        // directory completion only for named places from the packs, when enabled
        v.pDirectory.visibility =
            if (!info.fromPack || info.name.isBlank() || !Directory.enabled(act))
                View.INVISIBLE else View.VISIBLE
    }

    /** The status of the opening hours in a sentence — "open until 22:00" /
     *  "closed, opens on Monday at 07:00". */
    fun statusText(ctx: Context, st: OpeningHours.Status): String {
        if (st.open && st.inDays < 0) return ctx.getString(R.string.place_open_always)
        if (!st.open && st.inDays < 0) return ctx.getString(R.string.place_closed)
        val time = OpeningHours.clock(st.minute)
        val day = when (st.inDays) {
            0 -> null
            1 -> ctx.getString(R.string.place_tomorrow)
            else -> OpeningHours.dayNames()[((Calendar.getInstance()
                .get(Calendar.DAY_OF_WEEK) + 5) % 7 + st.inDays) % 7]
        }
        return when {
            st.open && day == null -> ctx.getString(R.string.place_open_until, time)
            st.open -> ctx.getString(R.string.place_open_until_day, day, time)
            day == null -> ctx.getString(R.string.place_closed_opens, time)
            else -> ctx.getString(R.string.place_closed_opens_day, day, time)
        }
    }

    /** The status sentence of the raw hours field — null when they do not
     *  parse. */
    fun statusLine(ctx: Context, hours: String?): String? {
        val week = OpeningHours.parse(hours) ?: return null
        return statusText(ctx, OpeningHours.status(week))
    }

    private fun tidyWeb(w: String) = w.removePrefix("https://").removePrefix("http://")
        .removePrefix("").removeSuffix("/")

    /** Open the dialer for the number, spaces removed. */
    fun dial(ctx: Context, tel: String) {
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("${tel.split(*charArrayOf()).first().replace(" ", "")}")))
        } catch (_: Throwable) {
            Toast.makeText(ctx, R.string.place_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hand the place card over to the address book; the contact app
     * completes and saves the entry.
     */
    fun addContact(ctx: Context, info: PlaceInfo) {
        val i = Intent(ContactsContract.Intents.Insert.ACTION)
            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.NAME, info.name)
        if (!info.person)
            i.putExtra(ContactsContract.Intents.Insert.COMPANY, info.name)
        info.phone?.split(*charArrayOf())?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let {
            i.putExtra(ContactsContract.Intents.Insert.PHONE, it)
            i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                if (info.person) ContactsContract.CommonDataKinds.Phone.TYPE_MAIN
                else ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
        }
        info.mail?.split(*charArrayOf())?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }?.let {
            i.putExtra(ContactsContract.Intents.Insert.EMAIL, it)
        }
        if (info.address.isNotBlank())
            i.putExtra(ContactsContract.Intents.Insert.POSTAL, info.address)
        // the website has no Insert extra of its own — it goes in as a data row
        val extra = java.util.ArrayList<android.content.ContentValues>()
        info.web?.let {
            extra += android.content.ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Website.URL, it)
                put(ContactsContract.CommonDataKinds.Website.TYPE,
                    ContactsContract.CommonDataKinds.Website.TYPE_WORK)
            }
        }
        if (extra.isNotEmpty())
            i.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, extra)
        // category and opening hours go into the note
        listOfNotNull(info.category.takeIf { it.isNotBlank() }, hoursText(ctx, info))
            .joinToString("\n").takeIf { it.isNotBlank() }
            ?.let { i.putExtra(ContactsContract.Intents.Insert.NOTES, it) }
        try { ctx.startActivity(i) } catch (_: Throwable) {
            Toast.makeText(ctx, R.string.place_no_app, Toast.LENGTH_SHORT).show()
        }
    }

    /** The opening hours as text: the parsed table, or the raw field when it
     *  does not parse. */
    private fun hoursText(ctx: Context, info: PlaceInfo): String? {
        val week = OpeningHours.parse(info.hours) ?: return info.hours
        if (week.always) return ctx.getString(R.string.place_open_always)
        return OpeningHours.table(week, ctx.getString(R.string.place_closed_day))
            .joinToString("\n")
    }

    /** The place as plain text, for copying and sharing. */
    fun text(ctx: Context, info: PlaceInfo): String {
        val ll = info.at
        val geo = ll?.let {
            val lat = "".format(Locale.US, it.latitude)
            val lon = "".format(Locale.US, it.longitude)
            "$lat, $lon\nhttps://www.openstreetmap.org/?mlat=$lat&mlon=$lon#map=18/$lat/$lon"
        }
        return listOfNotNull(
            info.name,
            info.category.takeIf { it.isNotBlank() && it != info.name },
            info.address.takeIf { it.isNotBlank() },
            info.phone, info.mail, info.web,
            hoursText(ctx, info), geo
        ).joinToString("\n")
    }

    private fun copy(ctx: Context, info: PlaceInfo) {
        val cb = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText(info.name, text(ctx, info)))
        Toast.makeText(ctx, R.string.place_copied, Toast.LENGTH_SHORT).show()
    }

    /** Query the directory by name and city of the record and fill the
     *  missing phone and address fields. */
    private fun complete(act: AppCompatActivity, v: DialogPlaceBinding, info: PlaceInfo, from: LatLng?) {
        v.pDirectory.isEnabled = false
        act.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { Directory.search(act, info.name, info.city) }
            }
            v.pDirectory.isEnabled = true
            result.exceptionOrNull()?.let {
                Toast.makeText(act, (it.message ?: "no answer").take(120),
                    Toast.LENGTH_LONG).show()
            }
            result.onSuccess { hits ->
                // prefer a business whose name matches, else any hit with a phone number
                val want = Transit.fold(info.name)
                fun fits(h: Directory.Hit) =
                    !h.person && (Transit.fold(h.name).contains(want) ||
                        want.contains(Transit.fold(h.name)))
                val hit = hits.firstOrNull(::fits)
                    ?: hits.firstOrNull { it.phone.isNotBlank() }
                if (hit == null)
                    Toast.makeText(act, R.string.place_directory_none, Toast.LENGTH_LONG).show()
                else {
                    if (info.phone.isNullOrBlank())
                        info.phone = hit.phone.ifBlank { null }
                    // the address is taken over only when the street is missing
                    if (info.street.isBlank()) {
                        info.street = hit.street
                        info.zip = hit.zip
                        info.city = hit.city.ifBlank { info.city }
                    }
                    fill(act, v, info, from)
                    Toast.makeText(act, Directory.CREDIT,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
