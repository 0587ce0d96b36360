package utils

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import evtavik.com.pctomobiletransfer.R

/** A message whose OK button leads to the screen target; the older upgrade screen uses it. */
class MessageDialog {

    /** buttonCount 1 shows OK only; more adds a Cancel that only closes the message. */
    fun show(activity: Activity, message: String, buttonCount: Int, target: Class<*>) {
        val builder = AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                activity.startActivity(Intent(activity, target))
                activity.finish()
            }
        if (buttonCount > 1) builder.setNegativeButton(R.string.cancel, null)
        builder.show()
    }
}
