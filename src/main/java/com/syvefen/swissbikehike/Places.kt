package com.syvefen.swissbikehike

import android.content.Context
import androidx.annotation.StringRes
import org.maplibre.android.geometry.LatLng
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min

/**
 * Offline point-of-interest index, read straight from a little-endian pack.
 *
 * The sections of the pack:
 *    strings  an offset table followed by the UTF-8 bytes; index 0 is the empty string.
 *    cats     category keys, as string indices.
 *    places   20-byte records: lat, lon, name, extras, category.
 *    cells    a sorted grid of cell keys, each with the first place index of its cell.
 */
class Places private constructor(private val buffer: ByteBuffer) {

    /**
     * A search hit: the spot and how far away it is.
     */
    class Found(val place: Place, val metres: Double)

    /**
     * A town: its name, centre and how many places it gathers.
     */
    class Town(val name: String, val at: LatLng, val places: Int)

    /**
     * The reading of a search: what is wanted and in which town.
     */
    class Where(val what: String, val town: Town)

    val built: String
    val nPlaces: Int
    private val secStrings: Int
    private val secCats: Int
    private val secPlaces: Int
    private val secCells: Int
    private val nStrings: Int
    private val cats: Array<Cat?>
    private val nCells: Int

    val streets: Streets?

    init {
        require(buffer.getInt(0) == MAGIC) { "not a places pack" }
        require(buffer.getInt(4) == 1) { "unknown pack version" }
        val date = buffer.getInt(8)
        built = "".format(Locale.US, date / 10000, date / 100 % 100, date % 100)
        nPlaces = buffer.getInt(12)
        secStrings = buffer.getInt(16)
        secCats = buffer.getInt(20)
        secPlaces = buffer.getInt(24)
        secCells = buffer.getInt(28)
        nStrings = buffer.getInt(secStrings)
        val nCats = buffer.getShort(secCats).toInt() and 0xFFFF
        cats = Array(nCats) { Cat.of(string(buffer.getInt(secCats + 2 + it * 4))) }
        nCells = buffer.getInt(secCells)
        streets = Streets.of(buffer)?.also { it.bind(this::string) }
    }

