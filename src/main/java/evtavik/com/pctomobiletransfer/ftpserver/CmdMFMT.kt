/*
 * Sets a file's modification time from an MFMT request. The timestamp is parsed strictly as UTC
 * into milliseconds. The path is then resolved the same way for both storage modes as the other
 * file commands do. The first failing check decides the reply: 501 for a malformed request, then
 * 550 for a chroot violation, a missing regular file or a refused change. Only when
 * setLastModified succeeds does the client get 213, with the time as sent and the path before any
 * "SD>/" removal.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import prefs.PrefsStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * "MFMT YYYYMMDDHHMMSS path" sets the modification time of an uploaded file. The time is UTC,
 * as MDTM reports it.
 */
class CmdMFMT(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdMFMT::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        val param = getParameter(input)
        // Only the first space splits the request, so a path that contains spaces stays whole; a
        // request with no space has no path and gets 501.
        val space = param.indexOf(' ')
        if (space == -1) {
            sessionThread.writeString("501 Syntax error\r\n")
            return
        }
        // Fractions of a second, if sent, are left out.
        val timeValue = param.substring(0, space).substringBefore('.')
        var path = param.substring(space + 1)
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.isLenient = false
        val time = try {
            // Requiring exactly 14 digits stops a short or long value from being read into
            // different fields.
            if (timeValue.length != 14) throw IllegalArgumentException(timeValue)
            format.parse(timeValue)!!.time
        } catch (e: Exception) {
            sessionThread.writeString("501 Syntax error\r\n")
            return
        }
        // Resolved as SIZE and MDTM do
        val file: File = if (sessionThread.storageMode == 1) {
            // None of these characters is special in a regex, so every literal "SD>/" in the path
            // is removed.
            path = path.replace("SD>/".toRegex(), "")
            val storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer", "PCtoMobile")
            File(storeData.getString("sd_card_path_", "storage/emulated/0")!!, path)
        } else {
            inputPathToChrootedFile(sessionThread.workingDir, path)
        }
        when {
            // The chroot check comes first, so a path outside the root gets no reply about whether
            // it exists.
            violatesChroot(file) -> sessionThread.writeString("550 Invalid name or chroot violation\r\n")
            !file.isFile -> sessionThread.writeString("550 File not found\r\n")
            !file.setLastModified(time) -> sessionThread.writeString("550 Could not set time\r\n")
            else -> sessionThread.writeString("213 Modify=$timeValue; ${param.substring(space + 1)}\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdMFMT"
    }
}
