/*
 * Moves the session's working directory to its parent. It refuses with a 550 reply when there is
 * no parent, the parent is outside the chroot, the parent is not a directory or it is unreadable,
 * and replies 200 on success.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import java.io.File
import java.io.IOException

internal class CmdCDUP(
    sessionThread: SessionThread?, input: String?
) : FtpCmd(sessionThread!!, input.toString()) {
    override suspend fun execute() {
        // Move the working directory up to its parent
        var msg: String? = null
        val dir: File = sessionThread.workingDir!!
        val parent = dir.parentFile
        if (parent == null) {
            msg = "550 Can't find parent directory\r\n"
        } else if (violatesChroot(parent)) {
            msg = "550 Invalid name or root violation\r\n"
        } else {
            // Preset so that an IOException from canonicalFile leaves this reply in place.
            msg = "550 Invalid path\r\n"
            try {
                val f = parent.canonicalFile
                if (!f.isDirectory) msg = "550 Can't change directory\r\n" else if (f.canRead()) {
                    // A null message selects the 200 success reply below.
                    msg = null
                    sessionThread.workingDir = f
                } else msg = "550 Path access denied\r\n"
            } catch (ioe: IOException) {
                /* canonicalFile sometimes throws IOException */
            }
        }
        if (msg != null) sessionThread.writeString(msg) else sessionThread.writeString("200 CDUP successful\r\n")
    }
}
