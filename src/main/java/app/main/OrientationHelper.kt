/*
 * Fixes an activity's orientation by device type: landscape when DeviceInfo.isTablet reports a
 * tablet, portrait otherwise.
 */
package app.main

import android.app.Activity
import android.content.pm.ActivityInfo
import common.DeviceInfo

object OrientationHelper {

    fun applyOrientation(activity: Activity) {
        activity.requestedOrientation =
            if (!DeviceInfo.isTablet(activity)) {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
    }
}
