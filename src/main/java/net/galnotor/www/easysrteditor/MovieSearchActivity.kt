/*
 * Lets the user type a movie title into a custom action-bar field, queries two providers for
 * matching movies and lists the combined results; tapping a row opens SubtitleSearchActivity for
 * that movie. onCreate must call customizeActionBar before attaching listeners, since that is
 * where searchBox and searchButton get assigned. doSearch fills movieInfoList off the main thread
 * and refreshes the list once the merged search completes, while MovieAdapter and its holders read
 * that same list directly. The running subscription is held in disposables, so a new search or
 * onDestroy can cancel it.
 */
package net.galnotor.www.easysrteditor

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import net.galnotor.www.easysrteditor.subservice.MovieInfo
import net.galnotor.www.easysrteditor.subservice.OSProvider
import net.galnotor.www.easysrteditor.subservice.SCProvider

class MovieSearchActivity : AppCompatActivity() {

    /**
     * Filled by doSearch and read directly by MovieAdapter; results are observed on the main
     * thread, so it only changes there.
     */
    val movieInfoList = ArrayList<MovieInfo>()

    private lateinit var searchBox: EditText
    private lateinit var searchButton: ImageView

    /**
     * clear() in doSearch cancels the running search but keeps the container usable; dispose() in
     * onDestroy makes it reject later additions.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_subtitle_search)

        // Must run before the listeners below, because it assigns the lateinit searchBox and
        // searchButton.
        customizeActionBar()

        findViewById<RecyclerView>(R.id.movieRecyclerView).run {
            layoutManager = LinearLayoutManager(this@MovieSearchActivity)
            addItemDecoration(DividerItemDecoration(this@MovieSearchActivity, DividerItemDecoration.VERTICAL))
            adapter = MovieAdapter()
        }

        findViewById<ProgressBar>(R.id.movieSearchProgressBar).visibility = View.GONE

        // Returning true consumes every editor action; only the keyboard's search action starts a
        // search.
        searchBox.setOnEditorActionListener { _, actionId: Int, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) doSearch()
            true
        }
        searchButton.setOnClickListener { doSearch() }
    }

    private fun doSearch() {
        // Earlier results are dropped, and a search still running is cancelled, even when the new
        // query turns out to be empty.
        disposables.clear()
        movieInfoList.clear()
        findViewById<RecyclerView>(R.id.movieRecyclerView).adapter?.notifyDataSetChanged()
        val query: String = searchBox.text.toString()
        if (query.isNotEmpty()) {
            findViewById<ProgressBar>(R.id.movieSearchProgressBar).visibility = View.VISIBLE

            val scMovies = SCProvider().getMovieInfoList(query, emptyList())
            // Merging means each list that either provider emits is appended as it arrives, and
            // completion comes only after both have finished.
            val generalSingle = OSProvider().getMovieInfoList(query, arrayListOf("all")).mergeWith(scMovies)

            // Requests run on the io scheduler; results, completion and errors arrive on the main
            // thread.
            val disposable = generalSingle.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnComplete {
                    findViewById<ProgressBar>(R.id.movieSearchProgressBar).visibility = View.GONE
                    // Sorting and then reversing gives descending provider order, e.g. providers
                    // B, A, B become A, B, B and then B, B, A. The adapter is notified only here,
                    // so rows appear once both providers are done.
                    if (movieInfoList.size > 1) movieInfoList.sortBy { it.provider }
                    movieInfoList.reverse()
                    findViewById<RecyclerView>(R.id.movieRecyclerView).adapter?.notifyDataSetChanged()
                }
                .subscribe(
                    { movieInfoList ->
                        this.movieInfoList.addAll(movieInfoList)
                    },
                    { throwable ->
                        Toasty.error(this, throwable.message.toString(), Toast.LENGTH_LONG).show()
                        // An error ends the stream without completion, so the progress bar is
                        // hidden here instead.
                        findViewById<ProgressBar>(R.id.movieSearchProgressBar).visibility = View.GONE
                    }
                )
            disposables.add(disposable)
        }
    }

    fun customizeActionBar() {
        supportActionBar?.run {
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)

            //Inflate custom action bar
            val actionBarView = LayoutInflater.from(this@MovieSearchActivity).inflate(R.layout.action_bar_movie_search, null)
            searchBox = actionBarView.findViewById<EditText>(R.id.action_bar_movie_search_box)
            searchButton = actionBarView.findViewById<ImageView>(R.id.action_bar_search_button)
            setCustomView(actionBarView)
        }
    }

    override fun onDestroy() {
        if (!disposables.isDisposed) disposables.dispose()
        super.onDestroy()
    }

    inner class MovieAdapter : RecyclerView.Adapter<MovieAdapter.MovieHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieHolder {
            val view = LayoutInflater.from(this@MovieSearchActivity).inflate(R.layout.movie_list_item, parent, false)
            return MovieHolder(view)
        }

        override fun getItemCount(): Int = movieInfoList.size

        override fun onBindViewHolder(holder: MovieHolder, position: Int) {
            holder.bind(movieInfoList[position])
        }

        inner class MovieHolder(val view: View): RecyclerView.ViewHolder(view) {
            /**
             * Set by bind, so a recycled holder's click refers to the movie it currently shows.
             */
            var mMovie: MovieInfo? = null
            private val movieTV = view.findViewById<TextView>(R.id.movieTV)
            private val providerName = view.findViewById<TextView>(R.id.providerNameTV)

            init {
                view.setOnClickListener( object: View.OnClickListener {
                    override fun onClick(v: View) {
                        // The size check skips the launch when a new search has just cleared the
                        // list.
                        if (movieInfoList.size > 0) {
                            val intent = Intent(this@MovieSearchActivity, SubtitleSearchActivity::class.java)
                            intent.putExtra(SubtitleSearchActivity.EXTRA_MOVIE_LINK, mMovie?.movieLink)
                            intent.putExtra(SubtitleSearchActivity.EXTRA_PROVIDER_NAME, mMovie?.provider)
                            intent.putExtra(SubtitleSearchActivity.EXTRA_MOVIE_NAME, mMovie?.name)
                            startActivity(intent)
                        }
                    }
                })
            }

            fun bind(movie: MovieInfo) {
                movieTV.text = movie.name
                providerName.text = movie.provider
                mMovie = movie
            }
        }
    }
}
