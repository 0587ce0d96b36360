package utils

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import helpers.InAppUpdate

/** The older start screen's update check, done by InAppUpdate. Call it from onCreate. */
class ServiceHelper {

    fun start(activity: ComponentActivity) {
        // As on the current connection screen, an update flow that ends other than OK or CANCELED
        // closes the screen.
        val launcher = activity.registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            if (it.resultCode != Activity.RESULT_OK && it.resultCode != Activity.RESULT_CANCELED) {
                activity.finish()
            }
        }
        InAppUpdate().checkForUpdate(activity, launcher, "PCtoMobile")
    }
}
