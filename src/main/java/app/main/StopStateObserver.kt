/*
 * Tracks whether the observed lifecycle last passed ON_STOP rather than ON_START, for polling
 * through isStopped() after registration.
 */
package app.main

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class StopStateObserver : LifecycleEventObserver {
    private var isStopped = false

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Other events keep the prior value, and it reads false before any event.
        isStopped = when (event) {
            Lifecycle.Event.ON_START -> false
            Lifecycle.Event.ON_STOP -> true
            else -> isStopped
        }
    }
    fun isStopped(): Boolean {
        return isStopped
    }
}
