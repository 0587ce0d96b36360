/*
 * Handles the RNFR step of a two-command rename. It resolves the argument to a file and rejects it
 * if the file lies outside the chroot or does not exist. Otherwise it stores the file and the
 * parameter in the session, where the next RNTO reads them.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.File

// RNFR: notes the file to be renamed; the following RNTO supplies the new name
class CmdRNFR(
    sessionThread: SessionThread?,
    private val input: String
) : FtpCmd(sessionThread!!, CmdRNFR::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        var param = getParameter(input)
        Log.d(TAG, "run: $param")
        val f: File
        // In storage mode 1 the "SD>/" prefix is stripped and the rest is joined to
        // Globals.chRootDir, so "SD>/a.txt" becomes chRootDir/a.txt. The stripped path is what
        // renameFromPath keeps for RNTO's SD-card branch.
        if (sessionThread.storageMode == 1) {
            val regex = "SD>/".toRegex()
            param = param.replace(regex, "")
            f = File(Globals.chRootDir, param)
        } else {
            f = inputPathToChrootedFile(sessionThread.workingDir, param)
        }
        var err: String? = null
        if (violatesChroot(f)) err = "550 Invalid name or chroot violation\r\n" else if (!f.exists()) err =
            "450 Cannot rename nonexistent file\r\n"
        if (err != null) {
            sessionThread.writeString(err)
            // Clearing both fields on error means a following RNTO sees no noted source and fails,
            // instead of renaming a file left from an earlier RNFR.
            sessionThread.renameFrom = null
            sessionThread.renameFromPath = null
        } else {
            sessionThread.writeString("350 Filename noted, now send RNTO\r\n")
            sessionThread.renameFrom = f
            sessionThread.renameFromPath = param
        }
    }

    companion object {
        private const val TAG = "CmdRNFR"
    }
}
