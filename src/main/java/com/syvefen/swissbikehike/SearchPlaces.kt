/*
 * Queries the geo.admin SearchServer for locations matching the text. It maps each result's attrs
 * into a Hit with a plain-text label and WGS84 coordinates. Request, read and parse all sit in one
 * try, so a network, HTTP or JSON error ends up in the catch below.
 */
package com.syvefen.swissbikehike

import android.text.Html
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/* geo.admin location search. With [origins] set, a failure just yields no
   hits; without it, the failure is passed on to the caller. */
internal fun searchPlaces(limit: Int, origins: String?, q: String): List<SearchActivity.Hit> =
    // sr=4326: coordinates come back as WGS84 lat/lon
    try {
        // Only the query text is URL-encoded; origins is appended exactly as given.
        val url = "https://api3.geo.admin.ch/rest/services/api/SearchServer" +
            "?type=locations&sr=4326&limit=$limit" +
            (origins?.let { "&origins=$it" } ?: "") +
            "&searchText=" + URLEncoder.encode(q, "UTF-8")
        val conn = URL(url).openConnection() as HttpURLConnection
        // The timeouts are in milliseconds: 6 s to connect and 8 s for each read, so a stalled
        // server cannot hold the caller indefinitely.
        conn.connectTimeout = 6000; conn.readTimeout = 8000
        val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        // Every element needs attrs with label, lat and lon; a missing key throws, and the catch
        // below handles it.
        val results = JSONObject(text).getJSONArray("results")
        (0 until results.length()).map { i ->
            val a = results.getJSONObject(i).getJSONObject("attrs")
            SearchActivity.Hit(
                // drop the italic parts of the label, then the remaining markup
                label = Html.fromHtml(
                    Regex("<i>.*?</i>").replace(a.getString("label"), ""),
                    0
                ).toString().trim(),
                lat = a.getDouble("lat"),
                lon = a.getDouble("lon"),
            )
        }
    } catch (e: Exception) {
        if (origins == null) throw e
        emptyList()
    }
