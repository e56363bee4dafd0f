/*
 * Plays back a subtitle file as a scrolling preview: the file named by EXTRA_FILE_NAME is read and
 * parsed into subList, then a timer advances one subtitle every 2.1 seconds. Each tick calls bind,
 * which fills nine TextViews around a moving index, with the current subtitle in the middle one.
 * The shared canceled flag pauses the ticks; it is set when the end is reached and toggled when
 * the middle line is tapped.
 */
package net.galnotor.www.easysrteditor

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.util.FileHelper
import net.galnotor.www.easysrteditor.util.SubtitleTextReader

class SubPreviewActivity : AppCompatActivity() {

    private val subList = ArrayList<Subtitle>()

    private var tvList: List<TextView>? = null
    /**
     * Position in subList of the subtitle shown in the middle TextView; bind increments it once
     * per tick.
     */
    private var index = 0
    private var canceled = false
    private var disposable: Disposable? = null

    private var highlightedColor: Int? = null
    private var highlightedIndex = -1
    private var normalColor: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_preview)

        findTVList()
        val extraFileName = intent?.getStringExtra(EXTRA_FILE_NAME) ?: ""
        val file = FileHelper.getFile(applicationContext, extraFileName)
        if (file == null || !file.exists()) finish()

        val lines = FileHelper.readFile(applicationContext, extraFileName)
        subList.addAll(SubtitleTextReader(lines).read())

        highlightedColor = ContextCompat.getColor(applicationContext, android.R.color.white)
        normalColor = ContextCompat.getColor(applicationContext, R.color.colorPSLightBack)
        // The timer keeps ticking while canceled is true, so resuming continues from the same
        // index. It stops when the screen is destroyed.
        disposable = Observable.interval(2100, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (!canceled) bind(subList) }
    }

    private fun findTVList() {
        findViewById<TextView>(R.id.preview_top_dot_TV).text = ""
        tvList = listOf<TextView>(
            findViewById(R.id.preview_TV1),
            findViewById(R.id.preview_TV2),
            findViewById(R.id.preview_TV3),
            findViewById(R.id.preview_TV4),
            findViewById(R.id.preview_TV5),
            findViewById(R.id.preview_TV6),
            findViewById(R.id.preview_TV7),
            findViewById(R.id.preview_TV8),
            findViewById(R.id.preview_TV9)
        )
        for (tv in tvList!!) {
            tv.text = ""
        }
        // Tapping the middle line pauses or resumes the preview
        tvList!![4].setOnClickListener { canceled = !canceled }
    }

    private fun bind(subtitleList: List<Subtitle>) {
        tvList?.let { tvList ->
            if (subList.lastIndex < index) {
                canceled = true
                return
            }
            // Slots 4 to 8 show the current subtitle and the next four as HTML text, and are blank
            // past the end.
            for (i in 0..4) {
                tvList[i + 4].text = subList.getOrNull(index + i)?.htmlText() ?: ""
            }
            // Slots 0 to 3 show the four previous subtitles as plain text, and slots with no
            // earlier subtitle are left unchanged. The last pass decides the top dots, so they
            // show whenever index is at least 1. E.g. index 2 fills slots 2 and 3 with subtitles 0
            // and 1.
            for (i in 0..3) {
                if (index + i - 4 >= 0) {
                    findViewById<TextView>(R.id.preview_top_dot_TV).text = "..."
                    tvList[i].text = subList[index + i - 4].text()
                } else {
                    findViewById<TextView>(R.id.preview_top_dot_TV).text = ""
                }
            }
            index ++
        }
    }

    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FILE_NAME = "sub_preview_activity_extra_file_name"
    }
}
