package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.File

/**
 * The data path LIST and NLST share; they differ only in the line written for each file.
 */
abstract class CmdAbstractListing(sessionThread: SessionThread?, logName: String) :
    FtpCmd(sessionThread!!, logName) {

    /**
     * One line of the listing for this file, ending in CRLF.
     */
    protected abstract fun makeLine(file: File): String

    protected fun sendListing(input: String) {
        var param = getParameter(input)
        // Option words such as "-al" come before the path and are not part of it.
        while (param.startsWith("-")) {
            val space = param.indexOf(' ')
            param = if (space == -1) "" else param.substring(space + 1).trim()
        }
        val file = when {
            param.isEmpty() -> sessionThread.workingDir!!
            // "SD>/Music" on the card is "Music" below the card's root.
            sessionThread.storageMode == 1 && param.startsWith("SD>") ->
                File(Globals.chRootDir, param.removePrefix("SD>"))
            else -> inputPathToChrootedFile(sessionThread.workingDir, param)
        }
        if (violatesChroot(file)) {
            sessionThread.writeString("550 Invalid name or chroot violation\r\n")
            return
        }
        if (!file.exists()) {
            sessionThread.writeString("550 File not found\r\n")
            return
        }
        val listing = StringBuilder()
        if (file.isDirectory) {
            // null when the directory can't be read, which lists nothing
            file.listFiles()?.forEach { listing.append(makeLine(it)) }
        } else {
            listing.append(makeLine(file))
        }
        if (!sessionThread.startUsingDataSocket()) {
            sessionThread.writeString("425 Error opening data socket\r\n")
            return
        }
        sessionThread.writeString("150 Opening ASCII mode data connection for file list\r\n")
        val sent = sessionThread.sendViaDataSocket(listing.toString())
        sessionThread.closeDataSocket()
        if (sent) {
            sessionThread.writeString("226 Data transmission OK\r\n")
        } else {
            Log.d(TAG, "sendListing: listing not sent")
            sessionThread.writeString("426 Data transmission failed\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdAbstractListing"
    }
}
