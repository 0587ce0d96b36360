/*
 * Opens a passive data port through the session and tells the client which address and port to
 * connect to; it replies 502 when onPasv returns 0.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

class CmdPASV(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdPASV::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        val port = sessionThread.onPasv()
        if (port == 0) {
            sessionThread.writeString("502 Couldn't open a port\r\n")
            return
        }
        // h1,h2,h3,h4 are the address bytes (IPv4), p1,p2 the port as port / 256 and port % 256.
        val address = sessionThread.dataSocketPasvIp.address
            .joinToString(",") { (it.toInt() and 0xff).toString() }
        // For example, port 50000 is sent as 195,80, since 195 * 256 + 80 = 50000.
        sessionThread.writeString("227 Entering Passive Mode ($address,${port / 256},${port % 256})\r\n")
    }

    companion object {
        private const val TAG = "CmdPASV"
    }
}
