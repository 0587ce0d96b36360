/*
 * Replies to SYST with a fixed "UNIX Type: L8" line, whatever argument the client sends.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

internal class CmdSYST(sessionThread: SessionThread?, input: String?) :
    FtpCmd(sessionThread!!, input.toString()) {
    override suspend fun execute() {
        Log.d("CmdSYST", "run: CmdTest")
        sessionThread.writeString("215 UNIX Type: L8\r\n")
    }
}
