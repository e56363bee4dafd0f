/*
 * Asks the user for a number in an alert dialog and broadcasts it as a JumpToMessage on the
 * default EventBus, so whichever subscriber is registered at that moment performs the jump. The
 * companion's show attaches a new instance, with no tag, to the given activity's support fragment
 * manager.
 */
package net.galnotor.www.easysrteditor

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import net.galnotor.www.easysrteditor.eventbus.JumpToMessage
import org.greenrobot.eventbus.EventBus

/**
 * Show goto dialog and publish goto event
 */
class JumToDialog : DialogFragment() {

    companion object {
        /**
         * Show goto dialog
         */
        fun show(activity: AppCompatActivity) {
            JumToDialog().show(activity.supportFragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached; onCreateDialog runs while it is attached to its
        // host activity.
        val activity = activity!!
        val jumpToView = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_jump_to,null)
        val jumpToED = jumpToView.findViewById<EditText>(R.id.go_to_number_editText)

        return AlertDialog.Builder(activity)
            .setView(jumpToView)
            .setTitle(getString(R.string.jumtodialog_go_to_number))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                //All click will dismiss the widget
                var linePosition: Int = jumpToED.text.toString().toIntOrNull() ?: 1
                // Empty or non-numeric input already fell back to 1 above, and a typed 0 is also
                // raised to 1, so "", "abc" and "0" all post 1.
                if (linePosition == 0) {
                    linePosition = 1
                }
                EventBus.getDefault().post(JumpToMessage(linePosition))
                // The dialog closes itself only after the message has been posted.
                dismiss()
            }
            .setCancelable(false)
            .create()
    }
}
