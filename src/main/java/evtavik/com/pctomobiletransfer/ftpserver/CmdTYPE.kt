/*
 * Switches a session between binary and ASCII transfers; CmdRETR reads isBinaryMode to decide
 * whether to turn bare LF into CRLF. Unknown types get 504 and leave the mode as it was.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.util.Locale

class CmdTYPE(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdTYPE::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        // Uppercasing with Locale.ROOT lets "i" or "a n" match regardless of the device's
        // language.
        when (getParameter(input).uppercase(Locale.ROOT)) {
            "I", "L 8" -> {
                sessionThread.isBinaryMode = true
                sessionThread.writeString("200 Binary type set\r\n")
            }
            "A", "A N" -> {
                sessionThread.isBinaryMode = false
                sessionThread.writeString("200 ASCII type set\r\n")
            }
            else -> sessionThread.writeString("504 Command not implemented for that parameter\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdTYPE"
    }
}
