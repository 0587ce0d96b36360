/*
 * Answers the FTP LIST command with a long-format listing. execute hands the raw input to the
 * shared listing path, which calls makeLine for each file.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CmdLIST(sessionThread: SessionThread?, private val input: String) :
    CmdAbstractListing(sessionThread, CmdLIST::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        sendListing(input)
    }

    /**
     * A "ls -l" line, the form FTP clients parse: the time for the last six months, the year for
     * older files.
     */
    override fun makeLine(file: File): String {
        val mode = if (file.isDirectory) "drwxr-xr-x" else "-rw-r--r--"
        val size = if (file.isDirectory) 0L else file.length()
        val modified = file.lastModified()
        // A file changed 200 days ago is past the 183-day limit and shows its year. One changed
        // yesterday shows hour and minute. A future timestamp gives a negative difference, so it
        // takes the time form.
        val pattern = if (System.currentTimeMillis() - modified > SIX_MONTHS_MS) "MMM dd  yyyy" else "MMM dd HH:mm"
        val date = SimpleDateFormat(pattern, Locale.US).format(Date(modified))
        return "$mode 1 owner group $size $date ${file.name}\r\n"
    }

    companion object {
        private const val TAG = "CmdLIST"
        /**
         * 183 days in milliseconds, about half a year.
         */
        private const val SIX_MONTHS_MS = 183L * 24 * 60 * 60 * 1000
    }
}
