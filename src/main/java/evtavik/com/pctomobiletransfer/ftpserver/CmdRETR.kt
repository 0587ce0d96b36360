/*
 * Sends a file to the client over the data socket. The path is resolved by storage mode, then
 * chroot, directory and readability checks run before the data socket is opened and 150 is sent. A
 * FileLog row is inserted before sending and updated afterwards, with status 1 and
 * operationCompleted 1 on success, or status 2 on failure. sendFile applies and clears the offset
 * stored by REST, turns bare LF into CRLF in ASCII mode, and keeps the path and a shared lock in
 * companion fields while it runs.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import app.filelist.FileLog
import prefs.PrefsStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileLock

class CmdRETR(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdRETR::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        var param = getParameter(input)
        // Mode 1 resolves like SIZE, below the stored card path with "SD>/" removed; mode 0 like
        // CWD.
        val file: File = if (sessionThread.storageMode == 1) {
            param = param.replace("SD>/".toRegex(), "")
            val storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
            File(storeData.getString("sd_card_path_", "storage/emulated/0")!!, param)
        } else {
            inputPathToChrootedFile(sessionThread.workingDir, param)
        }
        if (violatesChroot(file)) {
            sessionThread.writeString("550 Invalid name or chroot violation\r\n")
            return
        }
        if (file.isDirectory) {
            sessionThread.writeString("550 Can't RETR a directory\r\n")
            return
        }
        if (!file.exists() || !file.canRead()) {
            sessionThread.writeString("550 File does not exist\r\n")
            return
        }
        // The data socket is opened before 150 is sent, so a failed connection gets 425 and no
        // transfer is logged.
        if (!sessionThread.startUsingDataSocket()) {
            sessionThread.writeString("425 Error opening data socket\r\n")
            return
        }
        sessionThread.writeString("150 Sending file\r\n")
        // isUpload: the phone sends this file
        val fileLog = FileLog(file.name, file.absolutePath, true, 0)
        fileLog.originalFileSize = file.length()
        // The id returned by the insert is kept, so updateLogFile later changes this same row.
        fileLog.id = insertLogFile(fileLog)
        val errString = sendFile(file)
        // The data socket is closed before the final reply, so the client sees the end of the data
        // before 226 or the error.
        sessionThread.closeDataSocket()
        sessionThread.writeString(errString ?: "226 Transmission complete\r\n")
        if (errString == null) {
            fileLog.status = 1
            fileLog.operationCompleted = 1
        } else {
            fileLog.status = 2
        }
        updateLogFile(fileLog)
    }

    /**
     * Sends the file from the REST offset on, and returns the error reply or null. While it runs,
     * filePath and a shared lock tell DELE and RNTO that the file is busy.
     */
    private fun sendFile(file: File): String? {
        try {
            FileInputStream(file).use { fis ->
                filePath = file.absolutePath
                // A shared lock over the whole file. If tryLock returns null or throws, lock is
                // null and the file is still sent.
                lock = try {
                    fis.channel.tryLock(0L, Long.MAX_VALUE, true)
                } catch (e: Exception) {
                    null
                }
                try {
                    // The offset from REST applies to this transfer only.
                    var offset = CmdAbstractStore.offset
                    // The offset is reset before sending starts, so it is also cleared when the
                    // transfer fails.
                    CmdAbstractStore.offset = 0
                    // skip may skip fewer bytes than asked, so it repeats until the offset is used
                    // up or a call makes no progress.
                    while (offset > 0) {
                        val skipped = fis.skip(offset)
                        if (skipped <= 0) break
                        offset -= skipped
                    }
                    val buffer = ByteArray(BUFFER_SIZE)
                    // Holds the last byte of the previous read, so a CR at the end of one buffer
                    // and an LF at the start of the next are not doubled.
                    var lastByte: Byte = 0
                    while (true) {
                        val numRead = fis.read(buffer)
                        if (numRead == -1) break
                        if (sessionThread.isBinaryMode) {
                            if (!sessionThread.sendViaDataSocket(buffer, numRead)) return ERROR_DATA_SOCKET
                        } else {
                            // ASCII mode: a bare LF goes out as CRLF
                            var start = 0
                            for (i in 0 until numRead) {
                                val prev = if (i == 0) lastByte else buffer[i - 1]
                                // For example, a buffer holding "a", LF, "b" sends "a", then CRLF,
                                // then sets start to 2 so the tail "b" follows.
                                if (buffer[i] == LF && prev != CR) {
                                    if (!sessionThread.sendViaDataSocket(buffer, start, i - start) ||
                                        !sessionThread.sendViaDataSocket(CRLF, CRLF.size)
                                    ) return ERROR_DATA_SOCKET
                                    start = i + 1
                                }
                            }
                            if (!sessionThread.sendViaDataSocket(buffer, start, numRead - start)) return ERROR_DATA_SOCKET
                            lastByte = buffer[numRead - 1]
                        }
                    }
                    return null
                } finally {
                    // The lock is copied and the fields are cleared before the release, so DELE
                    // and RNTO see the file as free even if release throws.
                    val heldLock = lock
                    lock = null
                    filePath = ""
                    try {
                        heldLock?.release()
                    } catch (e: IOException) {
                        Log.d(TAG, "sendFile: ${e.localizedMessage}")
                    }
                }
            }
        } catch (e: IOException) {
            Log.d(TAG, "sendFile: ${e.localizedMessage}")
            // Covers failures to open the file as well as read errors, since FileInputStream is
            // created inside this try.
            return "451 File IO problem\r\n"
        }
    }

    companion object {
        private const val TAG = "CmdRETR"
        /**
         * 500 KiB per read.
         */
        private const val BUFFER_SIZE = 500 * 1024
        private const val ERROR_DATA_SOCKET = "426 Data socket error\r\n"
        private const val CR: Byte = 13
        private const val LF: Byte = 10
        private val CRLF = byteArrayOf(CR, LF)

        // The file being sent, and its lock; DELE and RNTO refuse it meanwhile.
        var filePath: String = ""
        /**
         * Companion fields are shared by every session, so they describe one transfer at a time.
         */
        var lock: FileLock? = null
    }
}
