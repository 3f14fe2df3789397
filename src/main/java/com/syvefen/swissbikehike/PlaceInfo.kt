/*
 * Holds the details shown for one place, built either from a record in the carried places pack or
 * from a directory hit. The pack path reads the record's extras by short keys and turns some of
 * them into display lines. The directory path turns a blank phone into null and marks people. The
 * address joins the parts and drops blanks, so an empty street with zip 8001 and city Bern gives
 * "8001 Bern".
 */
package com.syvefen.swissbikehike

import android.content.Context
import org.maplibre.android.geometry.LatLng
import java.util.Locale

/** The details of one place. */
class PlaceInfo(
    /** Its name. */
    val name: String,
    /** Where it is. */
    val at: LatLng?,
    /** What kind of place it is. */
    val category: String = "",
    /** Its opening hours, when it has them. */
    val hours: String? = null,
    var phone: String? = null,
    val web: String? = null,
    val mail: String? = null,
    var street: String = "",
    var zip: String = "",
    var city: String = "",
    /** Anything else worth saying (a cuisine, a capacity…). */
    val more: List<String> = emptyList(),
    /** A person rather than a place. */
    val person: Boolean = false,
    /** Described from the places pack rather than from a directory entry. */
    val fromPack: Boolean = false,
) {
    /** Street, then zip and city, joined on one line; blank parts dropped. */
    val address: String get() = listOf(street, listOf(zip, city).filter { it.isNotBlank() }.joinToString(" "))
        .filter { it.isNotBlank() }.joinToString(", ")

    /**
     * Both builders go through the constructor, so the one that passes fromPack = true is the only
     * source of pack-marked entries.
     */
    companion object {
        /** A place found in the pack we carry. */
        fun of(ctx: Context, p: Place): PlaceInfo {
            // Keys that are absent give null, and the matching line or field is simply left out.
            val x = p.extras
            // The lines appear in the order they are added here, whatever order the extras hold.
            val more = buildList {
                // OSM separates several values with ';'; show them as "a, b".
                x["cuisine"]?.let { add(it.replace('_', ' ').replace(";", ", ")) }
                // Unlike cuisine, several types separated by ';' stay as they are.
                x["type"]?.let { add(it.replace('_', ' ')) }
                // A height that does not parse as a number is dropped; otherwise it is rounded
                // with no decimals, so "1234.6" shows as "1235 m".
                x["ele"]?.toDoubleOrNull()?.let { add("%.0f m".format(Locale.US, it)) }
                x["cap"]?.let { add(ctx.getString(R.string.place_capacity, it)) }
                // A fee line is added only for the exact value "yes"; "no", "donation" or a
                // missing key add nothing.
                if (x["fee"] == "yes") add(ctx.getString(R.string.place_fee))
                x["op"]?.let { add(it) }
            }
            // Missing address parts become empty strings, so the address property drops them
            // rather than showing "null".
            return PlaceInfo(
                p.label(ctx), p.at, Places.categoryText(ctx, p),
                hours = x["oh"], phone = x["tel"], web = x["web"], mail = x["mail"],
                street = x["addr"].orEmpty(), zip = x["pc"].orEmpty(), city = x["city"].orEmpty(),
                more = more, fromPack = true,
            )
        }

        /** An entry of the directory — a firm, a person. */
        fun of(h: Directory.Hit, at: LatLng? = null) = PlaceInfo(
            h.name, at, phone = h.phone.ifBlank { null },
            street = h.street, zip = h.zip, city = h.city, person = h.person,
        )
    }
}
