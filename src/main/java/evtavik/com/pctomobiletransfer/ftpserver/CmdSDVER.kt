/*
 * Replies to SDVER with a 220 line carrying the app version from Util.getVersion, and ignores any
 * argument.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

internal class CmdSDVER(sessionThread: SessionThread?, logName: String?) :
    FtpCmd(sessionThread!!, logName.toString()) {
    override suspend fun execute() {
        Log.d("CmdSDVER", "run: CmdTest")
        sessionThread.writeString("220 PCtoMobile " + Util.getVersion() + " ready\r\n")
    }
}
