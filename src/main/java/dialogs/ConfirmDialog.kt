package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * A question with two buttons. The fourth argument is the confirming button, the fifth the other
 * one; an empty title shows none, and an empty button text hides that button.
 */
class ConfirmDialog(
    context: Context,
    title: String,
    message: String,
    positiveText: String,
    negativeText: String,
    listener: ConfirmDialogListener
) : AlertDialog(context) {

    interface ConfirmDialogListener {
        fun onPositiveClick()
        fun onNegativeClick()
    }

    init {
        if (title.isNotEmpty()) setTitle(title)
        setMessage(message)
        setCancelable(false)
        if (positiveText.isNotEmpty())
            setButton(DialogInterface.BUTTON_POSITIVE, positiveText) { _, _ -> listener.onPositiveClick() }
        if (negativeText.isNotEmpty())
            setButton(DialogInterface.BUTTON_NEGATIVE, negativeText) { _, _ -> listener.onNegativeClick() }
    }
}
