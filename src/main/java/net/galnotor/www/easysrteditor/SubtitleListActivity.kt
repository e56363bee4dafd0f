/*
 * Shows the subtitles of one file in a list, under a custom action bar that switches between a
 * title view and a search box. startMe passes the file name as an intent extra. onCreate reads it
 * back, observes the view model's subtitle LiveData and starts loadSubtitles on the IO scheduler,
 * with results delivered on the main thread. Edit, finish-edit and jump requests arrive through
 * EventBus only while the activity is started, and onStop asks the view model to save. The adapter
 * is built on the first data and shares subList with the activity, so later refreshes only change
 * that list and notify.
 */
package net.galnotor.www.easysrteditor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.dmoral.toasty.Toasty
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import net.galnotor.www.easysrteditor.adapter.SubtitleAdapter
import net.galnotor.www.easysrteditor.eventbus.EditButtonClickMessage
import net.galnotor.www.easysrteditor.eventbus.FinishSubtitleEditMessage
import net.galnotor.www.easysrteditor.eventbus.JumpToMessage
import net.galnotor.www.easysrteditor.eventbus.PlayButtonClickMessage
import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.util.StringUtils
import net.galnotor.www.easysrteditor.viewmodel.SubtitleViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SubtitleListActivity : AppCompatActivity() {

    companion object {
        private const val MAX_CHAR_SIZE = 25
        private const val EXTRA_FILE_NAME = "extra_file_name"

        fun startMe(from: Context, fileName: String) {
            with(Intent(from, SubtitleListActivity::class.java)) {
                putExtra(EXTRA_FILE_NAME, fileName)
                from.startActivity(this)
            }
        }

    }

    private val layoutManager = LinearLayoutManager(this)

    private lateinit var subtitle: TextView

    private lateinit var viewModel: SubtitleViewModel

    private var fileName: String? = null

    /**
     * A single list instance is handed to the adapter, and observer updates replace its contents
     * in place, so the adapter sees them without being rebuilt.
     */
    private val subList = mutableListOf<Subtitle>()

    /**
     * Holds the load subscription so that onDestroy can cancel it.
     */
    private val disposables = CompositeDisposable()

    private lateinit var adapter: SubtitleAdapter

    private lateinit var titleTV: TextView

    private lateinit var searchBox: EditText

    private lateinit var backButton: ImageView

    /**
     * Inflates the custom action bar and binds the title, subtitle, search box and back button
     * fields. It returns that view, or null when there is no support action bar; the later uses of
     * these lateinit fields depend on this call having found an action bar.
     */
    fun customizeActionBar(): View? {
        supportActionBar?.apply {
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            val actionBarView = LayoutInflater
                    .from(this@SubtitleListActivity)
                    .inflate(R.layout.action_bar_sub_list, null)

            titleTV = actionBarView.findViewById(R.id.action_bar_title)
            titleTV.text = ""
            this@SubtitleListActivity.subtitle = actionBarView.findViewById(R.id.action_bar_subtitle)
            this@SubtitleListActivity.subtitle.text = ""
            searchBox = actionBarView.findViewById(R.id.action_bar_search_box)
            // The view model search runs only for the IME search action, but every action returns
            // true, so the editor event is always consumed.
            searchBox.setOnEditorActionListener(TextView.OnEditorActionListener { _, i, _ ->
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.searchSubtitles(searchBox.text.toString())
                }
                return@OnEditorActionListener true
            })
            backButton = actionBarView.findViewById(R.id.action_bar_back_button)
            // Leaves search mode by restoring the title views and hiding the search controls, then
            // calls searchSubtitles with no query.
            backButton.setOnClickListener {
                searchBox.visibility = View.GONE
                backButton.visibility = View.GONE
                titleTV.visibility = View.VISIBLE
                this@SubtitleListActivity.subtitle.visibility = View.VISIBLE
                viewModel.searchSubtitles()
            }
            searchBox.visibility = View.GONE
            backButton.visibility = View.GONE
            setCustomView(actionBarView)
            // This returns from customizeActionBar itself, not just from apply, so the null below
            // is reached only when there is no action bar.
            return actionBarView
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subtitle_list)

        customizeActionBar()

        val recycler = findViewById<RecyclerView>(R.id.subtitle_recycler_view)
        recycler.layoutManager = layoutManager

        intent?.let {
            fileName = it.getStringExtra(EXTRA_FILE_NAME)
        }

        viewModel = ViewModelProviders.of(this@SubtitleListActivity).get(SubtitleViewModel::class.java)
        // Without the file name extra, nothing is observed or loaded and the list stays empty.
        fileName?.let { fileName ->
            viewModel.subtitles?.observe(this@SubtitleListActivity,
                    androidx.lifecycle.Observer<List<Subtitle>> {
                        // Each emission replaces the list contents. The first emission creates the
                        // adapter over subList, and later ones only call notifyDataSetChanged.
                        subList.clear()
                        subList.addAll(it)
                        // this.fileName is the activity field, not the lambda parameter of the
                        // same name.
                        titleTV.text = StringUtils.shorten(MAX_CHAR_SIZE, this.fileName)
                        if (!::adapter.isInitialized) {
                            adapter = SubtitleAdapter(this@SubtitleListActivity, subList)
                            recycler.adapter = adapter
                        } else {
                            adapter.notifyDataSetChanged()
                        }
                    })

            // Loading runs on the IO scheduler and results come back on the main thread. There the
            // emitted value fills the subtitlelistactivity_total string, and any error shows an
            // info toast.
            val disposable = viewModel.loadSubtitles(fileName)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        subtitle.text = getString(R.string.subtitlelistactivity_total, it.toString())
                    }, {
                        Toasty.info(applicationContext, "\ud83e\udd14", Toast.LENGTH_LONG).show()
                    })
            disposables.add(disposable)
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, where the dialog is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEditButtonClicked(event: EditButtonClickMessage) {
        SubtitleEditDialog.newInstance(event.id).apply {
            show(this@SubtitleListActivity.supportFragmentManager, null)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPlayButtonClicked(event: PlayButtonClickMessage) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFinishEditingSubtitle(event: FinishSubtitleEditMessage) {
        // Turns subId into an adapter position by subtracting one: subId 5 refreshes row 4, while
        // subId 0 gives -1 and is ignored. Events that arrive before the adapter exists are also
        // ignored.
        with(event.subId - 1) {
            if (this >= 0 && ::adapter.isInitialized) {
                adapter.notifyItemChanged(this)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToNumberSelected(event: JumpToMessage) {
        // Before the first data emission there is no adapter, so the size counts as 0 and any
        // positive jump number gets the toast.
        val subListSize = if (::adapter.isInitialized) {
            adapter.itemCount
        } else {
            0
        }
        // Numbers past the end only show a toast: with 120 items, 130 is refused, while 120
        // scrolls to position 119.
        if (event.number > subListSize) {
            Toasty.info(this, getString(R.string.subtitlelistactivity_this_file_only_has_subtitle_item, subListSize)).show()
        } else {
            // The offset of 10 places the target row that many pixels below the top of the list.
            layoutManager.scrollToPositionWithOffset(event.number - 1, 10)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_subtitle_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            R.id.action_search_subtitles -> {
                searchSubtitlesHasWord()
                true
            }
            R.id.action_jump_to -> {
                openJumpToSubtitleDialog()
                true
            }
            R.id.action_sync_time -> {
                openSyncSubtitleDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun openJumpToSubtitleDialog() {
        JumToDialog.show(this)
    }

    private fun openSyncSubtitleDialog() {
        SyncSubtitleDialog().show(supportFragmentManager, null)
    }

    private fun searchSubtitlesHasWord() {
        searchBox.visibility = View.VISIBLE
        backButton.visibility = View.VISIBLE
        titleTV.visibility = View.GONE
        subtitle.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // The subscriber is registered only between onStart and onStop, so the handlers above get
        // events only while the activity is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        viewModel.saveSubtitles()
        super.onStop()
    }

    override fun onDestroy() {
        // Disposing cancels a pending load, so its callbacks no longer reach the views of a
        // destroyed activity.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        super.onDestroy()
    }
}
