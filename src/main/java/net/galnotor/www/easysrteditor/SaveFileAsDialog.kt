/*
 * Shows a dialog that asks for a new file name, prefilled with the current one, and on OK
 * publishes the old and new names together as a SaveFileAsMessage on the default EventBus. showMe
 * is the entry point: it stores the name in the fragment arguments before showing, and
 * onCreateDialog reads it back to fill the field.
 */
package net.galnotor.www.easysrteditor

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import net.galnotor.www.easysrteditor.eventbus.SaveFileAsMessage

import org.greenrobot.eventbus.EventBus

class SaveFileAsDialog: DialogFragment() {
    /**
     * Assigned by showMe before show() and kept in the arguments, so a recreated dialog has it too.
     * It is both the initial text of the field and the "old" name in the message.
     */
    var fileName: String
        get() = arguments?.getString(ARG_FILE_NAME) ?: ""
        set(value) { arguments = Bundle().apply { putString(ARG_FILE_NAME, value) } }

    companion object {
        private const val ARG_FILE_NAME = "arg_file_name"

        fun showMe(from: AppCompatActivity, fileName: String) {
            val dialog = SaveFileAsDialog()
            dialog.fileName = fileName
            dialog.show(from.supportFragmentManager, null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_dialog_save_as, null)
        val editText = rootView.findViewById<EditText>(R.id.save_as_file_edit_text)
        editText.setText(fileName)

        // activity!! throws if the fragment is not attached to an activity.
        val dialog = AlertDialog.Builder(activity!!)
                .setView(rootView)
                .setTitle(getString(R.string.savefileasdialog_save_file_as))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val newFileName = editText.text.toString()
                    // The typed text is sent unchanged, even if it is empty or equal to the old
                    // name; subscribers to SaveFileAsMessage have to handle those cases.
                    EventBus.getDefault().post(SaveFileAsMessage(fileName, newFileName))
                    dismiss()
                }
                .setCancelable(false)
                .create()

        return dialog
    }

}