    fun string(i: Int): String {
        if (i <= 0 || i >= nStrings) return ""
        val table = secStrings + 4
        val start = buffer.getInt(table + i * 4)
        val end = buffer.getInt(table + (i + 1) * 4)
        val bytes = ByteArray(end - start)
        val base = secStrings + 4 + (nStrings + 1) * 4
        val dup = buffer.duplicate()
        dup.position(base + start)
        dup.get(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    // --- Stride Accessors (O(1))---
    fun lat(i: Int): Double {
        return (buffer.getInt(secPlaces + i * 20) / 1e6)
    }

    fun lon(i: Int): Double {
        return (buffer.getInt(secPlaces + i * 20 + 4) / 1e6)
    }
    fun name(i: Int): String {
        return string(buffer.getInt(secPlaces + i * 20 + 8))
    }
    private fun extraText(i: Int): String {
        return string(buffer.getInt(secPlaces + i * 20 + 12))
    }
    fun cat(i: Int): Cat? {
        val v = buffer.getShort(secPlaces + i * 20 + 16).toInt() and 0xFFFF
        return cats.getOrNull(v)
    }

    // extras are parsed from the packed text into an ordered map
    fun place(i: Int): Place? {
        val c = cat(i) ?: return null
        val extras = LinkedHashMap<String, String>()
        for (e in extraText(i).split(*charArrayOf())) {
            val q = e.indexOf('=')
            if (q > 0) extras[e.substring(0, q)] = e.substring(q + 1)
        }
        return Place(i, name(i), LatLng(lat(i), lon(i)), c, extras)
    }

    private fun cellLatOf(lat: Double): Int = floor((lat - LAT0) / CELL).toInt()

    private fun cellLonOf(lon: Double): Int = floor((lon - LON0) / CELL).toInt()

    /** Binary search of the cell table; the places of a cell run up to the next cell's first place. */
    private fun cell(key: Int): IntRange? {
        var lo = 0
        var hi = nCells - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val found = buffer.getInt(secCells + 4 + mid * 8)
            if (found < key) {
                lo = mid + 1
                continue
            }
            if (found > key) {
                hi = mid - 1
                continue
            }
            return buffer.getInt(secCells + 4 + mid * 8 + 4) until
                buffer.getInt(secCells + 4 + (mid + 1) * 8 + 4)
        }
        return null
    }

    /**
     * Places inside a radius from here.
     */
    fun nearby(
        lat: Double,
        lon: Double,
        radiusM: Double,
        cats: Set<Cat>?,
        limit: Int = 40,
        maxM: Double = 60_000.0,
    ): List<Found> {
        var r = radiusM
        while (true) {
            val found = within(lat, lon, r, cats)
            if (found.size >= limit || r >= maxM) return found.take(limit)
            r *= 2 // area sparse... widen and search again.
        }
    }

    private fun within(lat: Double, lon: Double, r: Double, cats: Set<Cat>?): List<Found> {
        val dLat = r / 110_540.0
        val dLon = r / (111_320.0 * cos(Math.toRadians(lat)))
        val out = ArrayList<Found>()
        for (cy in cellLatOf(lat - dLat)..cellLatOf(lat + dLat))
            for (cx in cellLonOf(lon - dLon)..cellLonOf(lon + dLon)) {
                val range = cell(cellKey(cy, cx)) ?: continue
                for (i in range) {
                    val c = cat(i) ?: continue
                    if (cats != null && c !in cats) continue
                    val d = distance(lat, lon, lat(i), lon(i))
                    if (d <= r) place(i)?.let { out.add(Found(it, d)) }
                }
            }
        if (out.size > 1) out.sortBy { it.metres }
        return out
    }

    /**
     * Places near here whose shop kind is wanted or whose cuisine or shop matches a word.
     */
    fun nearbyTagged(
        lat: Double,
        lon: Double,
        word: String,
        kinds: Set<String> = emptySet(),
        radiusM: Double = 5_000.0,
        limit: Int = 15,
    ): List<Found> {
        val w = Transit.fold(word)
        if (w.length < 3) return emptyList()
        return within(lat, lon, radiusM, null).filter { f ->
            val e = f.place.extras
            val shop = e["shop"]
            (shop != null && shop in kinds) ||
                listOfNotNull(e["cuisine"], e["shop"]).any {
                    Transit.fold(it.replace('_', ' ')).contains(w)
                }
        }.take(limit)
    }

    fun inBox(
        south: Double, west: Double, north: Double, east: Double,
        cats: Set<Cat>?, limit: Int = 600,
    ): List<Place> {
        val out = ArrayList<Place>()
        for (cy in cellLatOf(south)..cellLatOf(north))
            for (cx in cellLonOf(west)..cellLonOf(east)) {
                val range = cell(cellKey(cy, cx)) ?: continue
                for (i in range) {
                    val c = cat(i) ?: continue
                    if (cats != null && c !in cats) continue
                    if (lat(i) < south || lat(i) > north || lon(i) < west || lon(i) > east) continue
                    place(i)?.let { out.add(it) }
                    if (out.size >= limit) return out
                }
            }
        return out
    }

    /** Places whose folded name holds every word; those starting with the first word come first, then the nearest. */
    fun search(q: String, lat: Double, lon: Double, limit : Int = 30, withinM : Double = Double.MAX_VALUE): List<Found> {
        val words = words(q)
        if (words.isEmpty()) return emptyList()
        val hits = ArrayList<Found>()
        for (i in 0 until nPlaces) {
            val name = folded[i] ?: Transit.fold(name(i)).also { folded[i] = it }
            if (name.isEmpty()) continue
            if (words.any { it !in name }) continue
            if (withinM < Double.MAX_VALUE && distance(lat, lon, lat(i), lon(i)) > withinM) continue
            place(i)?.let { hits.add(Found(it, distance(lat, lon, it.at.latitude, it.at.longitude))) }
        }
        return hits.sortedWith(compareBy({ !folded[it.place.index]!!.startsWith(words[0]) }, { it.metres })).take(limit)
    }

    // folded place names, filled lazily
    private val folded: Array<String?> = arrayOfNulls(nPlaces)

    // town centres, gathered from the city= of each place's extras
    private val towns: Map<String, Town> by lazy {
        class Sum(val name: String) {
            var n = 0
            val cells = HashMap<Int, DoubleArray>()
        }
        val bucket = HashMap<String, Sum>()
        val perIndex = HashMap<Int, String>()
        for (i in 0 until nPlaces) {
            val ref = buffer.getInt(secPlaces + i * 20 + 12)
            if (ref <= 0) continue
            val raw = perIndex.getOrPut(ref) { cityOf(string(ref)) }
            if (raw.length < 2) continue

            val sum = bucket.getOrPut(townKey(raw)) { Sum(raw) }
            val key = kotlin.math.floor(lat(i) * 10).toInt() * 1000 + kotlin.math.floor(lon(i) * 10).toInt()
            val c = sum.cells.getOrPut(key) { DoubleArray(3) }
            c[0] += lat(i)
            c[1] += lon(i)
            c[2]++
            sum.n++
        }
        val out = HashMap<String, Town>()
        for ((key, sum) in bucket) {
            if (key.length < 2 || sum.n < 2) continue
            val best = sum.cells.maxByOrNull { it.value[2] }!!.key
            var lat = 0.0;
            var lon = 0.0;
            var w = 0.0
            for (dy in -1..1) for (dx in -1..1) {
                val c = sum.cells[best + dy * 1000 + dx] ?: continue
                lat += c[0];
                lon += c[1];
                w += c[2]
            }
            out[key] = Town(sum.name, LatLng(lat / w, lon / w), w.toInt())
        }
        out
    }

    /**
     * Fills the folded-name cache and the town index ahead of use.
     */
    fun warm() {
        for (i in 0 until nPlaces) if (folded[i] == null) folded[i] = Transit.fold(name(i))
        towns.size
    }

    private fun cityOf(extras: String): String {
        var start = 0
        if (!extras.startsWith("city=")) {
            val at = extras.indexOf("\ncity=")
            if (at < 0) return ""
            start = at + 1
        }
        val nl = extras.indexOf('\n', start)
        val end = if (nl < 0) extras.length else nl
        return extras.substring(start + 5, end).trim()
    }

    fun where(q: String): Where? {
        val words = townKey(q).split(*charArrayOf()).filter { it.isNotBlank() }
        if (words.size < 2) return null
        for (n in min(words.size - 1, 5) downTo 1)
            for (suffix in booleanArrayOf(true, false)) {
                val town = towns[
                    (if (suffix) words.takeLast(n) else words.take(n)).joinToString(" ")
                ] ?: continue
                // a town named at the front of the query must gather enough places
                if (!suffix && town.places < START_TOWN_PLACES) continue
                var rest = if (suffix) words.dropLast(n) else words.drop(n)
                // drop one LINKS word next to the town name
                if (rest.size > 1) {
                    if (suffix && rest.last() in LINKS) rest = rest.dropLast(1)
                    else if (!suffix && rest.first() in LINKS) rest = rest.drop(1)
                }
                val what = rest.joinToString(" ")
                if (what.length >= 2) return Where(what, town)
            }
        return null
    }

    private fun cellKey(cellLat: Int, cellLon: Int): Int = cellLat * 1024 + cellLon

    enum class Cat(
        val key: String,
        @StringRes val label: Int,
        /** Index into [GROUP_COLOURS]. */
        val group: Int,
        val glyph: String,
    ) {
        WATER("water", R.string.cat_water, WATER_G, ""),
        FOUNTAIN("fountain", R.string.cat_fountain, WATER_G, ""),
        TOILETS("toilets", R.string.cat_toilets, REST_G, ""),
        SHELTER("shelter", R.string.cat_shelter, REST_G, ""),
        HUT("", R.string.cat_hut, REST_G, ""),
        PICNIC("picnic", R.string.cat_picnic, REST_G, ""),
        FIREPLACE("fireplace", R.string.cat_fireplace, REST_G, ""),
        VIEWPOINT("viewpoint", R.string.cat_viewpoint, REST_G, ""),
        BATHING("bathing", R.string.cat_bathing, WATER_G, ""),
        BIKE_SHOP("bike_shop", R.string.cat_bike_shop, BIKE_G, ""),
        BIKE_REPAIR("bike_repair", R.string.cat_bike_repair, BIKE_G, ""),
        BIKE_RENTAL("bike_rental", R.string.cat_bike_rental, BIKE_G, ""),
        BIKE_PARKING("bike_parking", R.string.cat_bike_parking, BIKE_G, ""),
        CHARGING("charging", R.string.cat_charging, BIKE_G, ""),
        OUTDOOR("outdoor", R.string.cat_outdoor, BIKE_G, ""),
        BAKERY("bakery", R.string.cat_bakery, FOOD_G, ""),
        GROCERY("grocery", R.string.cat_grocery, FOOD_G, ""),
        RESTAURANT("restaurant", R.string.cat_restaurant, FOOD_G, ""),
        CAFE("cafe", R.string.cat_cafe, FOOD_G, ""),
        BAR("bar", R.string.cat_bar, FOOD_G, ""),
        FAST_FOOD("fast_food", R.string.cat_fast_food, FOOD_G, ""),
        CAMPING("camping", R.string.cat_camping, SLEEP_G, ""),
        LODGING("lodging", R.string.cat_lodging, SLEEP_G, ""),
        PHARMACY("pharmacy", R.string.cat_pharmacy, SERVICE_G, ""),
        HOSPITAL("hospital", R.string.cat_hospital, SERVICE_G, ""),
        INFO("info", R.string.cat_info, SERVICE_G, ""),
        SIGHT("sight", R.string.cat_sight, SERVICE_G, ""),
        ATM("", R.string.cat_atm, SERVICE_G, "\$"),
        BANK("bank", R.string.cat_bank, SERVICE_G, "\$"),
        POST("post", R.string.cat_post, SERVICE_G, ""),
        HAIRDRESSER("hairdresser", R.string.cat_hairdresser, SHOP_G, ""),
        SHOP("shop", R.string.cat_shop, SHOP_G, ""),
        DOCTOR("doctor", R.string.cat_doctor, SERVICE_G, ""),
        FIRM("firm", R.string.cat_firm, SERVICE_G, "");

        companion object {
            fun of(key: String): Cat? {
                return Cat.entries.firstOrNull { it.key == key }
            }
        }
    }

    companion object {
        private const val MAGIC = 1346912851
        const val TOWN_M = 10_000.0
        /** The fewest places a town named at the front of a query must gather. */
        private const val START_TOWN_PLACES = 60
        /**
         * Category groups.
         */
        const val WATER_G = 0
        const val REST_G = 1
        const val BIKE_G = 2
        const val FOOD_G = 3
        const val SLEEP_G = 4
        const val SERVICE_G = 5
        const val SHOP_G = 6
        val GROUP_COLOURS = arrayOf(
            "", "", "", "", "", "", "",
        )

        /** Categories drawn on the map. */
        val ON_MAP: Set<Cat> = Cat.entries.toSet() - setOf(Cat.DOCTOR, Cat.FIRM)

        private const val LAT0 = 45.0
        private const val LON0 = 5.0
        private const val CELL = 0.02
        @Throws(IOException::class)
        fun open(f: File): Places {
            val channel = RandomAccessFile(f, "").channel
            val mapped = channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size())
                .order(ByteOrder.LITTLE_ENDIAN)
            channel.close()
            return Places(mapped)
        }
        fun of(bytes: ByteArray): Places =
            Places(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))


        fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double =
            hypot((lat2 - lat1) * 110_540.0, (lon2 - lon1) * 111_320.0 * cos(Math.toRadians(lat1)))

        fun townKey(name: String): String {
            val s = Transit.fold(name.trim().replace(Regex(""), ""))
                .replace(Regex(""), " ")
            return s.replace(Regex(""), " ").trim()
        }
        private val LINKS = setOf("", "", "", "", "", "", "", "", "")

        /** Translated label for a shop kind, else the kind itself made readable. */
        fun shopKind(ctx: Context, kind: String): String =
            SHOP_KINDS[kind]?.let(ctx::getString)
                ?:      kind.replace('_', ' ').replaceFirstChar { it.titlecase() }

        /**
         *  The shop kind if the place has one, else its category label.
         */
        fun categoryText(ctx: Context, p: Place): String =
            p.extras["shop"]?.let { shopKind(ctx, it) }
                ?: ctx.getString(p.cat.label)

        fun words(q: String): List<String> =
            Regex("").split(Transit.fold(q)).filter { it.isNotBlank() }

        fun describe(ctx: Context, p: Place): List<String> {
            val f = p.extras
            val lines = ArrayList<String>()
            f[""]?.toDoubleOrNull()?.let { lines.add("".format(Locale.US, it)) }
            f[""]?.let(lines::add)
            f["cuisine"]?.let { lines.add(it.replace('_', ' ')
            // cuisines separated with ;
                .replace(';', ',')
                ) }
            f["type"]?.let { lines.add(it.replace('_', ' ')) }
            f["cap"]?.let { lines.add(ctx.getString(R.string.place_capacity, it)) }
            if (f[""] == "yes") lines.add(ctx.getString(R.string.place_fee))
            f[""]?.let(lines::add)
            val addr = listOfNotNull(f["addr"], listOfNotNull(f[""], f["city"]).joinToString(" "))
                .filter { it.isNotBlank() }.joinToString(", ")
            if (addr.isNotBlank()) lines.add(addr)
            f[""]?.let(lines::add)
            f["web"]?.let { lines.add(it.removePrefix("https://").removePrefix("http://").removeSuffix("/")) }
            return lines
        }

