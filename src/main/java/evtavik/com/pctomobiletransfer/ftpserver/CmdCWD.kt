package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.File
import java.io.IOException
import prefs.PrefsStore

class CmdCWD internal constructor(sessionThread: SessionThread?, input: String) :
    FtpCmd(sessionThread!!, CmdCWD::class.java.toString()) {

    private val input: String
    private lateinit var storeData: PrefsStore

    init {
        this.input = input
    }

    /**
     * Every branch writes exactly one reply. The working directory changes only on the 250 path.
     */
    private fun checkForDir(param: String) {
        val newDir: File
        // The chroot check runs on the resolved path, before canonicalization. The directory and
        // read checks then use the canonical file.
        newDir = FtpCmd.inputPathToChrootedFile(sessionThread.workingDir, param)
        Log.d(TAG, "checkForDir: new dir " + newDir.path)
        if (violatesChroot(newDir)) {
            // enforce chroot
            sessionThread.writeString("550 Invalid name or change root violation\r\n")
        } else {
            try {
                val f = newDir.canonicalFile
                Log.d(TAG, "checkForDir: new dir canonical file " + f.path)
                if (!f.isDirectory) {
                    sessionThread.writeString("550 Can't change directory\r\n") // Can't CD to this
                } else if (f.canRead()) {
                    sessionThread.workingDir = f
                    sessionThread.writeString("250 CWD successful\r\n")
                } else {
                    // permissions
                    sessionThread.writeString("550 Path access denied\r\n")
                }
            } catch (ioe: IOException) {
                sessionThread.writeString("550 Invalid path\r\n") // says canonicalFile can throw
                // IOException
            }
        }
    }

    override suspend fun execute() {
        var param = FtpCmd.getParameter(input) // get path
        storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
        // Normalizes an "SD-" prefix to "SD>". Every occurrence is replaced, e.g. "SD-/Music"
        // becomes "SD>/Music".
        if (param.startsWith("SD-")) {
            param = param.replace("SD-".toRegex(), "SD>")
        }
        // check sd card first as it always starts with SD>
        if (param.startsWith("SD>")) {
            // for removable storage
            val sdPath = storeData.getString("sd_card_path_", "storage/emulated/0")!!
            Globals.chRootDir = File(sdPath)
            Log.d(TAG, "run: get Ch Root : " + Globals.chRootDir)
            // Mode 1 marks removable storage. Any later non-SD CWD switches back to mode 0.
            sessionThread.storageMode = 1
            val wd = Globals.getChRootDir(
                context, 1
            )
            sessionThread.workingDir = wd
            Log.d(TAG, "run: working Dir - " + sessionThread.workingDir)
            // check for exact match to root, no sub directories left to
            // parse
            if (param.equals("SD>/", ignoreCase = true)) {
                // root directory selected
                sessionThread.writeString("250 CWD successful\r\n")
            } else {
                // either there is a subdirectory of the root to be
                // parsed, or we have received an absolute path,
                // the latter needs to bump us to the internal
                // storage
                var params = param.replace("SD>/".toRegex(), "")
                if (params.startsWith("SD>")) {
                    // another SD> prefix: go back to the internal storage root
                    sessionThread.storageMode = 0
                    Globals.chRootDir = File("storage/emulated/0")
                    sessionThread.workingDir = Globals.chRootDir
                    // check the root itself so the prefix is not added to the path
                    params = "/"
                }
                // The path is resolved relative to the SD root set above, e.g. "SD>/Music" is
                // checked as "Music".
                checkForDir(params)
            }
        } else {
            // internal storage root request
            if (param == "/" || sessionThread.storageMode == 1) {
                Log.d(TAG, "checkForDir: mode " + sessionThread.storageMode)
                sessionThread.storageMode = 0
                Globals.chRootDir = File("storage/emulated/0")
                sessionThread.workingDir = Globals.getChRootDir(
                    context, 0
                )
                Log.d(TAG, "checkForDir: wk d " + sessionThread.workingDir)
            }
            checkForDir(param)
        }
    }

    companion object {
        private const val TAG = "CmdCWD"
    }
}
