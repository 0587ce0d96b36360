package ftp.listener

import android.graphics.drawable.Drawable

/** What the home screen gives the transfer list and the main server screen. */
interface HomeInterface {
    /** Red upload icon: a sent file that failed. */
    fun getUploadFailedIcon(): Drawable?
    /** Red download icon: a received file that failed. */
    fun getDownloadFailedIcon(): Drawable?
    /** Blue upload icon. */
    fun getUploadIcon(): Drawable?
    /** Green download icon. */
    fun getDownloadIcon(): Drawable?
    /** Status text and colour of status 3. */
    fun getInterruptedStatus(): Pair<String, Int>
    /** Status 1: done. */
    fun getCompletedStatus(): Pair<String, Int>
    /** Status 2: failed. */
    fun getFailedStatus(): Pair<String, Int>
    /** Status 0: in progress. */
    fun getInProgressStatus(): Pair<String, Int>
    fun getPrimaryColor(): Int
    fun openUnknownSourcesSettings()
    /** Shows or hides the home controls. */
    fun setControlsEnabled(isEnable: Boolean)
}
