/*
 * Stand-in for the analytics service the app reports its events to, which is not served to this
 * build. It sends nothing anywhere: each event is only written to the log.
 */
package helpers

import android.content.Context
import android.util.Log

object AppEventLogger {

    /** storeName and storeTag name the app's settings store, as PrefsStore takes them. */
    fun logEvent(context: Context, event: String, storeName: String, storeTag: String) {
        Log.i("AppEventLogger", "$event (${context.packageName}, $storeName, $storeTag)")
    }
}
