/*
 * Manages one gzipped data pack published as a release asset: subclasses set its asset name,
 * folder and validation, and this base handles freshness checks and installs. Callers fetch the
 * manifest with remoteText or remote and compare it to local with newer. install expects the
 * downloaded archive already in the part file, and takes the manifest text as the sidecar that
 * local later reads. The unpacking flag is the only mutable state; it makes isReady false while
 * install runs, and delete or a successful install calls replaced.
 */
package com.syvefen.swissbikehike

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * A downloadable, gzipped data pack published as a GitHub Release asset. Shared base - version/build
 * compare, manifest fetch, gunzip install, and the sidecar metadata. Each subclass supplies its own
 * integrity [check] and [info] parsing.
 */
abstract class DataPack(
    private val release: String,
    val name: String,
    private val key: String,
    /** The [Offline.Part] this pack belongs to. */
    val part: Offline.Part,
) {
    /** True while the downloaded archive is being gunzipped and installed; [isReady] is false meanwhile. */
    @Volatile var unpacking = false
        private set

    /** Pack metadata: [version] and [built] are compared by [newer], [bytes] is the size. */
    class Info(val version: String, val built: String, val bytes: Long)

    /**
     * Every asset URL starts with this prefix, so gzUrl and the direct manifest fetch both point
     * at the same release tag.
     */
    private val base = "https://github.com/example-dev/swiss-bike-hike-map/releases/download/$release/"

    /** The gzipped asset's download URL. */
    val gzUrl get() = base + "$name.gz"

    /**
     * Prefers app-specific external storage and falls back to internal storage when it is
     * unavailable; mkdirs runs on every call, so every derived path has an existing parent folder.
     */
    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, key).apply { mkdirs() }
    /** The installed, ready-to-read file ([name]). */
    fun file(ctx: Context): File = File(dir(ctx), name)
    protected fun meta(ctx: Context): File = File(dir(ctx), "$name.json")
    /**
     * The download target that install gunzips from; install deletes it afterwards, whether or not
     * the install succeeded.
     */
    fun part(ctx: Context): File = File(dir(ctx), "$name.gz.part")

    /** The installed file exists and no install is running. */
    fun isReady(ctx: Context) = file(ctx).exists() && !unpacking
    /** The installed file exists. */
    open fun has(ctx: Context) = file(ctx).exists()
    /** The installed pack's [Info] from its sidecar metadata, or null if the file or the sidecar is
     *  missing or the sidecar can't be parsed. */
    open fun local(ctx: Context): Info? {
        // A leftover sidecar without the pack file still counts as no installed pack.
        if (!file(ctx).exists()) return null
        val m = meta(ctx); if (!m.exists()) return null
        return runCatching { info(JSONObject(m.readText()), false) }.getOrNull()
    }

    /** The release's asset manifest json (`<name>.json`), or null. Tries the direct asset, then the
     *  Releases API, for up to [tries] rounds with a pause between them. A response missing `"built"`
     *  counts as not available. */
    suspend fun remoteText(tries: Int = 1): String? = withContext(Dispatchers.IO) {
        repeat(tries) { i ->
            listOf<() -> String?>({ get(base + "$name.json") }, { viaApi() }).forEach { route ->
                val t = runCatching { route() }.getOrNull()
                // Within each round the direct asset is tried before the API; an exception or a
                // body without the built key just moves on to the next route.
                if (t != null && t.contains("\"built\"")) return@withContext t
            }
            // With tries = 3 the rounds pause 3 s after the first and 10 s after the second, and
            // never after the last, so waiting adds at most 13 s.
            if (i + 1 < tries) delay(if (i == 0) 3000L else 10_000L)
        }
        null
    }

    /** A plain GET with an optional Accept header; null unless the response is HTTP 200. */
    private fun get(url: String, accept: String? = null): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 20_000; instanceFollowRedirects = true
            setRequestProperty("User-Agent", "SwissBikersPedestriansMap")
            if (accept != null) setRequestProperty("Accept", accept)
        }
        try {
            // Any status other than 200 yields null, but connection errors still throw and are
            // caught by the runCatching in remoteText.
            if (conn.responseCode != 200) return null
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }

    /** The manifest fetched by name through the Releases API: looks the release up by tag and downloads
     *  the matching asset; null if the tag call fails or no asset matches. */
    private fun viaApi(): String? {
        val meta = get(
            "https://api.github.com/repos/example-dev/swiss-bike-hike-map/releases/tags/$release",
            accept = "application/vnd.github+json",
        ) ?: return null
        // A missing assets array throws JSONException, which remoteText treats as a failed route.
        val assets = JSONObject(meta).getJSONArray("assets")
        for (i in 0 until assets.length()) {
            val a = assets.getJSONObject(i)
            if (a.optString("name") == "$name.json")
                // With the octet-stream Accept header the asset URL returns the file's contents
                // rather than its JSON description.
                return get(a.getString("url"), accept = "application/octet-stream")
        }
        return null
    }

    /** The published manifest parsed into an [Info], or null. */
    suspend fun remote(): Info? = remoteText()?.let { runCatching { info(JSONObject(it), true) }.getOrNull() }

    /** Parse a manifest [text] into an [Info] (null if malformed). */
    fun parse(text: String, remote: Boolean): Info? = runCatching { info(JSONObject(text), remote) }.getOrNull()

    /** True when [remote] is newer than [local]: a later [Info.built], or a higher [Info.version] when the
     *  local build date is blank. A missing local always counts as older. */
    open fun newer(local: Info?, remote: Info): Boolean =
        local == null || remote.built > local.built ||
            (local.built.isBlank() && remote.version > local.version)

    /**
     * Gunzip the downloaded `.gz.part` and, if [check] accepts the result, move it into place and write
     * the [description] sidecar when given. Returns false if the gunzip or the check fails.
     */
    fun install(ctx: Context, description: String?): Boolean {
        val part = part(ctx); val tmp = File(dir(ctx), "$name.tmp")
        // Set before gunzipping, so isReady reports false for the whole install even though the
        // old file stays in place until the rename.
        unpacking = true
        try {
            val ok = runCatching {
                // The output goes to a tmp file first, so a failed gunzip or check leaves the
                // currently installed file untouched.
                GZIPInputStream(part.inputStream().buffered()).use { input ->
                    tmp.outputStream().buffered().use { output -> input.copyTo(output) }
                }
                // Exceptions thrown by check are turned into false by runCatching, the same as an
                // outright rejection.
                check(tmp)
            }.getOrDefault(false)
            if (ok) {
                // The old file is deleted before the rename, and replaced runs only after the new
                // file is in place.
                file(ctx).apply { delete(); tmp.renameTo(this) }; replaced()
                if (description != null) meta(ctx).writeText(description)
            }
            return ok
        } finally {
            // The .tmp and .part files are removed on every path, failures included.
            tmp.delete(); part.delete(); unpacking = false
        }
    }

    /**
     * Removes the pack, its sidecar and any leftover download, then calls replaced so subclasses
     * react as they do after an install.
     */
    fun delete(ctx: Context) { file(ctx).delete(); meta(ctx).delete(); part(ctx).delete(); replaced() }

    // --- subclass hooks --------------------------------------------------------------------------------

    /** Verify the gunzipped [f] is a usable pack before it's activated. */
    @Throws(IOException::class, JSONException::class)
    protected abstract fun check(f: File): Boolean
    /** Build [Info] from this pack's asset [j]. [remote]=false is the installed sidecar, true a
     *  published manifest. */
    protected abstract fun info(j: JSONObject, remote: Boolean): Info
    /** Called after the installed file is replaced or deleted. No-op by default. */
    protected open fun replaced() {}
}
