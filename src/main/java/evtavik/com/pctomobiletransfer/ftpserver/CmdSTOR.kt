/*
 * Handles STOR in two steps. First it points the most recent transfer-log entry for the upload's
 * file name at the resolved absolute path. Then it delegates the upload itself to doStorOrAppe
 * with the append flag false.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log

internal class CmdSTOR(
    sessionThread: SessionThread?,
    private val input: String
) : CmdAbstractStore(sessionThread, CmdSTOR::class.java.toString()) {

    private suspend fun updateFilePath(input: String) {
        val param = getParameter(input)
        val ftpFile = inputPathToChrootedFile(sessionThread.workingDir, param)
        val name = ftpFile.name
        // Matching is by bare file name, and when no entry is found the log is left unchanged.
        fileLog = getRecentLogFileByName(name)
        val currentLog = fileLog
        if (currentLog != null) {
            currentLog.filePath = ftpFile.absolutePath
            updateLogFile(currentLog)
        }

    }

    override suspend fun execute() {
        Log.d("CmdSTOR", "run: CmdTest")
        updateFilePath(input)
        val param = getParameter(input)
        doStorOrAppe(param, false)
    }
}
