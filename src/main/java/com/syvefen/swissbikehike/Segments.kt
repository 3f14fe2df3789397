/*
 * Builds every path for the routing tiles under one directory, which is created again on each
 * call. Files can therefore be checked, sized or deleted in any order without setup.
 */
package com.syvefen.swissbikehike

import android.content.Context
import java.io.File

/* Routing segment tiles (brouter segments4, .rd5 files): where to download
   them and where they are stored on the device. */
object Segments {

    // tiles covering the routing area
    val names = listOf("E5_N45", "E10_N45")

    private const val BASE = "https://brouter.de/brouter/segments4/"

    /**
     * For example, "E5_N45" gives BASE followed by "E5_N45.rd5".
     */
    fun url(name: String) = BASE + "$name.rd5"

    fun dir(ctx: Context): File {   // app-specific storage, falling back to internal files
        val base = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(base, "brouter/segments4").apply { mkdirs() }
    }

    fun file(ctx: Context, name: String): File = File(dir(ctx), "$name.rd5")

    /** Target file of an unfinished download. */
    fun part(ctx: Context, name: String): File = File(dir(ctx), "$name.rd5.part")

    /**
     * Only the finished .rd5 files count, so a tile that has just a .part file leaves this false.
     */
    fun isReady(ctx: Context) = names.all { file(ctx, it).exists() }

    /**
     * File.length() is 0 for a missing file, so absent tiles add nothing to the total.
     */
    fun bytes(ctx: Context) = names.sumOf { file(ctx, it).length() }

    fun delete(ctx: Context) = names.forEach {
        file(ctx, it).delete()
        part(ctx, it).delete()
        File(part(ctx, it).path + ".tag").delete()  // sidecar file of the partial download
    }
}
