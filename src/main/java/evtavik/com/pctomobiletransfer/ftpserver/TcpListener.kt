package evtavik.com.pctomobiletransfer.ftpserver

import android.content.Context
import android.util.Log
import app.main.AppDispatchers
import io.sentry.android.core.SentryLogcatAdapter
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TcpListener.kt
 * a listener with listens for TCP connections (incoming FTP client sessions)
 * We maintain a reference to the parent so we can notify it
 * when a session has started.
 */
class TcpListener(
    private val context: Context,
    private val listenSocket: ServerSocket,
    private val ftpServerService: FTPServerService
) : CoroutineScope by CoroutineScope(AppDispatchers.ioDispatcher + SupervisorJob()){


    /** Stop the listener  */
    fun quit() {
        try {
            // Closing the socket makes the blocked accept() in startListening throw, which is what
            // ends the loop; isActive alone cannot interrupt a waiting accept().
            listenSocket.close()
        } catch (e: Exception) {
            SentryLogcatAdapter.d(TAG, "quit: ${e.localizedMessage}")
        }
    }

    fun startListening(){
        launch {
            try {
                while (isActive) {
                    Log.d(TAG, "run:")
                    // Blocks until a client connects, so isActive is only rechecked between
                    // connections.
                    val clientSocket: Socket = listenSocket.accept()
                    Log.d(TAG, "run: clientSocket = ${clientSocket.inetAddress}")
                    val sessionThread = SessionThread(
                        context,
                        clientSocket,
                        NormalDataSocketFactory(),
                        SessionThread.Source.LOCAL
                    )
                    sessionThread.startSession()
                    Log.d(TAG, "SessionThread run: session is started")

                    // Register this new session with the parent
                    ftpServerService.registerSessionThread(sessionThread)
                }
            } catch (e: Exception) {
            // Any failure, including the close from quit(), ends the loop for good; no further
            // connections are accepted.
            Log.d(TAG, "run: in catch e = ${e.localizedMessage}")
            }
        }
    }
    companion object {
        private const val TAG = "TcpListener"
    }
}
