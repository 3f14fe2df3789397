package com.syvefen.swissbikehike

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

/** Saving exports into the shared Documents folder, and offering them to share. */
object Documents {

    /** Relative path that saved files are stored under. */
    const val FOLDER = "Documents/Swiss Bikers and Pedestrians Map"

    /**
     * Writes [bytes] to the shared Documents folder under [name] and returns
     * the stored uri, or null if the file could not be created.
     */
    fun save(ctx: Context, name: String, mime: String, bytes: ByteArray): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, FOLDER)
        }
        val uri = ctx.contentResolver
            .insert(MediaStore.Files.getContentUri("external"), values) ?: return null
        val written = runCatching { ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } }
        // A failed write deletes the new entry again, so that no empty file is left behind.
        if (written.getOrNull() == null) ctx.contentResolver.delete(uri, null, null)
        written.getOrThrow() ?: return null
        return uri
    }

    /** Opens the system share sheet for the saved file. */
    fun share(ctx: Context, uri: Uri, mime: String) {
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { ctx.startActivity(Intent.createChooser(send, null)) }
    }
}
