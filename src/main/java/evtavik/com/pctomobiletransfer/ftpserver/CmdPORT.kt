/*
 * Parses the six numbers of a PORT request into an IPv4 address and a port and passes them to the
 * session's data socket factory. The reply depends on whether that factory accepts active mode.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.net.InetAddress

class CmdPORT(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdPORT::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        // "h1,h2,h3,h4,p1,p2": the client's address and the port p1 * 256 + p2
        val numbers = getParameter(input).split(",").map { it.trim().toIntOrNull() }
        // Every field must be 0..255, so toByte keeps each address byte and the port stays within
        // 0..65535.
        if (numbers.size != 6 || numbers.any { it == null || it !in 0..255 }) {
            sessionThread.writeString("501 Syntax error in parameters\r\n")
            return
        }
        val address = InetAddress.getByAddress(ByteArray(4) { numbers[it]!!.toByte() })
        // For example, p1 = 195 and p2 = 80 give port 50000.
        val port = numbers[4]!! * 256 + numbers[5]!!
        // A factory can refuse active mode; the relay's factory always returns false, so the
        // client is told to use PASV.
        if (sessionThread.onPort(address, port)) {
            sessionThread.writeString("200 PORT command successful\r\n")
        } else {
            sessionThread.writeString("502 PORT not available, use PASV\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdPORT"
    }
}
