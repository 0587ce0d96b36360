package dialogs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog

/** The dialogs that explain a permission before it is asked for again. */
object PermissionDialogs {

    /** A null or empty [negativeText] shows only the positive button. */
    fun showDialog(
        activity: Activity, title: String, message: String, negativeText: String?,
        positiveText: String, callback: PermissionCallback
    ) {
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText) { _, _ -> callback.onPositiveClick() }
        if (!negativeText.isNullOrEmpty())
            builder.setNegativeButton(negativeText) { _, _ -> callback.onNegativeClick() }
        builder.show()
    }

    fun show(
        activity: Activity, title: String, message: String, positiveText: String,
        negativeText: String, callback: PermissionCallback
    ) = showDialog(activity, title, message, negativeText, positiveText, callback)

    /**
     * For a permission denied for good: [allowText] opens the app's settings page, [okText] runs
     * [onOk].
     */
    fun showSettings(
        activity: Activity, title: String, message: String, detail: String,
        okText: String, allowText: String, onOk: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("$message\n\n$detail")
            .setCancelable(false)
            .setPositiveButton(allowText) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton(okText) { _, _ -> onOk() }
            .show()
    }
}
