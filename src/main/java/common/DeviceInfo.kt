package common

import android.content.Context
import android.content.res.Configuration

class DeviceInfo {
    companion object {
        /** A screen at least 600 dp wide on its shortest side counts as a tablet. */
        fun isTablet(context: Context): Boolean =
            context.resources.configuration.smallestScreenWidthDp >= 600

        fun isLargeScreen(context: Context): Boolean =
            (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
