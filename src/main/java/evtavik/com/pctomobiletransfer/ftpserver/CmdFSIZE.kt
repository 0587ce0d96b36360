/*
 * Handles FSIZ, which carries a byte count and a path, and records the coming transfer in the file
 * log. An entry found by file name is reset to status 0; otherwise a new FileLog is created. The
 * reply is always 200.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import app.filelist.FileLog
import java.io.File

class CmdFSIZE (sessionThread: SessionThread?, input: String) : FtpCmd(sessionThread!!,input){

	companion object {
        private const val TAG = "CmdFSIZE"
    }

	private var input = input
	private suspend fun prepareOrUpdateLogFile(fileLog: FileLog?,param:String,size:String){

		fileLog?.let {
			Log.d(TAG, "prepareOrUpdateLogFile: filePath = ${it.filePath}")
			// For an existing entry, the status is set back to 0 (in progress) and saved only when
			// it was another value.
			if (it.status != 0){
				it.status = 0
				updateLogFile(it)
			}
		}  ?: kotlin.run {
			val logFile =  FileLog(File(param).name, size.toLong())
			logFile.filePath = param
			Log.d(TAG, "prepareOrUpdateLogFile: in else filePath = ${logFile.filePath}")
			logFile.status = 0
			prepareLogFile(logFile)
		}
	}

	override suspend fun execute() {
		Log.d(TAG, "run: $input CmdTest")

		try {
			val sizeCommand = input.replace("FSIZ ".toRegex(),"")
			// For "FSIZ 1024 /a/b.txt", fileSize is "1024" and param is "/a/b.txt". With no space,
			// index is -1, substring throws, and the catch only logs it.
			val index = sizeCommand.indexOf(' ')
			// Parse out the bytes count from the command.
			val fileSize = sizeCommand.substring(0, index)
			val param = sizeCommand.substring(index + 1).trim{it <= ' '}
			if (param.isNotEmpty()){
				val fileLog = getFailedFile(File(param).name)
				prepareOrUpdateLogFile(fileLog,param,fileSize)
			}
			Log.d(TAG, "run: size received")
		} catch (ex: Exception) {
			Log.d(TAG, "run: ${ex.message}")
		}
		sessionThread.writeString("200 info received\r\n")

	}


}
