/*
 * Geometry helpers for the closure overlay: closure shapes of a geo.admin layer within the map
 * view, fetched through the identify service as GeoJSON, and a point-in-polygon test.
 */
package com.syvefen.swissbikehike

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.maplibre.geojson.Polygon

object Geo {
    /** Closure features of [layer] in [box] (view of [wDp]×[hDp]), each carrying the fill and
     *  outline colours and its label under [ClosureOverlay.LABEL]; empty on any failure. */
    suspend fun pbfFeatures(
        fill: String, outline: String, p: LatLng, layer: String,
        box: LatLngBounds, wDp: Int, hDp: Int,
    ): FeatureCollection = withContext(Dispatchers.IO) {
        val w = box.longitudeWest; val s = box.latitudeSouth
        val e = box.longitudeEast; val n = box.latitudeNorth
        val url = "https://api3.geo.admin.ch/rest/services/all/MapServer/identify" +
            "?geometryType=esriGeometryEnvelope&geometry=$w,$s,$e,$n&sr=4326" +
            "&imageDisplay=$wDp,$hDp,96&mapExtent=$w,$s,$e,$n&tolerance=0" +
            "&layers=all:$layer&returnGeometry=true&geometryFormat=geojson&lang=" + Closures.lang()
        val feats = ArrayList<Feature>()
        runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 8000
            val body = c.inputStream.bufferedReader().readText()
            c.disconnect()
            val results = JSONObject(body).optJSONArray("results")
            for (i in 0 until (results?.length() ?: 0)) {
                val r = results!!.getJSONObject(i)
                val g = r.optJSONObject("geometry") ?: continue
                val f = Feature.fromJson(JSONObject().put("type", "Feature").put("geometry", g).toString())
                val a = r.optJSONObject("properties") ?: r.optJSONObject("attributes") ?: JSONObject()
                val lg = Closures.lang()
                f.addStringProperty(ClosureOverlay.LABEL,
                    a.optString("title_$lg").ifBlank { a.optString("title_de").ifBlank { a.optString("title") } })
                f.addStringProperty("fill", fill)
                f.addStringProperty("outline", outline)
                feats += f
            }
        }
        FeatureCollection.fromFeatures(feats)
    }

    /** Whether [p] lies inside the outer ring of [poly] and outside its holes (ray casting). */
    fun inPolygon(p: LatLng, poly: Polygon): Boolean {
        val rings = poly.coordinates()
        if (rings.isEmpty()) return false
        if (!inRing(p, rings[0])) return false
        return rings.drop(1).none { inRing(p, it) }
    }

    private fun inRing(p: LatLng, ring: List<Point>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[j]
            if ((a.latitude() > p.latitude) != (b.latitude() > p.latitude) &&
                p.longitude < (b.longitude() - a.longitude()) * (p.latitude - a.latitude()) /
                    (b.latitude() - a.latitude()) + a.longitude()) inside = !inside
            j = i
        }
        return inside
    }
}
