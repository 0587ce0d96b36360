package evtavik.com.pctomobiletransfer.ftpserver

import java.util.Locale

internal class CmdOPTS(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdOPTS::class.java.toString()) {
    override suspend fun execute() {
        // Only UTF8 ON is known; names are then sent and read as UTF-8.
        if (getParameter(input).uppercase(Locale.ROOT) == "UTF8 ON") {
            sessionThread.encoding = "UTF-8"
            sessionThread.writeString("200 OK\r\n")
        } else {
            sessionThread.writeString("501 Option not understood\r\n")
        }
    }
}
