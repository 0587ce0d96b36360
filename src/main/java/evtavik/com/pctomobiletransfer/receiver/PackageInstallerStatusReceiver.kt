/*
 * Handles package installer status broadcasts: it opens the system confirmation screen when user
 * action is pending, shows a toast on success, and prints any other status with its message.
 */
package evtavik.com.pctomobiletransfer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast
import evtavik.com.pctomobiletransfer.R

class PackageInstallerStatusReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The value is -1 when the extra is missing, which falls through to the final branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 and up use the typed getter, while older releases need the deprecated untyped
            // one.
            val confirmationIntent: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
            if (confirmationIntent != null) {
                // The new-task flag is required to start an activity from a receiver's
                // non-activity context.
                context.startActivity(confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            val message =context.resources.getString(R.string.app_installed_successfully)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        } else {
            val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            println("PackageInstallerStatusReceiver: status=$status, message=$message")

        }
    }

    companion object
}
