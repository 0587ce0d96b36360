/*
 * Answers NLST by passing the request to the shared listing code, which uses makeLine for each
 * entry; here each line carries only the file's name.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.File

class CmdNLST(sessionThread: SessionThread?, private val input: String) :
    CmdAbstractListing(sessionThread, CmdNLST::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        sendListing(input)
    }

    // Names only, one a line
    override fun makeLine(file: File): String {
        return file.name + "\r\n"
    }

    companion object {
        private const val TAG = "CmdNLST"
    }
}