        val SHOP_KINDS: Map<String, Int> = mapOf(
            "clothes" to R.string.shop_clothes,
            "car_repair" to R.string.shop_car_repair,
            "" to R.string.shop_car,
            "florist" to R.string.shop_florist,
            "jewelry" to R.string.shop_jewelry,
            "kiosk" to R.string.shop_kiosk,
            "optician" to R.string.shop_optician,
            "shoes" to R.string.shop_shoes,
            "furniture" to R.string.shop_furniture,
            "electronics" to R.string.shop_electronics,
            "gift" to R.string.shop_gift,
            "interior_decoration" to R.string.shop_interior_decoration,
            "travel_agency" to R.string.shop_travel_agency,
            "second_hand" to R.string.shop_second_hand,
            "books" to R.string.shop_books,
            "massage" to R.string.shop_massage,
            "wine" to R.string.shop_wine,
            "chemist" to R.string.shop_chemist,
            "newsagent" to R.string.shop_newsagent,
            "mall" to R.string.shop_mall,
            "mobile_phone" to R.string.shop_mobile_phone,
            "doityourself" to R.string.shop_doityourself,
            "" to R.string.shop_pet,
            "alcohol" to R.string.shop_alcohol,
            "cosmetics" to R.string.shop_cosmetics,
            "stationery" to R.string.shop_stationery,
            "toys" to R.string.shop_toys,
            "hardware" to R.string.shop_hardware,
        )
    }
}
