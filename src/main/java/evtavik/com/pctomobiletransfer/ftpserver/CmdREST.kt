/*
 * Handles the FTP REST command by parsing its argument as a byte offset and storing it in the
 * class-level CmdAbstractStore.offset, replying 350 on success and 501 otherwise.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

class CmdREST(sessionThread: SessionThread?, private val input: String?) : CmdAbstractStore(
    sessionThread, CmdREST::class.java.toString()
) {
    override suspend fun execute() {
        val dataIn = getParameter(input)
        Log.d(TAG, "FILE DELETE: $input CmdTest")
        if (input == null) {
            Log.d(TAG, "Not found")
            sessionThread.writeString("501 File Not Found Or Syntax Error\r\n")
        } else {
            try {
                // Text that is not a whole number, such as "abc", throws here and gets the 501
                // reply from the catch.
                val offset = dataIn.toLong()
                if (offset < 0) {
                    // A negative offset such as "-5" resets the shared offset to 0 before replying
                    // 501.
                    CmdAbstractStore.offset = 0L
                    Log.d(TAG, "Not found 1")
                    sessionThread.writeString("501 File Not Found\r\n")
                } else {
                    Log.d("send", "offset $offset")
                    CmdAbstractStore.offset = offset
                    Log.d(TAG, "Not found 2")
                    sessionThread.writeString("350 Request File Action Pending Further Information\r\n")
                }
            } catch (e: NumberFormatException) {
                Log.d(TAG, "Not found Exception")
                sessionThread.writeString("501 File Not Found\r\n")
            }
        }
    }

    companion object {
        private const val TAG = "CmdREST"
    }
}
