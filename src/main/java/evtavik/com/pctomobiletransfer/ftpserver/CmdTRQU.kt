package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

class CmdTRQU(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdTRQU::class.java.toString()) {

    override suspend fun execute() {
        // The client's transfer-queue notice is only logged; like FSIZ it is always acknowledged.
        Log.d(TAG, "run: ${getParameter(input)}")
        sessionThread.writeString("200 info received\r\n")
    }

    companion object {
        private const val TAG = "CmdTRQU"
    }
}
