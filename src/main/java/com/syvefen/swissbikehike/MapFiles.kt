/*
 * Parses a style's vector sources into per-layer download entries and maps each layer to files in
 * one map directory. A finished layer is stored as <layer>.mbtiles and a partial one as
 * <layer>.mbtiles.part. Once a finished file is non-empty, local points a source URL at it.
 */
package com.syvefen.swissbikehike

import android.content.Context
import java.io.File
import org.json.JSONObject

// Map tiles cached on the device for offline use. Each vector layer of the style is its own
// .mbtiles, fetched from next to the layer's tiles.json.
object MapFiles {

    /**
     * Group 1 captures the layer path segment, and the next segment can be anything, so any
     * version segment matches.
     */
    private val SOURCE = Regex("https://vectortiles\\.geo\\.admin\\.ch/tiles/([^/]+)/[^/]+/tiles\\.json")

    class Tiles(val layer: String, val source: String, val remote: String)

    // The tile sources a style draws from, parsed from the style itself.
    fun of(style: String): List<Tiles> = runCatching {
        val sources = JSONObject(style).getJSONObject("sources")
        sources.keys().asSequence().mapNotNull { id ->
            val url = sources.getJSONObject(id).optString("url")
            // Example: a source URL ending /tiles/foo/v1/tiles.json gives layer foo and remote
            // /tiles/foo/v1/foo.mbtiles.
            SOURCE.matchEntire(url)?.let { Tiles(it.groupValues[1], url, url.removeSuffix("tiles.json") + it.groupValues[1] + ".mbtiles") }
        }.distinctBy { it.layer }.sortedBy { it.layer }.toList()
    }.getOrDefault(emptyList())

    /**
     * Uses external app storage when it exists and otherwise internal storage; the directory is
     * created on every call.
     */
    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "map").also { it.mkdirs() }
    fun file(ctx: Context, layer: String): File = File(dir(ctx), "$layer.mbtiles")
    fun part(ctx: Context, layer: String): File = File(dir(ctx), "$layer.mbtiles.part")

    /**
     * Partial downloads count toward the total; only .tag files are skipped.
     */
    fun bytes(ctx: Context): Long = dir(ctx).listFiles()
        ?.filter { !it.name.endsWith(".tag") }?.sumOf { it.length() } ?: 0L

    fun delete(ctx: Context) {
        dir(ctx).listFiles()?.forEach { it.delete() }
    }

    /**
     * Only finished .mbtiles files survive; .part and .tag files are deleted.
     */
    fun deleteParts(ctx: Context) {
        dir(ctx).listFiles()
            ?.filter { !it.name.endsWith(".mbtiles") }
            ?.forEach { it.delete() }
    }

    // Resolves a tile-source URL to its local .mbtiles when captured, else null.
    fun local(ctx: Context): (String) -> String? {
        val dir = dir(ctx)
        return { url ->
            SOURCE.matchEntire(url)?.let {
                val f = File(dir, "${it.groupValues[1]}.mbtiles")
                // An empty file counts as not captured, so the result is null.
                if (f.exists() && f.length() > 0) "mbtiles://${f.absolutePath}" else null
            }
        }
    }
}
