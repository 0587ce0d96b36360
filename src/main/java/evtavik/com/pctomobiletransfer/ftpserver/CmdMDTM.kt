/*
 * Handles MDTM by replying with a file's last-modified time. execute loads the preferences, sorts
 * the argument by its form and passes a path to getLastModify. getLastModify resolves the path by
 * storage mode, refuses anything outside the chroot or not a regular file, and otherwise replies
 * 213.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import prefs.PrefsStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class CmdMDTM (sessionThread: SessionThread?,input: String) : FtpCmd(sessionThread!!,CmdMDTM::class.java.toString()){



	companion object {
        private const val TAG = "CmdMDTM"
    }

	private var input = input
	/**
	 * Set only in execute. getLastModify reads it in mode 1, so calling that method before execute
	 * would throw.
	 */
	private  lateinit var storeData:PrefsStore
	private fun getLastModify(param:String) {
		Log.d("CmdMDTM", "getLastModify: CmdTest")

		// Mode 1 resolves under the stored card root with "SD>/" removed; every other mode
		// resolves against the working directory.
		val file: File = when(sessionThread.storageMode){
			1 -> {
				val path = param.replace("SD>/".toRegex(),"")
				val root = storeData.getString("sd_card_path_","storage/emulated/0")
				File(root, path)
			}
			0 -> {
				inputPathToChrootedFile(sessionThread.workingDir, param)
			}
			else -> {
				inputPathToChrootedFile(sessionThread.workingDir, param)
			}
		}

		if (violatesChroot(file)) {
			sessionThread.writeString("550 date time target violates chroot.\r\n")
		} else if (!file.isFile) {
			sessionThread.writeString("550 Cannot get the date time of a non-file.\r\n")
		} else {
			val time = file.lastModified()
			// Replies 213 with 14 digits of UTC time (RFC 3659); Locale.US keeps the digits ASCII.
			val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
			format.timeZone = TimeZone.getTimeZone("UTC")
			sessionThread.writeString("213 " + format.format(time) + "\r\n")
		}

	}

	override suspend fun execute() {

		Log.d("CmdMDTM", "run: CmdTest")
		val param = getParameter(input)
		Log.d("CmdMDTM", "run: $param")

		storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer","PCtoMobile")


		var errString: String?

		if (param.isEmpty()) {
			errString = "550 file not found.\r\n"
			sessionThread.writeString(errString)
		} else {
			errString = null
			when {
				// The prefix is matched in any letter case, but getLastModify strips only an
				// upper-case "SD>/".
				param.uppercase().startsWith("SD>") -> {
					getLastModify(param)
				}
				param.startsWith("/") -> {
					getLastModify(param)
				}
				// Arguments that start with "." are refused without any file lookup.
				param.startsWith(".") -> {
					errString = "550 Cannot get the date time of a non-file.\r\n"
					sessionThread.writeString(errString)
				}
				param.contains("/") -> {
					// Drops everything up to the first space, so "a b/c" becomes "b/c". With no
					// space, i is -1 and the whole argument is kept.
					val i = param.indexOf(' ')
					val fpath =param.substring(i+1)
					getLastModify(fpath)
				}
				else -> {
					// A bare name is resolved against the working directory.
					getLastModify(param)
				}
			}
		}


	}

}
