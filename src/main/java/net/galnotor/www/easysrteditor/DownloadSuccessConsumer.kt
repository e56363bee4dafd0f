/*
 * Handles a finished download for one row: marks it downloaded, calls hideDownloadButton, then
 * passes the received string to FileHelper.extractZip.
 */
package net.galnotor.www.easysrteditor

import io.reactivex.functions.Consumer
import net.galnotor.www.easysrteditor.util.FileHelper

class DownloadSuccessConsumer(private val holder: SubtitleSearchActivity.DownloadedSubAdapter.SubHolder) : Consumer<String> {
    override fun accept(t: String) {
        holder.subInfo?.isDownloaded = true
        holder.hideDownloadButton()
        FileHelper.extractZip(holder.adapter.activity, t)
    }
}
