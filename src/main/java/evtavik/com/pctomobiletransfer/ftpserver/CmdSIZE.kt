/*
 * Answers SIZE with "213 <bytes>" for an existing regular file. It sends a 550 reply when the
 * target is outside the chroot, missing, or not a regular file. The target is resolved differently
 * in SD-card storage mode.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import prefs.PrefsStore
import java.io.File

internal class CmdSIZE(
    sessionThread: SessionThread?,
    private val input: String
) : FtpCmd(sessionThread!!, CmdSIZE::class.java.toString()) {
    private lateinit var storeData: PrefsStore
    override suspend fun execute() {
        var err: String? = null
        var f: File?
        Log.d(TAG, "run: CmdTest")
        val param = getParameter(input)
        // Rebuilt on every execute. Only the SD-card branch reads it.
        storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
        Log.d(TAG, "run: $param")
        // Mode 1 strips "SD>/" and resolves against the stored SD-card path, defaulting to
        // "storage/emulated/0". Every other mode resolves against the working directory.
        when (sessionThread.storageMode) {
            1 -> {
                val regex = "SD>/".toRegex()
                val finalPath = param.replace(regex, "")
                val externalStorage =
                    storeData.getString("sd_card_path_", "storage/emulated/0")
                f = File(externalStorage, finalPath)
            }
            0 -> f = inputPathToChrootedFile(sessionThread.workingDir, param)
            else -> f = inputPathToChrootedFile(sessionThread.workingDir, param)
        }
        // Starts at 1, but it is sent only after the final else branch overwrites it with
        // f.length(), so the placeholder never reaches the client.
        var sz = 1L
        // Checks stop at the first failure, so a missing path reports nonexistence before the
        // non-file test runs.
        if (violatesChroot(f)) err = "550 SIZE target violates change root\r\n" else if (!f.exists()) err =
            "550 Cannot get the SIZE of nonexistent object\r\n" else if (!f.isFile) err =
            "550 Cannot get the size of a non-file\r\n" else sz = f.length()
        if (err != null) {
            sessionThread.writeString(err)
        } else {
            Log.d(TAG, "Size Send by Me $sz")
            sessionThread.writeString("213 $sz\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdSIZE"
    }
}
