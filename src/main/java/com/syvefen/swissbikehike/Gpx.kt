/*
 * Writes track points as GPX 1.1 and reads GPX back, through the same tolerant reader as imports
 * (Tracks.read).
 */
package com.syvefen.swissbikehike

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.maplibre.android.geometry.LatLng

object Gpx {
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")

    fun write(name: String, pts: List<TrackPoint>): String {
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"app\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("<trk><name>").append(esc(name)).append("</name><trkseg>\n")
        for (p in pts) {
            sb.append(String.format(Locale.US, "<trkpt lat=\"%.7f\" lon=\"%.7f\">", p.lat, p.lon))
            if (!p.ele.isNaN()) sb.append(String.format(Locale.US, "<ele>%.1f</ele>", p.ele))
            if (p.time > 0) sb.append("<time>").append(iso.format(Date(p.time))).append("</time>")
            sb.append("</trkpt>\n")
        }
        sb.append("</trkseg></trk>\n</gpx>\n")
        return sb.toString()
    }

    /** The first track of the stream, or null when it holds none. */
    fun readTrack(input: InputStream): Track? =
        Tracks.read(input.readBytes()).firstOrNull()?.let { Track(it.name, it.points) }

    /** All track and route points of the stream. */
    fun read(input: InputStream): List<LatLng> =
        Tracks.read(input.readBytes()).flatMap { t -> t.points.map { LatLng(it.lat, it.lon) } }
}
