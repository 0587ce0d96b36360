/*
 * Receives an upload on an FTP data connection and writes it either to a file on internal storage
 * or to a file on the SD card. doStorOrAppe chooses the path from the session's storage mode; a
 * parameter starting with "SD>" switches a mode-0 session to mode 1 first. Each path first sets up
 * fileLog, then runs checks that end in an error reply or in an opened data socket. After "150" it
 * loops over buffered reads until a read reports the end or an error, and finally sends one
 * closing reply and saves the log row. The SD path works through DocumentFile and keeps its stream
 * in outputStream for the whole command; doStorOrAppe always closes the data socket last.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import prefs.PrefsStore
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.filelist.FileLog
import app.main.AppDispatchers
import app.main.SdCardPathResolver
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileLock
import kotlinx.coroutines.withContext

/**
 * Construction throws NullPointerException when sessionThread is null, because of the !! in the
 * superclass call.
 */
abstract class CmdAbstractStore(sessionThread: SessionThread?, input: String) :
    FtpCmd(sessionThread!!, CmdAbstractStore::class.java.toString()) {
    @Volatile
    var fileLog: FileLog? = null
    /**
     * Assigned at the start of each doStorOrAppe call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var storeData: PrefsStore
    /**
     * Used only by the SD card path: opened by checkOpenFileOrAnyOtherIssueWillOccurOrNotSdCard,
     * written by receiveOrWriteToSdCard and closed by closeOutputStreamAndSendMsgSDCard.
     */
    private var outputStream: OutputStream? = null

    /**
     * errorStr is the reply still to be sent, haveToReturnRun means skip the transfer, and
     * replySent means a reply was already written, so the caller must not send "150" or another
     * reply.
     */
    data class SdCardStoreCheck(
        var errorStr: String?,
        var haveToReturnRun: Boolean,
        var replySent: Boolean
    )

    companion object {
        private const val TAG = "CmdAbstractStore"
        private const val OVERWRITE_ERROR = "451 Can't overwrite a directory\r\n"
        private const val ERROR_226_COMPLETED_TRANSMISSION = "226 Transmission complete\r\n"
        /**
         * Companion fields belong to the class, so every instance and every session sees the same
         * values.
         */
        var lock: FileLock? = null

        var offset: Long = 0
        var filePath: String = ""
    }


    /**
     * Used by the internal storage path: sends the error with status 2, or "226" when errString is
     * null, then saves the row.
     */
    private suspend fun checkAndUpdateFileLog(errString: String?) {
        if (errString != null) {
            sessionThread!!.writeString(errString)
            fileLog?.status = 2
        } else sessionThread!!.writeString(ERROR_226_COMPLETED_TRANSMISSION)
        saveLogFile(errString)
    }

    /**
     * Saves the outcome: status 1 with the row closed, or status 2 when an error was sent. A row
     * made in initLogFile is not stored yet (id 0) and is inserted.
     */
    private suspend fun saveLogFile(errString: String?) {
        val log = fileLog ?: return
        if (errString == null) {
            log.status = 1
            log.operationCompleted = 1
        }
        if (log.id == 0L) insertLogFile(log) else updateLogFile(log)
    }

    /**
     * A null result from hasPermission() counts as missing permission, giving 550; with permission
     * granted the reply is the 451 overwrite message.
     */
    private fun checkAndWriteSDCardPermissionNeeded() {
        val sdCardPathResolver = SdCardPathResolver(context!!)
        if (sdCardPathResolver.hasPermission() != true) {
            sessionThread!!.writeString("550 Need SD Card permissions\r\n")
        } else {
            sessionThread!!.writeString(OVERWRITE_ERROR)
        }
    }

    /**
     * Returns (reply, stop). The checks run in order: chroot first so nothing is touched outside
     * the root, then directory, then deleting an existing file when not appending so the later
     * FileOutputStream starts empty. The data socket is opened only after all of them pass.
     * Example: STOR of an existing file whose delete fails gives ("451 Couldn't truncate file",
     * true).
     */
    private fun checkOpenFileOrAnyOtherIssueWillOccurOrNot(
        storeFile: File, paramString: String, append: Boolean
    ): Pair<String?, Boolean> {
        var haveToReturnRun = false
        var errString: String? = null
        if (violatesChroot(storeFile)) {
            errString = "550 Invalid name or chroot violation\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        if (storeFile.isDirectory) {
            errString = "451 Can't overwrite a directory\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        try {
            if (storeFile.exists()) {
                if (!append) {
                    if (!storeFile.delete()) {
                        errString = "451 Couldn't truncate file\r\n"
                        haveToReturnRun = true
                        return Pair(errString, haveToReturnRun)
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            errString = "451 Couldn't open file $paramString aka " +
                    storeFile.canonicalPath + " for writing"

            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        if (!sessionThread!!.startUsingDataSocket()) {
            errString = "425 Couldn't open data socket\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        return Pair(errString, haveToReturnRun)
    }

    /**
     * Runs the same chroot and directory checks on the File, then finds or creates the target
     * through the SD card DocumentFile tree and opens outputStream on it.
     */
    private fun checkOpenFileOrAnyOtherIssueWillOccurOrNotSdCard(
        storeFile: File,
        param: String,
        append: Boolean
    ): SdCardStoreCheck {
        val result = SdCardStoreCheck(null, false, false)
        if (violatesChroot(storeFile)) {
            result.errorStr = "550 Invalid name or chroot violation\r\n"
            result.haveToReturnRun = true
            return result
        }
        if (storeFile.isDirectory) {
            result.errorStr = "451 Can't overwrite a directory\r\n"
            result.haveToReturnRun = true
            return result
        }
        try {
            val documentRootFile = SdCardPathResolver(context!!).getRootDocumentFile()
            // Example: "music/a.mp3" gives ["music", "a.mp3"]; the last element is always taken as
            // the file name.
            val data = param.split("/").toTypedArray()
            Log.d(TAG, "doStorOrAppe: data list " + data.size)
            // A null root leaves documentFile null, so docFile!! below throws and the
            // NullPointerException branch answers with the SD card permission or overwrite reply. A
            // path with no directory part is stored in the root.
            val documentFile: DocumentFile? = createDirectoryInSdCard(data, documentRootFile)
            var docFile: DocumentFile? = null
            if (documentFile != null) {
                docFile = documentFile.findFile(data[data.size - 1])
            }
            // For STOR an existing document is deleted and then created again, so writing starts
            // from an empty file; if the delete fails the reply is 451.
            if (!append) {
                if (docFile != null) {
                    if (docFile.delete()) {
                        docFile = null
                    } else {
                        result.errorStr = "451 Couldn't truncate file\r\n"
                        result.haveToReturnRun = true
                        return result
                    }
                }
            }
            if (docFile == null) {
                docFile =
                    if (documentFile != null) documentFile.createFile(
                        "any",
                        data[data.size - 1]
                    ) else null
            }
            val resolver = context!!.contentResolver
            // Mode "wa" appends, so APPE continues the existing document, while a document that
            // was just created is written from its start.
            outputStream = resolver.openOutputStream(docFile!!.uri, "wa")
        } catch (e: FileNotFoundException) {
            result.errorStr = "451 Couldn't open file\r\n"
            result.haveToReturnRun = true
            return result
        } catch (e: NullPointerException) {
            // This branch writes its own reply, so replySent tells the caller to stop without
            // replying again.
            checkAndWriteSDCardPermissionNeeded()
            result.replySent = true
            return result
        }
        // The data socket is opened only once the output stream is ready.
        if (!sessionThread!!.startUsingDataSocket()) {
            result.errorStr = "425 Couldn't open data socket\r\n"
            result.haveToReturnRun = true
        }
        return result
    }

    /**
     * Closing runs on the IO dispatcher. A failed close is only logged and does not change the
     * reply, which is chosen as in checkAndUpdateFileLog.
     */
    private suspend fun closeOutputStreamAndSendMsgSDCard(errString: String?) {
        try {
            withContext(AppDispatchers.ioDispatcher) {
                outputStream?.close()
            }
            Log.d(TAG, "doStorOrAppe_: ")
        } catch (e: IOException) {
            Log.d(TAG, "doStorOrAppe: " + e.localizedMessage)
        }

        if (errString != null) {
            sessionThread!!.writeString(errString)
            fileLog?.status = 2
            Log.d(TAG, "doStorOrApe: $errString")
        } else sessionThread!!.writeString(ERROR_226_COMPLETED_TRANSMISSION)
        saveLogFile(errString)
    }

    /**
     * Returns the folder that should hold the file. Example: ["a", "b", "f.txt"] yields root/a/b,
     * making a and b when absent. A null root, or a createDirectory call that returns null, leaves
     * null for every later step.
     */
    private fun createDirectoryInSdCard(
        list: Array<String>,
        documentRootFile: DocumentFile?
    ): DocumentFile? {
        var documentFile: DocumentFile? = documentRootFile
        // The last element is the file name, so it is skipped here; empty elements from leading or
        // doubled slashes are ignored. Each folder is looked up, or made, in the one before it.
        for (i in 0 until list.size - 1) {
            val element = list[i]
            if (element.isNotEmpty()) {
                val parent = documentFile
                if (parent != null) {
                    documentFile = parent.findFile(element)
                }
                if (documentFile == null) {
                    documentFile = parent?.createDirectory(element)
                }
            }
            Log.d(TAG, "doStorOrAppe: $element")
        }

        return documentFile
    }

    /**
     * A row found by getLogFile is reused with its path refreshed and operationCompleted reset to
     * 0. Otherwise a failed row or a new FileLog is used, and saveLogFile inserts it when its id
     * is 0. Both lookups get only the file name, not its path.
     */
    private suspend fun initLogFile(storeFile: File) {
        val fileLog = getLogFile(storeFile.name)
        if (fileLog != null) {
            this.fileLog = fileLog
            this.fileLog?.let {
                it.filePath = storeFile.absolutePath
                it.operationCompleted = 0
            }
            return
        }
        this.fileLog = getFailedFile(storeFile.name) ?: FileLog(
            storeFile.name,
            storeFile.absolutePath,
            false,
            0
        )
    }

    /**
     * Read result codes: -1 is the normal end and gives (null, true) and so "226"; 0 gives 426; -2
     * gives 425; any other count is written. A write or flush IOException stops the loop with 451.
     */
    private fun receiveOrWriteDataInternalStorage(
        buffer: ByteArray,
        fileOutputStream: FileOutputStream?
    ): Pair<String?, Boolean> {
        var errString: String? = null
        var haveToReturnRun = false
        val numRead = sessionThread!!.receiveFromDataSocket(buffer)
        if (numRead == -1) {
            // normal end of transfer
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        } else if (numRead == 0) {
            errString = "426 Couldn't receive data\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        } else if (numRead == -2) {
            errString = "425 Could not connect data socket\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        try {
            writeDataToOutputStreamInternalStorage(buffer, numRead, fileOutputStream)
            fileOutputStream!!.flush()
        } catch (e: IOException) {
            errString = "451 File IO problem. Device might be full.\r\n"
            haveToReturnRun = true
            Log.d(TAG, "doStorOrAppe: " + e.message)
        }
        return Pair(errString, haveToReturnRun)
    }

    /**
     * In ASCII mode each carriage return is dropped by writing the bytes between them. Example:
     * "ab\r\ncd" with numRead 6 writes "ab", sets j to 3, then writeDataToOutputStreamSdCard
     * writes "\ncd" from 3 to 6.
     */
    private fun receiveOrWriteToSdCard(buffer: ByteArray): Pair<String?, Boolean> {
        var errString: String? = null
        var haveToReturnRun = false
        val numRead = sessionThread!!.receiveFromDataSocket(buffer)
        if (numRead == -2) {
            errString = "425 Could not connect data socket\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        } else if (numRead == -1) {
            // normal end of transfer
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        } else if (numRead == 0) {
            errString = "426 Couldn't receive data\r\n"
            haveToReturnRun = true
            return Pair(errString, haveToReturnRun)
        }
        try {
            if (sessionThread!!.isBinaryMode) {
                outputStream!!.write(buffer, 0, numRead)
            } else {
                var i = 0
                var j = 0
                while (i < numRead) {
                    if (buffer[i] == 13.toByte()) {
                        outputStream!!.write(buffer, j, i - j)
                        j = i + 1
                    }
                    i++
                }
                Log.d(TAG, "doStorOrApe: $i")
                writeDataToOutputStreamSdCard(buffer, numRead, j, i)
            }
            // Flushing after each chunk pushes the bytes out before the next read.
            outputStream?.flush()


        } catch (e: IOException) {
            errString = "451 File IO problem. Device might be full.\r\n"
            haveToReturnRun = true
            Log.d(TAG, "doStorOrAppe: elem" + e.message)
        }
        return Pair(errString, haveToReturnRun)
    }

    /**
     * Internal storage flow: checks, "150", a read/write loop until the stop flag, then one
     * closing reply and log save.
     */
    private suspend fun storeOrAppendWhenStorageModeIsInternalStorage(
        paramString: String,
        append: Boolean
    ) {
        Log.d(TAG, "\n\ndoStorOrAppe param : $paramString $append")
        var errString: String?
        val file = inputPathToChrootedFile(sessionThread!!.workingDir, paramString)
        Log.d(TAG, "doStorOrAppe: File Name ${file.name}")
        // The log row is set up before the checks, so a rejected command still has a row to mark
        // failed.
        initLogFile(file)
        val resultPair = checkOpenFileOrAnyOtherIssueWillOccurOrNot(file, paramString, append)
        errString = resultPair.first
        var haveToReturnRun = resultPair.second
        if (!haveToReturnRun) {
            sessionThread!!.writeString("150 Data socket ready\r\n")
            if (sessionThread!!.isBinaryMode) {
                Log.d(TAG, "doStorOrAppe: Binary")
            } else {
                Log.d(TAG, "doStorOrAppe: ascii")
            }
            // One 500 KiB buffer is reused for every read of this command.
            val buffer = ByteArray(500 * 1024)
            try {

                // The stream opens in append mode for APPE, and use closes it when the loop ends
                // or throws.
                SentryFileOutputStream.Factory.create(FileOutputStream(file, append), file, append).use { fos ->
                    while (true) {
                        val resultPair1 = receiveOrWriteDataInternalStorage(buffer, fos)
                        errString = resultPair1.first
                        val breakLoop = resultPair1.second
                        if (breakLoop)
                            break
                    }

                }
            } catch (e: IOException) {
                // The file could not be opened (or closed), so the transfer is reported failed.
                errString = "451 Couldn't open file\r\n"
                Log.d(TAG, "doStorOrAppe: ${e.message}")
            }
        }
        // Runs for every outcome, including failed checks, so exactly one closing reply is sent.
        checkAndUpdateFileLog(errString)
    }

    private suspend fun storeOrAppendWhenStorageModeIsSdCard(
        paramString: String,
        append: Boolean
    ) {
        var haveToReturnRun = false
        // Every "SD>/" is removed. Example: "SD>/music/a.mp3" becomes "music/a.mp3", which is
        // resolved against the working directory.
        val param = paramString.replace(Regex("SD>/"), "")
        val file = inputPathToChrootedFile(sessionThread!!.workingDir, param)
        var errString: String?
        initLogFile(file)
        // Each command has its own outputStream, so sessions storing at the same time keep apart.
        outputStream = null
        var resultSDCard: SdCardStoreCheck =
            checkOpenFileOrAnyOtherIssueWillOccurOrNotSdCard(file, param, append)
        errString = resultSDCard.errorStr
        if (!resultSDCard.haveToReturnRun) {
            // The permission reply was already sent, so the command ends here without "150" and
            // without saving the log; doStorOrAppe still closes the data socket.
            if (resultSDCard.replySent) {
                return
            }
            sessionThread!!.writeString("150 Data socket ready\r\n")
            val buffer = ByteArray(500 * 1024)
            while (true) {
                val resultPair1 = receiveOrWriteToSdCard(buffer)
                errString = resultPair1.first
                haveToReturnRun = resultPair1.second
                if (haveToReturnRun) break
            }
        }
        // Also runs when the checks failed, closing any opened stream and sending the single
        // closing reply.
        closeOutputStreamAndSendMsgSDCard(errString)
    }

    /**
     * In ASCII mode k marks the start of the current segment and j becomes numRead once a byte
     * that is not CR is seen. Example: "ab\r\ncd" writes [0,2) "ab" at the CR, k becomes 3, and
     * the tail [3,6) "\ncd" follows. For "\r\r", j stays 0 and nothing is written.
     */
    private fun writeDataToOutputStreamInternalStorage(
        buffer: ByteArray,
        numRead: Int,
        fileOutputStream: FileOutputStream?
    ) {
        if (sessionThread!!.isBinaryMode) {
            fileOutputStream?.write(buffer, 0, numRead)
        } else {
            // ASCII mode: carriage returns are left out of the written data
            var i = 0
            var k: Int
            var j: Int
            // Sets both j and k to 0.
            k = 0.also { j = it }
            while (i < numRead) {
                if (buffer[i] == 13.toByte()) {
                    fileOutputStream?.write(buffer, k, i - k)
                    k = i + 1
                } else j = numRead
                i++
            }
            if (k < j) {
                fileOutputStream!!.write(buffer, k, j - k)
            }
        }
    }

    /**
     * Writes the tail after the last carriage return; endPos is numRead, as its caller passes it.
     */
    private fun writeDataToOutputStreamSdCard(
        buffer: ByteArray,
        numRead: Int,
        startPos: Int,
        endPos: Int
    ) {
        if (startPos < numRead) {
            outputStream!!.write(buffer, startPos, endPos - startPos)
        }
    }


    /**
     * Entry point for both commands: append selects APPE behaviour and false selects STOR.
     */
    suspend fun doStorOrAppe(paramString: String, append: Boolean) {
        storeData = PrefsStore(
            context!!, "Mobile_To_PC_File_Transfer",
            "PCtoMobile"
        )
        Log.d(TAG, "\n\ndoStorOrAppe: param : $paramString Append : $append")
        Log.d(TAG, "doStorOrAppe: Storage Mode : " + sessionThread!!.storageMode)
        Log.d(TAG, "doStorOrAppe: Working Dir Path :" + sessionThread!!.workingDir)
        // An empty name gets the 451 overwrite reply and a closed data socket, with no log row.
        if (paramString.isEmpty()) {
            sessionThread!!.writeString(OVERWRITE_ERROR)
            sessionThread!!.closeDataSocket()
            return
        } else if (paramString.startsWith("SD>") && sessionThread!!.storageMode == 0) {
            val path: String = storeData.getString(
                "sd_card_path_",
                "storage/emulated/0"
            )!!
            Globals.chRootDir = File(path)
            sessionThread!!.storageMode = 1
            sessionThread!!.workingDir = Globals.getChRootDir(context, sessionThread!!.storageMode)
        }
        if (sessionThread!!.storageMode == 1) {
            storeOrAppendWhenStorageModeIsSdCard(paramString, append)
        } else {
            storeOrAppendWhenStorageModeIsInternalStorage(paramString, append)
        }
        // Runs after either path, including the early return after a permission reply.
        sessionThread!!.closeDataSocket()
        Log.d(TAG, "STOR finished")
    }
}
