/*
 * Handles a failed download for one row by toasting the error message, clearing its downloaded
 * flag and calling hideDownloadButton(false).
 */
package net.galnotor.www.easysrteditor

import es.dmoral.toasty.Toasty
import io.reactivex.functions.Consumer

class DownloadErrorConsumer(private val holder: SubtitleSearchActivity.DownloadedSubAdapter.SubHolder) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Toasty.error(holder.adapter.activity, t.message.toString()).show()
        holder.subInfo?.isDownloaded = false
        holder.hideDownloadButton(false)
    }
}
