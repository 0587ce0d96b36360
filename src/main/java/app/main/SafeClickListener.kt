/*
 * Drops clicks arriving within delayMillis of the last accepted click, so a quick double tap runs
 * the action once; setSafeClickListener installs it with the default 1000 ms.
 */
package app.main

import android.view.View

class SafeClickListener(
    private val delayMillis: Int = 1000,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        // With a click accepted at 5000, a tap at 5600 is ignored and leaves lastClickTime at
        // 5000, so a tap at 6000 runs.
        if (currentTime - lastClickTime < delayMillis) return
        lastClickTime = currentTime
        onSafeClick(v)
    }

    companion object {
        fun View.setSafeClickListener(onSafeClick: (View) -> Unit) {
            setOnClickListener(SafeClickListener(onSafeClick = onSafeClick))
        }
    }
}
