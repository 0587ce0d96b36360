/*
 * Completes a rename begun by RNFR, using the source that RNFR stored on the session. execute
 * takes the SD-card branch in storage mode 1 and the local-file branch otherwise, and each branch
 * records any failure in errString. setErrorString then sends that error, or the success reply.
 * Only on success does it clear the noted source. The local branch refuses a destination that is
 * outside the chroot or already exists, and a source that an active upload or download is using.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import app.main.SdCardPathResolver
import java.io.File

internal class CmdRNTO(
    sessionThread: SessionThread?,
    private val input: String
) : FtpCmd(sessionThread!!, CmdRNTO::class.java.toString()) {

    /**
     * Null until a check or the rename fails. Then it holds the full FTP reply line, ending in
     * CRLF, that execute sends.
     */
    var errString: String? = null

    /**
     * Rebuilds targetFileName from its second segment onward and compares each growing prefix with
     * the file's absolute path. For example, "/sdcard/a.txt" yields "/sdcard" and then
     * "/sdcard/a.txt", so a match means the file is that path or one of its parent directories. A
     * match counts only while isRunning is true.
     */
    private fun checkCmd(`file`: File?, targetFileName: String, isRunning: Boolean): Boolean {
        Log.d("CmdRNTO", "checkCmd: CmdTest")
        if (targetFileName.contains("/")) {
            val pathSegments =
                targetFileName.split("/").toTypedArray()
            var checkPath = ""
            for (i in 1 until pathSegments.size) {
                checkPath += "/" + pathSegments[i]
                if (checkPath == `file`!!.absolutePath && isRunning) {
                    errString = ERROR_FILE_IN_USE
                    return true
                }
            }
        }
        return false
    }


    /**
     * Reports the source as in use only when CmdAbstractStore holds a lock that is still valid and
     * its filePath is the source or lies inside it.
     */
    private fun checkCmdAbstract(file: File?): Boolean {
        Log.d("CmdRNTO", "checkCmdAbstract: CmdTest")
        val lock = CmdAbstractStore.lock
        return lock != null && checkCmd(file, CmdAbstractStore.filePath, lock.isValid)
    }

    /**
     * Same test as checkCmdAbstract, applied to the path and lock held by CmdRETR.
     */
    private fun checkCmdRETR(file: File?): Boolean {
        Log.d("CmdRNTO", "checkCmdRETR: CmdTest")
        val lock = CmdRETR.lock
        return lock != null && checkCmd(file, CmdRETR.filePath, lock.isValid)
    }

    /**
     * The checks run in this order, and the first one that hits sets errString and returns true.
     * Unlike the lock checks, the last case compares CmdRETR.filePath exactly, whatever the state
     * of the lock.
     */
    private fun checkValidations(toFile: File, renameFrom: File?): Boolean {
        Log.d("CmdRNTO", "checkValidations: CmdTest")
        return when {
            violatesChroot(toFile) -> {
                errString = "550 Invalid name or chroot violation\r\n"
                true
            }
            renameFrom == null -> {
                errString = "550 Rename error. \r\n"
                true
            }
            toFile.exists() -> {
                errString = "550 File already exists\r\n"
                true
            }
            CmdRETR.filePath == renameFrom.absolutePath -> {
                errString = ERROR_FILE_IN_USE
                true
            }
            else -> {
                false
            }
        }
    }

    private fun handleFileRename(param: String) {
        Log.d("CmdRNTO", "handleFileRename: CmdTest")
        val toFile = inputPathToChrootedFile(sessionThread.workingDir, param)
        val renameFrom = sessionThread.renameFrom
        // Short-circuit order matters. The lock checks run only after checkValidations has
        // confirmed that renameFrom is non-null, which is what makes the non-null assertions there
        // and below hold.
        if (!checkValidations(toFile, renameFrom) &&
            !checkCmdAbstract(renameFrom) &&
            !checkCmdRETR(renameFrom)
        ) {
            // A false result from File.renameTo becomes a 550 reply. On success errString stays
            // null.
            if (!renameFrom!!.renameTo(toFile)) {
                errString = "550 Error during rename operation\r\n"
            }
        }
    }

    private fun handleSdCardRename(param: String) {
        Log.d("CmdRNTO", "handleSdCardRename: CmdTest")
        val oldFilePath = sessionThread.renameFromPath
        val regex = "SD>/".toRegex()
        // oldFilePath already had its prefix stripped in RNFR, so only the new name needs
        // stripping here.
        val name = param.replace(regex, "")
        // The SD-card branch checks the destination against the chroot, and that RNFR noted a
        // source. A null result from renameOnSdCard counts as success.
        if (violatesChroot(File(Globals.chRootDir, name))) {
            errString = "550 Invalid name or chroot violation\r\n"
            return
        }
        if (oldFilePath == null) {
            errString = "550 Rename error. \r\n"
            return
        }
        val sdCardHelper =
            SdCardPathResolver(context!!)
        errString = sdCardHelper.renameOnSdCard(oldFilePath, name)
    }

    // A null error string means the rename succeeded
    private fun setErrorString(errString: String?) {
        Log.d("CmdRNTO", "setErrorString: CmdTest")
        sessionThread.writeString(
            errString ?: run {
                sessionThread.renameFrom = null
                sessionThread.renameFromPath = null
                "250 rename successful\r\n"
            }
        )
    }

    override suspend fun execute() {
        Log.d("TAG", "run: CmdTest")
        val param = getParameter(input)
        if (sessionThread.storageMode == 1) {
            handleSdCardRename(param)
        } else {
            handleFileRename(param)
        }
        // execute passes the field it filled during this call, so the reply reflects only this
        // instance's checks.
        setErrorString(errString)

    }

    companion object {
        private const val ERROR_FILE_IN_USE =
            "450 Internal Error\r\n"
    }

}
