package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

class CmdUSER(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdUSER::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        val param = getParameter(input)
        // Any user name is taken; only the password is checked, by PASS.
        if (param.isEmpty()) {
            sessionThread.writeString("501 Invalid user name\r\n")
        } else {
            sessionThread.writeString("331 Send password\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdUSER"
    }
}
