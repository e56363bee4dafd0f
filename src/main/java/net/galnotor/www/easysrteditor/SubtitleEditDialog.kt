/*
 * Shows a full-width dialog for editing one subtitle, picked by an id that newInstance passes in
 * and onCreate reads back. onCreateView inflates the layout and wires the widgets. It then
 * observes the view model's subtitle for that id, storing each emission and pushing it into the
 * views through bind. One of eight time fields is selected at a time and drawn red; the up and
 * down buttons step that field and re-bind, and typing rewrites the subtitle's text lines. The
 * done button posts a finish message carrying the id on the EventBus and closes the dialog.
 */
package net.galnotor.www.easysrteditor

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import io.reactivex.disposables.CompositeDisposable

import net.galnotor.www.easysrteditor.SubtitleEditDialog.TimeValueSelection.*
import net.galnotor.www.easysrteditor.eventbus.FinishSubtitleEditMessage
import net.galnotor.www.easysrteditor.model.Subtitle
import net.galnotor.www.easysrteditor.viewmodel.SubtitleEditViewModel

import org.greenrobot.eventbus.EventBus

class SubtitleEditDialog() : DialogFragment() {

    /**
     * Assigned in onCreateView after the listeners are attached; the listeners read it only when
     * they fire, so by then it is set.
     */
    private lateinit var viewModel: SubtitleEditViewModel
    /**
     * Holds the latest value from the view model observer and stays null until the first emission;
     * every edit path uses safe calls, so edits before then change nothing.
     */
    private var subtitle: Subtitle? = null
    /**
     * Read from the arguments in onCreate; it is 0 when no arguments were set.
     */
    private var subId: Int = 0
    /**
     * The translate button copies this into the editor, but only when it is non-null.
     */
    private var translation: String? = null

    private lateinit var subStringED: EditText
    private lateinit var doneButton: ImageButton
    private lateinit var clearTextButton: ImageView
    private lateinit var upButton: ImageView
    private lateinit var downButton: ImageView
    private lateinit var startHourTV: TextView
    private lateinit var startMinTV: TextView
    private lateinit var startSecTV: TextView
    private lateinit var startMSecTV: TextView
    private lateinit var endHourTV: TextView
    private lateinit var endMinTV: TextView
    private lateinit var endSecTV: TextView
    private lateinit var endMSecTV: TextView
    private lateinit var translateButton: ImageView
    private lateinit var charCountTV: TextView

    /**
     * Holds the eight time views in the same order as TimeValueSelection; it is used to reset
     * their colours and to attach the shared click handler.
     */
    private val tvList: MutableList<TextView> = mutableListOf()

    /**
     * Starts at START_SECOND, which is why initContentViews paints the start-seconds view red
     * before any click.
     */
    private var valueSelected: TimeValueSelection = START_SECOND

    enum class TimeValueSelection {
        START_HOUR,
        START_MINUTE,
        START_SECOND,
        START_MILISECOND,
        END_HOUR,
        END_MINUTE,
        END_SECOND,
        END_MILISECOND
    }

    private val disposables = CompositeDisposable()

    /**
     * Colours only the view that matches the current selection; callers reset the others first
     * with resetTVColor.
     */
    private fun highlightTV(colorId: Int) {
        when (valueSelected) {
            START_HOUR -> startHourTV.setTextColor(colorId)
            START_MINUTE -> startMinTV.setTextColor(colorId)
            START_SECOND -> startSecTV.setTextColor(colorId)
            START_MILISECOND -> startMSecTV.setTextColor(colorId)
            END_HOUR -> endHourTV.setTextColor(colorId)
            END_MINUTE -> endMinTV.setTextColor(colorId)
            END_SECOND -> endSecTV.setTextColor(colorId)
            END_MILISECOND -> endMSecTV.setTextColor(colorId)
        }
    }

