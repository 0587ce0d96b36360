package evtavik.com.pctomobiletransfer.ftpserver

import android.content.Context
import android.util.Log
import app.main.SdCardPathResolver
import java.io.File

class CmdRMD(sessionThread: SessionThread?, input: String) :
    FtpCmd(sessionThread!!, CmdRMD::class.java.toString()) {
    var param: String
    var errString: String? = null

    /**
     * Handles removal in SD card storage mode: strips the "SD>" marker from the
     * parameter and hands the resulting path to the SD card resolver.
     */
    private fun sdCardStorageMode() {
        Log.d("CmdRMD", "sdCardStorageMode: ")
        val sdCardStripper = Regex("SD>")
        param = sdCardStripper.replace(param, "")

        // Match relative SD Card paths to the current working directory.
        if (param.isNotEmpty() && param[0] != '/') {
            val wd = sessionThread.workingDir?.canonicalPath
            if (wd != null) {
                val sdRoot = Globals.chRootDir?.canonicalPath ?: ""
                // Strips the chroot prefix. For example, wd "/sd/Music" with root "/sd" gives
                // "/Music", so "a" becomes "/Music/a". A null chroot keeps the whole wd.
                val relativeWd = wd.substring(sdRoot.length)
                param = "$relativeWd/$param"
            }
        }
        val context: Context = this.context!!
        val resolver = SdCardPathResolver(context)
        // The resolver's result becomes the reply, and null means success, which yields 250.
        errString = resolver.removeDirectory(param)
    }

    /**
     * Checks that a directory may be removed (inside the chroot, a directory,
     * not the root) and deletes it; errString is set on failure.
     */
    private fun validateDirectory(toRemove: File) {
        Log.d("CmdRMD", "validateDirectory: CmdTest")
        // Branches run in order, so the chroot check comes before any filesystem access and
        // deletion happens only after every check passes.
        errString = when {
            violatesChroot(toRemove) -> "550 Invalid name or chroot violation\r\n"
            !toRemove.isDirectory -> "550 Can't remove a non-directory\r\n"
            toRemove == File("/") -> "550 Can't remove the root directory.\r\n"
            !recursiveDelete(toRemove) -> "550 Deletion error, possibly folder is non-empty\r\n"
            else -> null
        }
    }

    override suspend fun execute() {
        Log.d("CmdRMD", "run: CmdTest")

        // Mode 1 skips the empty-argument check, so an empty parameter reaches the resolver
        // unchanged.
        if (sessionThread.storageMode == 1) {
            sdCardStorageMode()
        } else if (param.isEmpty()) {
            errString = "550 Invalid argument\r\n"
        } else {
            val toRemove = inputPathToChrootedFile(sessionThread.workingDir, param)
            validateDirectory(toRemove)
        }
        setErrorString(errString)
    }

    private fun recursiveDelete(toDelete: File): Boolean {
        Log.d("TAG", "recursiveDelete: CmdTest")
        // Deletes a file or an empty directory; a non-empty or unlistable directory is left in place.
        if (!toDelete.exists()) return false
        if (toDelete.isDirectory) {
            val files = toDelete.list()
            // list() returns null when the directory can't be read, and that also counts as
            // failure.
            if (files == null || files.isNotEmpty()) return false
        }
        return toDelete.delete()
    }

    private fun setErrorString(errString: String?) {
        Log.d("CmdRMD", "setErrorString: CmdTest")
        sessionThread.writeString(
            errString ?: "250 Removed directory\r\n"
        )
    }

    init {
        param = getParameter(input)
    }
}
