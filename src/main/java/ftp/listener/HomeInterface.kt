package ftp.listener

import android.graphics.drawable.Drawable

/** What the home screen gives the transfer list and the main server screen. */
interface HomeInterface {
    /** Red upload icon: a sent file that failed. */
    fun getActionErrorIcon(): Drawable?
    /** Red download icon: a received file that failed. */
    fun getWifiErrorIcon(): Drawable?
    /** Blue upload icon. */
    fun getActionInfoIcon(): Drawable?
    /** Green download icon. */
    fun getWifiSuccessIcon(): Drawable?
    /** Status text and colour of status 3. */
    fun getConnectedStatus(): Pair<String, Int>
    /** Status 1: done. */
    fun getRunningStatus(): Pair<String, Int>
    /** Status 2: failed. */
    fun getStoppingStatus(): Pair<String, Int>
    /** Status 0: in progress. */
    fun getWaitingStatus(): Pair<String, Int>
    fun getPrimaryColor(): Int
    fun openUnknownSourcesSettings()
    /** Shows or hides the home controls. */
    fun setControlsEnabled(isEnable: Boolean)
}
