package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

class CmdPWD(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdPWD::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        try {
            // The path is shown below the chroot, "/" at its root.
            val workingPath = sessionThread.workingDir!!.canonicalPath
            var path = workingPath.substring(Globals.chRootDir!!.canonicalPath.length)
            if (path.isEmpty()) {
                path = "/"
            }
            // On the SD card the prefix keeps the client there, since CWD without it goes back to
            // the internal storage.
            if (sessionThread.storageMode == 1) {
                path = "SD>$path"
            }
            sessionThread.writeString("257 \"$path\" is current directory\r\n")
        } catch (e: Exception) {
            Log.d(TAG, "run: ${e.localizedMessage}")
            sessionThread.writeString("550 Can't get the current directory\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdPWD"
    }
}
