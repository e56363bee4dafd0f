/*
 * A non-cancelable dialog that takes an integer time offset plus a unit (minutes, seconds or
 * milliseconds), shows the millisecond equivalent as the user types, and hands that value to
 * SyncTimeViewModel.syncTime when the Sync button is pressed. onCreate sets the style and
 * non-cancelable flag first, then onCreateDialog gets the view model, inflates the layout and
 * wires both the text watcher and the radio buttons to updateCalculation. The live label and the
 * final sync both go through getMilisecond, so they agree on the conversion and on when the input
 * is invalid.
 */
package net.galnotor.www.easysrteditor

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import net.galnotor.www.easysrteditor.viewmodel.SyncTimeViewModel

class SyncSubtitleDialog : DialogFragment() {

    private lateinit var radioMinute: RadioButton
    private lateinit var radioSecond: RadioButton
    private lateinit var radioMilisecond: RadioButton
    private lateinit var inputValueED: EditText
    private lateinit var milisecondTV: TextView

    private lateinit var viewModel: SyncTimeViewModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The view model is scoped to this fragment through ViewModelProviders.of(this).
        viewModel = ViewModelProviders.of(this).get(SyncTimeViewModel::class.java)
        val contentView =
            LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_sync_subtitle, null)
        radioMinute = contentView.findViewById(R.id.radioButtonMinute)
        radioSecond = contentView.findViewById(R.id.radioButtonSecond)
        radioMilisecond = contentView.findViewById(R.id.radioButtonMilisecond)
        inputValueED = contentView.findViewById(R.id.input_time_value_edit_text)
        milisecondTV = contentView.findViewById(R.id.milisecond_value_text_view)

        // Recomputing on every text change keeps the millisecond label in step with each
        // keystroke.
        inputValueED.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCalculation()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // One listener is shared by all three radios, because changing the unit changes the result
        // even when the text stays the same.
        val radioButtonClickListener = View.OnClickListener { updateCalculation() }
        radioMinute.setOnClickListener(radioButtonClickListener)
        radioSecond.setOnClickListener(radioButtonClickListener)
        radioMilisecond.setOnClickListener(radioButtonClickListener)


        // No negative button is set, so the only button the dialog offers is Sync.
        return AlertDialog.Builder(activity)
            .setView(contentView)
            .setTitle(getString(R.string.syncsubtitledialog_input_time_value))
            .setPositiveButton(getString(R.string.syncsubtitledialog_sync),
                DialogInterface.OnClickListener { dialog, which -> sync() }
            )
            .setCancelable(false)
            .create()
    }

    /**
     * When getMilisecond returns null, the label shows the invalid-value message instead of a
     * number.
     */
    private fun updateCalculation() {
        getMilisecond()?.let {
            milisecondTV.text = getString(R.string.syncsubtitledialog_milliseconds, it)
        } ?: run {
            milisecondTV.text =  getString(R.string.syncsubtitledialog_invalid_value)
        }
    }

    /**
     * Invalid input sends nothing to the view model, but the positive button still dismisses the
     * dialog as usual.
     */
    private fun sync() {
        getMilisecond()?.let {
            viewModel.syncTime(it)
        }
    }

    /**
     * Non-integer or empty text gives null. Otherwise the unit scales it: "5" with minutes gives
     * 5*60*1000 = 300000, and with seconds gives 5000. If no radio is checked, the value is
     * treated as milliseconds. A leading minus parses too, so "-2" seconds gives -2000.
     */
    private fun getMilisecond(): Int? {
        inputValueED.text.toString().toIntOrNull()?.let {
            if (radioMinute.isChecked) {
                return it*60*1000
            } else if (radioSecond.isChecked) {
                return it*1000
            }
            // milisecond
            else {
               return it
            }
        } ?: run {
            return null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before onCreateDialog builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog)
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()

        // The dialog window exists by onStart, so this is where it is stretched to the full parent
        // width.
        dialog.window?.let {
            it.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }


}