    // Steps the selected time field by one unit (milliseconds per unit)
    private fun updateValueOfTimeTV(added: Boolean = true) {
        // Marks the view model changed before stepping, even when subtitle is still null.
        viewModel.changed()
        // rate only sets the sign; for example, the down button on START_MINUTE passes -1 * 60000
        // = -60000 to plus on the start time. Redrawing is left to the caller, which calls bind
        // right after.
        val rate = if (added) 1 else -1
        when (valueSelected) {
            START_HOUR -> subtitle?.start?.plus(rate * 3600000)
            START_MINUTE -> subtitle?.start?.plus(rate * 60000)
            START_SECOND -> subtitle?.start?.plus(rate * 1000)
            START_MILISECOND -> subtitle?.start?.plus(rate * 1)
            END_HOUR -> subtitle?.end?.plus(rate * 3600000)
            END_MINUTE -> subtitle?.end?.plus(rate * 60000)
            END_SECOND -> subtitle?.end?.plus(rate * 1000)
            END_MILISECOND -> subtitle?.end?.plus(rate * 1)
        }
    }

    private fun resetTVColor(colorId: Int) {
        tvList.forEach { tv ->
            tv.setTextColor(colorId)
        }
    }

    /**
     * Matches the tapped view by equality against the stored views; a view not listed here leaves
     * the selection unchanged.
     */
    private fun updateTimeTVSelectionStatus(tv: TextView) {
        when (tv) {
            startHourTV -> valueSelected = START_HOUR
            startMinTV -> valueSelected = START_MINUTE
            startSecTV -> valueSelected = START_SECOND
            startMSecTV -> valueSelected = START_MILISECOND
            endHourTV -> valueSelected = END_HOUR
            endMinTV -> valueSelected = END_MINUTE
            endSecTV -> valueSelected = END_SECOND
            endMSecTV -> valueSelected = END_MILISECOND
        }
    }

    /**
     * Runs before initCommandViews, whose clear button uses subStringED set here. The text watcher
     * here uses charCountTV set there, which works because the watcher fires only after both have
     * run.
     */
    private fun initContentViews(view: View?) {
        val colorRed = ContextCompat.getColor(activity!!, R.color.colorRed)
        val colorPSDarkFont = ContextCompat.getColor(activity!!, R.color.colorPSDarkFont)

        view?.apply {
            subStringED = findViewById(R.id.sub_string_edit_text)
            doneButton = findViewById(R.id.done_editing_button)
            upButton = findViewById(R.id.time_up_button)
            downButton = findViewById(R.id.time_down_button)
            startHourTV = findViewById(R.id.start_hour_text_view)
            startMinTV = findViewById(R.id.start_minute_text_view)
            startSecTV = findViewById(R.id.start_second_text_view)
            startMSecTV = findViewById(R.id.start_milisecond_text_view)
            endHourTV = findViewById(R.id.end_hour_text_view)
            endMinTV = findViewById(R.id.end_minute_text_view)
            endSecTV = findViewById(R.id.end_second_text_view)
            endMSecTV = findViewById(R.id.end_milisecond_text_view)
            translateButton = findViewById(R.id.translate_button)

            tvList.apply {
                add(startHourTV)
                add(startMinTV)
                add(startSecTV)
                add(startMSecTV)
                add(endHourTV)
                add(endMinTV)
                add(endSecTV)
                add(endMSecTV)
            }

            highlightTV(colorRed)

            // One shared listener clears every time view to the dark font colour, moves the
            // selection to the tapped view, then paints it red, so exactly one field is red. The
            // cast holds because the listener is attached only to the views in tvList.
            val tvClickHandler = View.OnClickListener { v ->
                resetTVColor(colorPSDarkFont)
                updateTimeTVSelectionStatus(v as TextView)
                highlightTV(colorRed)
            }

            tvList.forEach { tv ->
                tv.setOnClickListener(tvClickHandler)
            }

            // Steps the selected field up one unit, then re-binds so the time views show the
            // subtitle's start and end again.
            upButton.setOnClickListener {
                updateValueOfTimeTV()
                bind(subtitle = subtitle)
            }

            downButton.setOnClickListener {
                updateValueOfTimeTV(false)
                bind(subtitle)
            }

            doneButton.setOnClickListener {
                EventBus.getDefault().post(FinishSubtitleEditMessage(subId))
                this@SubtitleEditDialog.dismiss()
            }

            subStringED.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                // Also fires when bind calls setText, so each bind marks the view model changed
                // and rebuilds textLines from the shown text. The count is the length of the whole
                // field, line breaks included; for example, "Hi\nyo" shows 5.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    viewModel.changed()
                    charCountTV.text = getString(
                        R.string.subtitleeditdialog_character_count,
                        s?.length.toString()
                    )
                    // Clears and refills the existing list rather than replacing it, splitting the
                    // new text with Subtitle.getTextLines.
                    subtitle?.textLines?.clear()
                    subtitle?.textLines?.addAll(Subtitle.getTextLines(s.toString()))
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

            })

