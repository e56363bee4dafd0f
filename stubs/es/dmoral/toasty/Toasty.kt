/*
 * Stand-in for the Toasty library (es.dmoral.toasty), which no registry here serves: the members
 * that the app calls, each showing a real Toast of the message, coloured and sized from Config.
 */
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast

object Toasty {
    private var errorColor = Color.parseColor("#D50000")
    private var successColor = Color.parseColor("#388E3C")
    private var infoColor = Color.parseColor("#3F51B5")
    private var warningColor = Color.parseColor("#FFA900")
    private var textSize = 16

    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        custom(context, message, errorColor, duration)

    fun success(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        custom(context, message, successColor, duration)

    fun info(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        custom(context, message, infoColor, duration)

    fun warning(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) =
        custom(context, message, warningColor, duration)

    /**
     * Builds a plain coloured TextView with no icon, unlike Toasty, whose error, success, info and
     * warning toasts show an icon unless told not to.
     */
    private fun custom(context: Context, message: CharSequence, color: Int, duration: Int): Toast {
        val size = textSize
        val toast = Toast.makeText(context, message, duration)
        toast.view = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            setBackgroundColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
            setPadding(size, size / 2, size, size / 2)
        }
        return toast
    }

    class Config private constructor() {
        private var errorColor = Toasty.errorColor
        private var successColor = Toasty.successColor
        private var textSize = Toasty.textSize

        fun setErrorColor(color: Int) = apply { errorColor = color }

        fun setSuccessColor(color: Int) = apply { successColor = color }

        fun setTextSize(size: Int) = apply { textSize = size }

        fun apply() {
            Toasty.errorColor = errorColor
            Toasty.successColor = successColor
            Toasty.textSize = textSize
        }

        companion object {
            fun getInstance() = Config()
        }
    }
}
