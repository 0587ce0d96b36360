package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import prefs.PrefsStore

class CmdPASS(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdPASS::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        val attempt = getParameter(input, true)
        val storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
        // The code shown on the home screen
        val password = storeData.getString("password", null)
        if (password != null && attempt == password) {
            sessionThread.authAttempt(true)
            sessionThread.writeString("230 Access granted\r\n")
        } else {
            // The reply goes out first, because a failed attempt may close the socket.
            sessionThread.writeString("530 Login incorrect.\r\n")
            sessionThread.authAttempt(false)
        }
    }

    companion object {
        private const val TAG = "CmdPASS"
    }
}
