/*
 * Runs one FTP control connection as a coroutine on the IO dispatcher. startSession reads command
 * lines from the socket and passes each one to FtpCmd.dispatchCommand, which calls back here to
 * send replies, report password results and move data. A data transfer goes in this order: onPasv
 * or onPort, then startUsingDataSocket, then the send or receive methods, then closeDataSocket.
 * When the client goes away, the session broadcasts the waiting state, marks log entries still at
 * status 0 with status 2, and closes both sockets. The companion flag CHANGE_STATUS is shared by
 * every session.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.content.Context
import android.content.Intent
import android.util.Log.d

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.main.AppDispatchers
import app.main.AppUtils

import evtavik.com.pctomobiletransfer.transferLog.FileLogDatabase

import app.filelist.FileLog

import io.sentry.android.core.SentryLogcatAdapter

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The scope uses a SupervisorJob, so cancel() in closeSocket or interrupt stops this session's
 * coroutine without touching any parent job.
 */
class SessionThread(
    var context: Context?,
    private val cmdSocket: Socket?,
    private val dataSocketFactory: DataSocketFactory,
    private val source: Source,
) : CoroutineScope by CoroutineScope(AppDispatchers.ioDispatcher + SupervisorJob()) {

    /**
     * Only LOCAL sessions send the 220 banner; PROXY sessions start reading commands straight
     * away.
     */
    private val sendWelcomeBanner: Boolean = (source == Source.LOCAL)
    /**
     * Set only in the finally block of the session coroutine. It is volatile because hasFinished
     * may be called from other threads.
     */
    @Volatile
    var completed: Boolean = false
        private set

    var isAuthenticated: Boolean = false
        private set
    /**
     * Counts rejected passwords for LOCAL sessions only. Because the check is ++authFails > 3,
     * failures one to three keep the socket open and the fourth closes it.
     */
    private var authFails: Int = 0
    private var dataSocket: Socket? = null
    private var dataOutputStream: OutputStream? = null

    /**
     * The setter needs a non-null file and stores its canonical absolute form. If that lookup
     * throws IOException, the previous directory is kept.
     */
    var workingDir: File? = Globals.chRootDir
        set(value) {
            try {
                field = value!!.canonicalFile.absoluteFile
            } catch (e: IOException) {
                d(TAG, "SessionThread canonical error")
            }
        }
    var renameFrom: File? = null
    /**
     * Used by writeString and sendViaDataSocket(String) to turn text into bytes.
     */
    var encoding: String = "UTF-8"
    var isBinaryMode = false
    var renameFromPath: String? = null

    /**
     * Sets status 2 and flag 1 on each log and saves it
     */
    private suspend fun checkAndSetFailedFileLogs(fileLogDatabase: FileLogDatabase, fileLogs: List<FileLog?>?) {

        d(TAG,"run: ClientDisconnected 244")
        d(TAG,"update Notification: 1 size - " + fileLogs?.size)
        // Each non-null entry gets status 2 and operationCompleted 1 and is upserted. If one entry
        // throws, it is logged and the loop moves on to the next.
        fileLogs?.forEach {
            try {

                it?.status = 2;
                it?.operationCompleted = 1
                if (it != null) fileLogDatabase.dao.upsert(it);

                d(TAG, "updateLogFile: " + it?.fileName + " " + it?.id)
            }catch (e:Exception){
               d(TAG,"run: ${e.message}")
            }

        }

        d("gddsessionthread","authAttempt: cloase $CHANGE_STATUS")

        // Runs once, after every entry has been handled, even when the list is null or empty.
        AppUtils.updateClients()

        d(TAG,"readLine gave null, quitting")
    }

    /**
     * Requires cmdSocket to be non-null. It reports the local address of the control connection.
     */
    val dataSocketPasvIp: InetAddress
        get() {
            return cmdSocket!!.localAddress
        }

    /**
     * true sends the connected action and false sends the waiting action. Nothing is sent when
     * context is null.
     */
    private fun sendBroadcastCall(status: Boolean) {
        context?.let {
            val intent = Intent(
                if (status) "pctomobile.action_update_connected"
                else "pctomobile.action_update_waiting_for_client"
            )
            LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
        }
    }

    /**
     * A new buffered wrapper is made on every call and flushed before returning, so no bytes stay
     * buffered between replies. A write failure closes the whole session.
     */
    private fun writeBytes(theBytes: ByteArray) {
        try {
            val os = BufferedOutputStream(cmdSocket!!.getOutputStream(), 65536)
            os.write(theBytes)
            os.flush()
        } catch (e: IOException) {
            d(TAG, "writeBytes: in catch e = " + e.localizedMessage)
            d(TAG,"writeBytes: closing socket from session thread 296")
            closeSocket()
        }
    }

    /**
     * The setter only logs the change. It does not update the companion storageMode.
     */
    var storageMode: Int = STORAGE_MODE_INTERNAL_STORAGE
        set(Mode) {
            field = Mode
            d(TAG, "setStorageMode: $storageMode")
        }

    /**
     * Pass true if a password is authenticated, otherwise false
     *
     * @param authenticated
     */
    fun authAttempt(authenticated: Boolean) {

        // Clients are refreshed only when the shared flag was false before this call, for example
        // on the first successful login.
        if(!CHANGE_STATUS) {
            d("gddauth","authAttempt: $authenticated")
            AppUtils.updateClients()
        }

        CHANGE_STATUS = authenticated

        sendBroadcastCall(authenticated)


        d(TAG, "authAttempt:  $authenticated")
        if (authenticated) {
            isAuthenticated = true
        } else {
            // A PROXY session is closed on its first failed password, without using authFails.
            if (source == Source.PROXY) {
                d(TAG,"authAttempt: closing socket from session thread 329")
                closeSocket()
            } else if (++authFails > 3) {
                d(TAG,"authAttempt: closing socket from session thread 329")
                closeSocket()
            }
        }
    }

    fun closeDataSocket() {
        d(TAG, "Closing data socket")
        // The stream and the socket are closed in separate try blocks. A failure closing the
        // stream still lets the socket close, and both fields are nulled either way.
        try {
            if (dataOutputStream != null) {
                dataOutputStream!!.close()
            }
        } catch (e: IOException) {
            d(TAG,"closeDataSocket: in catch " + e.message)
        } finally {
            dataOutputStream = null
        }
        try {
            if (dataSocket != null) {
                dataSocket!!.close()
            }
        } catch (e: IOException) {
            SentryLogcatAdapter.d(TAG, "closeDataSocket: e = " + e.localizedMessage)
        } finally {
            dataSocket = null
        }
    }

    fun closeSocket() {
        d(TAG, "closeSocket: ")
        // Cancels the scope before closing the socket. Closing the socket makes the blocked
        // readLine throw, and the loop turns that into null, which ends it.
        cancel()
        try {
            if (cmdSocket != null) {
                cmdSocket.close()
            }
        } catch (e: IOException) {
            // Close failures are ignored
        }
    }

    /**
     * True only after the scope has been cancelled and the session's finally block has set
     * completed.
     */
    fun hasFinished(): Boolean {
        return (!isActive && completed)
    }

    fun interrupt() {
         cancel()
    }

    fun onPasv(): Int {
        return dataSocketFactory.onPasv()
    }

    fun onPort(remoteAddr: InetAddress?, remotePort: Int): Boolean {
        return dataSocketFactory.onPort(remoteAddr, remotePort)
    }

    /**
     * Returns -2 when there is no socket or it is not connected, and -1 at end of stream.
     * Otherwise it returns the byte count, for example 512 for a full 512-byte read. If reading
     * throws, count is still 0 and 0 is returned.
     */
    fun receiveFromDataSocket(buf: ByteArray): Int {
        val returnVal: Int
        returnVal = -1
        if (dataSocket == null) {
            d(TAG, "Can't receive from null dataSocket")
            return -2
        }
        if (!dataSocket!!.isConnected) {
            d(TAG, "Can't receive from unconnected socket")
            return -2
        }
        var count = 0
        try {
            var inputStream: InputStream?
            inputStream = dataSocket!!.getInputStream()
            if (inputStream != null) count = inputStream.read(buf, 0, buf.size)
            if (count == -1) return returnVal
        } catch (e: IOException) {
            d(TAG, "Error reading data socket")
        } catch (e: NullPointerException) {
            d(TAG, "Error reading data socket")
        }
        return count
    }

    fun sendViaDataSocket(string: String): Boolean {
        var sent = false
        try {
            // An unknown or illegal charset name raises an IllegalArgumentException subtype, so
            // the method returns false without sending anything.
            val encodingToUse = Charset.forName(encoding)
            val bytesToSend = string.toByteArray(encodingToUse)
            d(TAG, "Using data connection encoding: $encoding")
            sent = sendViaDataSocket(bytesToSend, bytesToSend.size)
        } catch (e: IllegalArgumentException) {
            d(TAG, "Unsupported encoding for data socket send e = " + e.localizedMessage)
            sent = false
        }
        return sent
    }

    fun sendViaDataSocket(bytes: ByteArray?, len: Int): Boolean {
        return sendViaDataSocket(bytes, 0, len)
    }

    fun sendViaDataSocket(bytes: ByteArray?, start: Int, len: Int): Boolean {
        if (dataOutputStream == null) {
            d(TAG, "Can't send via null dataOutputStream")
            return false
        }
        // A zero-length send succeeds even though nothing is written.
        if (len == 0) {
            //This is not an error
            return true
        }
        try {
            dataOutputStream!!.write(bytes, start, len)
            return true
        } catch (e: IOException) {
            d(TAG, "sendViaDataSocket: " + e.localizedMessage)
        }
        return false
    }

    fun startSession() {
         launch{
             // The banner goes out before the first read, so the client sees it before any command
             // is answered.
             if (sendWelcomeBanner) {
                 writeString("220 PCtoMobile " + Util.getVersion() + " ready\n")
             }

             try {
                 try {
                     BufferedReader(
                         InputStreamReader(cmdSocket!!.getInputStream()),
                         16384 //16K buffer
                     ).use { reader ->
                         var currentLine: String? = null

                         // The loop ends when readLine returns null, meaning the client closed the
                         // connection cleanly, or throws because the connection dropped; both go on
                         // to the disconnect handling below.
                         while ((try { reader.readLine() } catch (e: IOException) { null }).also { currentLine = it } != null) {
                             // Passwords are not written to the log
                             val loggedLine = if (currentLine?.startsWith("PASS", ignoreCase = true) == true) "PASS ****" else currentLine
                             d(TAG, "Received line from client: $loggedLine")
                             // The dispatched command may reply, authenticate or close the socket
                             // before the next line is read.
                             FtpCmd.dispatchCommand(this@SessionThread, currentLine!!)
                         }

                         // Reached on a clean disconnect or a dropped read. The shared flag is
                         // reset so the next authAttempt refreshes clients.
                         CHANGE_STATUS = false
                         d(TAG,"run: ClientDisconnected 244")
                         sendBroadcastCall(false)
                         // Requires a non-null context. If it is null, the exception skips log
                         // marking but the finally block still runs.
                         val database = FileLogDatabase.getDatabase(context!!)
                         d(TAG,"run: ClientDisconnected 247")
                         // Entries still at status 0 when the client leaves are passed to
                         // checkAndSetFailedFileLogs.
                         val fileLogs = database.dao.findByStatus(0)
                         checkAndSetFailedFileLogs(database, fileLogs)
                     }
                 } catch (e: IOException) {
                      d(TAG,"run: Connection was dropped " + e.localizedMessage)
                 }
             } finally {
                 // This runs on every exit path, including exceptions that are not caught. So
                 // completed is always set and both sockets are released.
                 completed = true
                 d(TAG,"run: closing socket from session thread 243")
                 closeSocket()
                 closeDataSocket()
             }
         }
    }

    fun startUsingDataSocket(): Boolean {
        try {
            // Returns the socket prepared by the earlier onPasv or onPort call.
            dataSocket = dataSocketFactory.onTransfer()
            if (dataSocket == null) {
                d(TAG, "dataSocketFactory.onTransfer() returned null")
                return false
            }
            dataOutputStream = dataSocket!!.getOutputStream()
            return true
        } catch (e: IOException) {
            d(
                TAG, "IOException getting OutputStream for data socket in catch e = "
                        + e.localizedMessage
            )
            // Only the socket field is cleared here. dataOutputStream keeps whatever value it had
            // before.
            dataSocket = null
            return false
        }
    }

    fun writeString(str: String) {
        var bytes: ByteArray
        try {
            val encodingToUse = Charset.forName(encoding)
            bytes = str.toByteArray(encodingToUse)
            d(TAG, "writeString: $str")
        } catch (e: IllegalArgumentException) {
            d(
                TAG, "Unsupported encoding: " + encoding + " in catch e = "
                        + e.localizedMessage
            )
            // Falls back to UTF-8, so a reply is always sent even when encoding holds an unknown
            // charset name.
            bytes = str.toByteArray(Charsets.UTF_8)
        }
        writeBytes(bytes)
    }

    enum class Source {
        LOCAL,
        PROXY
    }

    companion object {
        const val STORAGE_MODE_INTERNAL_STORAGE: Int = 0
        const val STORAGE_MODE_SD_CARD: Int = 1

        private const val TAG = "SessionThread"

        /**
         * Shared by all sessions. It becomes true after a successful password and false after a
         * failed one or a disconnect.
         */
        var CHANGE_STATUS: Boolean = false

        /**
         * A separate value from the instance storageMode property. The setter above never writes
         * it.
         */
        var storageMode: Int = 0
    }
}
