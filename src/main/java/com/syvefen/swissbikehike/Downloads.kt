package com.syvefen.swissbikehike

import android.app.DownloadManager
import android.content.Context

/** Reading the system download manager's state. */
object Downloads {

    class State(
        /** 0..100 while in progress, -1 once finished or failed, -2 if the download is unknown. */
        val percent: Int,
        /** Held back until a suitable network is available. */
        val waitingWifi: Boolean,
        val failed: Boolean,
        /** Human-readable failure text, empty unless the download failed. */
        val reason: String,
        val successful: Boolean
    )

    fun state(ctx: Context, id: Long): State {
        val gone = State(-2, false, false, "", false)
        if (id < 0) return gone
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.query(DownloadManager.Query().setFilterById(id)).use {
            if (!it.moveToFirst()) return gone
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            val got = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val pct = if (total > 0) (got * 100 / total).toInt() else 0
            return when (status) {
                DownloadManager.STATUS_PENDING ->
                    State(0, waitingWifi = !OfflineMaps.unmetered(ctx), failed = false, "", false)
                DownloadManager.STATUS_PAUSED ->
                    State(pct, waitingWifi = reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI ||
                        reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK, failed = false, "", false)
                DownloadManager.STATUS_FAILED ->
                    State(-1, false, failed = true,
                        reason = reasonText(ctx, reason), successful = false)
                DownloadManager.STATUS_SUCCESSFUL ->
                    State(-1, false, false, "", successful = true)
                else -> State(pct, false, false, "", false)
            }
        }
    }

    /** Maps a download manager reason code to a user-facing message; codes
     *  without a message of their own are shown with their number. */
    fun reasonText(ctx: Context, reason: Int) = when {
        reason == DownloadManager.ERROR_INSUFFICIENT_SPACE -> ctx.getString(R.string.dl_no_space)
        reason == DownloadManager.ERROR_CANNOT_RESUME -> ctx.getString(R.string.dl_cannot_resume)
        reason == DownloadManager.ERROR_FILE_ERROR ||
            reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS -> ctx.getString(R.string.dl_file)
        reason == DownloadManager.ERROR_HTTP_DATA_ERROR ||
            reason == DownloadManager.ERROR_UNHANDLED_HTTP_CODE ||
            reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS -> ctx.getString(R.string.dl_network)
        reason in 400..599 -> ctx.getString(R.string.dl_server, reason)
        else -> ctx.getString(R.string.dl_unknown, reason)
    }
}