            translateButton.apply {

                // The button is hidden from the start.
                visibility = View.GONE
                setOnClickListener {
                    translation?.apply {
                        subStringED.setText(translation)
                    }
                }
            }
        }
    }

    private fun initCommandViews(view: View?) {

        view?.let {
            clearTextButton = it.findViewById(R.id.clear_text_IM)
            clearTextButton.setOnClickListener {
                subStringED.text.clear()
            }
            charCountTV = it.findViewById(R.id.char_count_TV)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        // Falls back to 0 when the dialog was created without arguments.
        subId = arguments?.getInt(ARG_SUB_ID) ?: 0
    }

    override fun onStart() {
        super.onStart()
        // Requests full-screen size here. onResume runs after onStart and sets the height back to
        // WRAP_CONTENT, so the final size is full width by content height.
        dialog!!.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Does nothing until the observer has delivered a subtitle. It calls setText last, which
     * triggers the text watcher.
     */
    private fun bind(subtitle: Subtitle?) {
        subtitle?.let { sub ->
            val startTime = sub.start
            val endTime = sub.end
            // Start time
            startHourTV.text = startTime.hourString
            startMinTV.text = startTime.minuteString
            startSecTV.text = startTime.secondString
            startMSecTV.text = startTime.milisecondString
            // End time
            endHourTV.text = endTime.hourString
            endMinTV.text = endTime.minuteString
            endSecTV.text = endTime.secondString
            endMSecTV.text = endTime.milisecondString
            // Subtitle text
            subStringED.setText(sub.text())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dialog_edit_subtitle, container, false)

        initContentViews(view)

        initCommandViews(view)

        // The view model is scoped to this fragment, so it lives as long as this dialog's scope
        // rather than the activity's.
        viewModel = ViewModelProviders.of(this)[SubtitleEditViewModel::class.java]
        // The observer is tied to the fragment's lifecycle. Each emission replaces subtitle and
        // redraws every time view and the text.
        viewModel.getSubtitle(subId).observe(this, Observer { sub ->
            subtitle = sub
            bind(subtitle)
        })

        return view
    }

    override fun onResume() {
        super.onResume()
        // The window attributes are copied out, changed and written back, because changing them
        // alone does not apply them to the window.
        val params = dialog!!.window!!.attributes
        params.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        dialog!!.window!!.attributes = params
    }

    override fun onDestroy() {
        // Disposes the container at most once, skipping it if it is already disposed.
        if (!disposables.isDisposed) disposables.dispose()
        super.onDestroy()
    }

    companion object {
        private const val VIETNAMESE = "vi"
        private const val ENGLISH = "en"
        private const val ARG_SUB_ID = "arg_sub_id"

        // Create new Instance by id of subtitleInfo
        fun newInstance(subID: Int): SubtitleEditDialog {

            // The id travels in the arguments bundle under ARG_SUB_ID, where onCreate reads it
            // back.
            val args = Bundle().apply {
                putInt(ARG_SUB_ID, subID)
            }
            return SubtitleEditDialog().apply {
                arguments = args
            }
        }
    }

}
