/*
 * Fetches the subtitle list of the chosen movie from one of two provider classes and lets each row
 * download its subtitle. The movie link, name and provider come from the launching intent. The
 * list is fetched once in onCreate on an IO thread, with each SubInfo's language resolved before
 * the list reaches the main thread. DownloadedSubAdapter reads subInfoList directly, and each
 * row's download button runs the same provider's download. Every subscription goes into one
 * CompositeDisposable, which onDestroy disposes so that pending work stops.
 */
package net.galnotor.www.easysrteditor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import net.galnotor.www.easysrteditor.subservice.OSProvider
import net.galnotor.www.easysrteditor.subservice.SCProvider
import net.galnotor.www.easysrteditor.subservice.SubInfo

/**
 * Lists the subtitles that one provider offers for the movie chosen in MovieSearchActivity, and
 * downloads a row's archive into the files folder.
 */
class SubtitleSearchActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MOVIE_LINK = "extra_movie_link"
        const val EXTRA_PROVIDER_NAME = "extra_provider_name"
        const val EXTRA_MOVIE_NAME = "extra_movie_name"
        /**
         * Passed to retry(times, predicate), so there are at most three resubscriptions, and only
         * while the predicate accepts the error.
         */
        private const val RETRY_TIMES = 3L
    }

    /**
     * The adapter's backing list. It is appended to only in the main-thread subscriber, which then
     * tells the adapter that the whole set changed.
     */
    private val subInfoList = ArrayList<SubInfo>()

    private var movieName: String? = null

    /**
     * True only when the provider extra equals OSProvider.PROVIDER_SUB_SCENE. It selects
     * SCProvider over OSProvider for both the list fetch and every download.
     */
    private var isSubScene = false

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subtitle_search)

        movieName = intent.getStringExtra(EXTRA_MOVIE_NAME)
        title = movieName
        isSubScene = intent.getStringExtra(EXTRA_PROVIDER_NAME) == OSProvider.PROVIDER_SUB_SCENE

        val recycler = findViewById<RecyclerView>(R.id.subRecyclerView)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler.adapter = DownloadedSubAdapter(this)

        // Without a movie link no fetch starts, and the adapter, already set, shows an empty list.
        val link = intent.getStringExtra(EXTRA_MOVIE_LINK) ?: return
        val subLinks = if (isSubScene) SCProvider().getSubLinkList(link) else OSProvider().getSubLinkList(link)
        // updateLanguage runs inside map, so it runs on the IO thread chosen by subscribeOn,
        // before observeOn hands the list to the main thread.
        val disposable = subLinks
            .map { list -> list.onEach { it.updateLanguage(this) } }
            .retry(RETRY_TIMES, OnCreateErrorPredicate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
                subInfoList.addAll(list)
                // A full notify is needed because the items were added to the list behind the
                // adapter's back.
                recycler.adapter?.notifyDataSetChanged()
            }, { throwable ->
                Toasty.error(this, throwable.message.toString()).show()
            })
        disposables.add(disposable)
    }

    private fun download(subInfo: SubInfo): Single<String> {
        // A missing link or referer is passed on as an empty string.
        val link = subInfo.link ?: ""
        val referer = subInfo.refererLink ?: ""
        return if (isSubScene) SCProvider().download(this, link, referer) else OSProvider().download(this, link, referer)
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) disposables.dispose()
        super.onDestroy()
    }

    /**
     * A nested, not inner, class: it holds the activity explicitly and reaches its private list,
     * movie name and disposables through it.
     */
    class DownloadedSubAdapter(val activity: SubtitleSearchActivity) : RecyclerView.Adapter<DownloadedSubAdapter.SubHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubHolder {
            return SubHolder(LayoutInflater.from(activity).inflate(R.layout.subtitle_list_item, parent, false))
        }

        override fun getItemCount(): Int = activity.subInfoList.size

        override fun onBindViewHolder(holder: SubHolder, position: Int) {
            holder.bind(activity.subInfoList[position])
        }

        inner class SubHolder(view: View) : RecyclerView.ViewHolder(view) {
            val adapter = this@DownloadedSubAdapter
            /**
             * Set by bind. While it is null, a download click returns without doing anything.
             */
            var subInfo: SubInfo? = null
            private val nameTV = view.findViewById<TextView>(R.id.subNameTV)
            private val languageTV = view.findViewById<TextView>(R.id.subLanguageTV)
            private val downloadButton = view.findViewById<ImageView>(R.id.downloadButton)
            private val closeButton = view.findViewById<ImageView>(R.id.closeButton)

            init {
                downloadButton.setOnClickListener {
                    val info = subInfo ?: return@setOnClickListener
                    // Hiding the button first means the row offers no second download while one is
                    // running.
                    hideDownloadButton()
                    val disposable = activity.download(info)
                        .retry(RETRY_TIMES, DownloadClickErrorPredicate)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(DownloadSuccessConsumer(this), DownloadErrorConsumer(this))
                    activity.disposables.add(disposable)
                }
                closeButton.setOnClickListener(CloseActivityClickListener(this))
            }

            fun bind(info: SubInfo) {
                subInfo = info
                nameTV.text = info.name ?: activity.movieName
                languageTV.text = info.language
                // A row rebound after scrolling keeps its download button hidden once its subtitle
                // is downloaded.
                hideDownloadButton(info.isDownloaded)
            }

            /**
             * Shows the download button or hides it; once the subtitle is downloaded, the close
             * button takes its place.
             */
            fun hideDownloadButton(hide: Boolean = true) {
                downloadButton.visibility = if (hide) View.GONE else View.VISIBLE
                // Close button visibility follows isDownloaded, not the hide argument. So hiding
                // before a download leaves both buttons gone while isDownloaded is false.
                closeButton.visibility = if (subInfo?.isDownloaded == true) View.VISIBLE else View.GONE
            }
        }
    }
}
