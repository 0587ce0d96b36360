package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Data connections on the local network: PASV listens on a free port of this device, PORT
 * connects back to the client. The state is cleared after each transfer.
 */
class NormalDataSocketFactory : DataSocketFactory() {

    private var server: ServerSocket? = null
    private var remoteAddr: InetAddress? = null
    private var remotePort: Int = 0

    override fun onPasv(): Int {
        clearState()
        return try {
            val serverSocket = ServerSocket()
            // null binds any free port on every interface
            serverSocket.bind(null)
            server = serverSocket
            serverSocket.localPort
        } catch (e: IOException) {
            Log.d(TAG, "onPasv: ${e.localizedMessage}")
            clearState()
            0
        }
    }

    override fun onPort(remoteAddr: InetAddress?, remotePort: Int): Boolean {
        clearState()
        this.remoteAddr = remoteAddr
        this.remotePort = remotePort
        return true
    }

    override fun onTransfer(): Socket? {
        try {
            val serverSocket = server
            if (serverSocket != null) {
                // Passive: wait for the client to connect
                serverSocket.soTimeout = ACCEPT_TIMEOUT_MS
                return serverSocket.accept()
            }
            val addr = remoteAddr ?: return null
            // Active: connect to the address the client gave with PORT
            val socket = Socket()
            socket.connect(InetSocketAddress(addr, remotePort), CONNECT_TIMEOUT_MS)
            return socket
        } catch (e: IOException) {
            Log.d(TAG, "onTransfer: ${e.localizedMessage}")
            return null
        } finally {
            clearState()
        }
    }

    private fun clearState() {
        try {
            server?.close()
        } catch (e: IOException) {
            Log.d(TAG, "clearState: ${e.localizedMessage}")
        }
        server = null
        remoteAddr = null
        remotePort = 0
    }

    companion object {
        private const val TAG = "NormalDataSocketFactory"
        private const val ACCEPT_TIMEOUT_MS = 20000
        private const val CONNECT_TIMEOUT_MS = 20000
    }
}
