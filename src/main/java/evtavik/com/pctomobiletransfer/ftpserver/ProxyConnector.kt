package evtavik.com.pctomobiletransfer.ftpserver

import android.content.Context
import android.util.Log
import app.main.AppDispatchers
import evtavik.com.pctomobiletransfer.R
import ftp.home.HomeFragment
import prefs.PrefsStore
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The connection for type 3 ("internet"). The phone keeps one connection to the relay, which
 * gives it the user id shown on the home screen and hands over each PC client that logs in with
 * that id. Each client then runs as a PROXY session on a connection of its own.
 *
 * Lines between phone and relay, ASCII, each ending in "\n":
 * - "HELLO <id>": registers; the id asked for may be empty, and the relay may give another.
 * - "ID <id>" (relay): the user id the PC client gives as USER.
 * - "CLIENT <n>" (relay): PC client n is waiting.
 * - "JOIN <n>", on a new connection: that connection carries client n's commands.
 * - "PASV", on a new connection: the relay answers "PORT <p>", the port on the relay the PC
 *   connects to; the connection then carries that transfer's data.
 */
class ProxyConnector(
    private val context: Context,
    private val ftpServerService: FTPServerService
) : CoroutineScope by CoroutineScope(AppDispatchers.ioDispatcher + SupervisorJob()) {

    enum class State { CONNECTING, CONNECTED, UNREACHABLE }

    @Volatile
    var proxyState: State = State.CONNECTING
        private set

    @Volatile
    private var relaySocket: Socket? = null

    // Set by quit(): a connection made after it is closed at once, so an ended connector never
    // registers
    private var quitting = false

    // "host:port" of the relay, from the relay_address setting
    private val relayAddress: InetSocketAddress by lazy {
        val address = context.getString(R.string.relay_address)
        InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
    }

    fun startProxy() {
        Globals.setProxyConnector(this)
        launch {
            try {
                val socket = connectToRelay()
                if (socket != null && keep(socket)) readRelay(socket)
            } catch (e: IOException) {
                Log.d(TAG, "startProxy: ${e.localizedMessage}")
            } finally {
                // Unreachable, or the connection ended: this connector is done, and the service's
                // check starts a new one.
                proxyState = State.UNREACHABLE
                quit()
                this@ProxyConnector.cancel()
            }
        }
    }

    /** Closes the relay connection, which ends the blocked read, or the one still being made. */
    fun quit() = synchronized(this) {
        quitting = true
        try {
            relaySocket?.close()
        } catch (e: IOException) {
            Log.d(TAG, "quit: ${e.localizedMessage}")
        }
    }

    // The new connection becomes the relay connection, unless the connector was quit or cancelled
    // while it connected.
    private fun keep(socket: Socket): Boolean = synchronized(this) {
        if (quitting || !isActive) closeQuietly(socket) else relaySocket = socket
        relaySocket === socket
    }

    /**
     * A few tries; between them the state is UNREACHABLE, so the home screen shows that the
     * relay is being retried.
     */
    private suspend fun connectToRelay(): Socket? {
        for (attempt in 1..CONNECT_ATTEMPTS) {
            val socket = Socket()
            try {
                socket.connect(relayAddress, CONNECT_TIMEOUT_MS)
                return socket
            } catch (e: IOException) {
                Log.d(TAG, "connectToRelay: ${e.localizedMessage}")
                closeQuietly(socket)
                proxyState = State.UNREACHABLE
                if (attempt < CONNECT_ATTEMPTS) delay(RETRY_DELAY_MS)
            }
        }
        return null
    }

    private fun readRelay(socket: Socket) {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.US_ASCII))
        // The id from an earlier connection is asked for again, so it stays the same.
        writeLine(socket, "HELLO " + (pre ?: ""))
        while (isActive) {
            val line = reader.readLine() ?: break
            when {
                line.startsWith("ID ") -> onUserId(line.substring(3).trim())
                line.startsWith("CLIENT ") -> startClientSession(line.substring(7).trim())
            }
        }
    }

    private fun onUserId(userId: String) {
        Log.d(TAG, "onUserId: $userId")
        proxyState = State.CONNECTED
        pre = userId
        PrefsStore(context, "Mobile_To_PC_File_Transfer", "PCtoMobile").putString("username", userId)
        HomeFragment.getUsernameLiveData().postValue(userId)
    }

    private fun startClientSession(clientId: String) {
        launch {
            val socket = Socket()
            try {
                socket.connect(relayAddress, CONNECT_TIMEOUT_MS)
                writeLine(socket, "JOIN $clientId")
                // The relay has already greeted the client, so the session sends no banner.
                val sessionThread = SessionThread(
                    context,
                    socket,
                    RelayDataSocketFactory(),
                    SessionThread.Source.PROXY
                )
                sessionThread.startSession()
                ftpServerService.registerSessionThread(sessionThread)
            } catch (e: IOException) {
                Log.d(TAG, "startClientSession: ${e.localizedMessage}")
                closeQuietly(socket)
            }
        }
    }

    /**
     * Data connections through the relay. Only passive mode is relayed: the relay opens the port
     * the PC connects to, and the phone connects out to the relay.
     */
    private inner class RelayDataSocketFactory : DataSocketFactory() {
        private var dataSocket: Socket? = null

        override fun onPasv(): Int {
            dataSocket?.let { closeQuietly(it) }
            dataSocket = null
            val socket = Socket()
            return try {
                socket.connect(relayAddress, CONNECT_TIMEOUT_MS)
                writeLine(socket, "PASV")
                val reply = readLine(socket)
                if (!reply.startsWith("PORT ")) throw IOException("relay answered $reply")
                val port = reply.substring(5).trim().toInt()
                dataSocket = socket
                port
            } catch (e: Exception) {
                Log.d(TAG, "onPasv: ${e.localizedMessage}")
                closeQuietly(socket)
                0
            }
        }

        override fun onPort(remoteAddr: InetAddress?, remotePort: Int): Boolean {
            return false
        }

        override fun onTransfer(): Socket? {
            val socket = dataSocket
            dataSocket = null
            return socket
        }
    }

    companion object {
        private const val TAG = "ProxyConnector"
        private const val CONNECT_ATTEMPTS = 3
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val RETRY_DELAY_MS = 5000L

        // The user id the relay gave, shown on the home screen
        var pre: String? = ""

        private fun writeLine(socket: Socket, line: String) {
            val out = socket.getOutputStream()
            out.write("$line\n".toByteArray(Charsets.US_ASCII))
            out.flush()
        }

        // Byte by byte, so nothing after the line is taken from the data that follows it
        private fun readLine(socket: Socket): String {
            val input = socket.getInputStream()
            val line = StringBuilder()
            while (true) {
                val b = input.read()
                if (b == -1) throw IOException("relay closed the connection")
                if (b == '\n'.code) return line.toString()
                line.append(b.toChar())
            }
        }

        private fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (e: IOException) {
                Log.d(TAG, "closeQuietly: ${e.localizedMessage}")
            }
        }
    }
}
