// Stand-in for the analytics service behind z3.Tracker, which is not served here: it only logs.
package z3

import android.app.Activity
import android.util.Log

object Tracker {
    fun track(activity: Activity) {
        Log.d("Tracker", "screen: ${activity.javaClass.simpleName}")
    }
}
