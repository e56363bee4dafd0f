/*
 * Click listener that finishes the activity owning the holder's adapter, closing that screen.
 */
package net.galnotor.www.easysrteditor

import android.view.View

class CloseActivityClickListener(private val holder: SubtitleSearchActivity.DownloadedSubAdapter.SubHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.activity.finish()
    }
}
