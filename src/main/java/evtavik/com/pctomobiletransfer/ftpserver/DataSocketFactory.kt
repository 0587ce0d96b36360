package evtavik.com.pctomobiletransfer.ftpserver

import java.net.InetAddress
import java.net.Socket

/**
 * Makes the data connection of one session. PASV and PORT prepare it, and the transfer command
 * then takes the connected socket from onTransfer.
 */
abstract class DataSocketFactory {

    /**
     * Prepares a passive connection and returns the port the client must connect to, or 0 on
     * failure.
     */
    abstract fun onPasv(): Int

    /**
     * Notes the client's address and port for an active connection; false when that is not
     * possible.
     */
    abstract fun onPort(remoteAddr: InetAddress?, remotePort: Int): Boolean

    /**
     * Returns the connected data socket, or null when none could be made.
     */
    abstract fun onTransfer(): Socket?
}
