/*
 * Handles the FTP DELE command by deleting one file and sending one status line. In storage mode
 * 1, the argument has "SD>/" removed, is checked against the card root kept in preferences, and is
 * then passed to SdCardPathResolver. In any other mode it is resolved inside the session chroot
 * and refused if it is empty, outside the root, a directory, or the file CmdRETR is sending. Each
 * branch either replies and returns early or sets errString, which setErrorMessage turns into the
 * reply.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import app.main.SdCardPathResolver
import prefs.PrefsStore
import java.io.File

class CmdDELE (sessionThread: SessionThread?,input: String) : FtpCmd(sessionThread!!,CmdDELE::class.java.toString()){

    private var input = input
    /**
     * A null errString means no step failed, so the 250 success line is sent; any other value is
     * sent unchanged.
     */
    private fun setErrorMessage(errString: String?) {
        Log.d("CmdDELE", "setErrorMessage: CmdTest")

        sessionThread.writeString(errString ?: "250 File successfully deleted\r\n")

    }

    private fun setFilePath(commandPath:String):String{
        Log.d("CmdDELE", "setFilePath: CmdTest")
        val commands: List<String> = commandPath.split("/")
        val list = commands.drop(1)
        return list.joinToString("/")
    }

    /**
     * Both paths are made canonical, so ".." and links are resolved before comparing. The root
     * itself counts as inside. Adding the separator keeps a sibling out: with base /a/b, the
     * target /a/bc does not start with "/a/b/" and so escapes.
     */
    private fun escapesRoot(root: String, path: String): Boolean {
        val base = File(root).canonicalFile
        val target = File(base, path).canonicalFile
        return target != base && !target.path.startsWith(base.path + File.separator)
    }
    override suspend fun execute() {
        Log.d("CmdDELE", "run: CmdTest")

        var errString: String? = null

        val param = getParameter(input)

        // This is resolved before the mode is checked, but only the non-card branch uses it.
        val fromFile = inputPathToChrootedFile(sessionThread.workingDir, param)

        if(sessionThread.storageMode == 1){
            val resolver =  SdCardPathResolver(context!!)
            val path = param.replace("SD>/".toRegex(),"")
            val storeData = PrefsStore(context!!, "Mobile_To_PC_File_Transfer","PCtoMobile")
            val root = storeData.getString("sd_card_path_","storage/emulated/0")
            if (escapesRoot(root!!, path)) {
                sessionThread.writeString("550 Invalid name or root violation\r\n")
                return
            }
            errString = resolver.deleteFile(path)
        }
        else {
            if (param.isEmpty()) {
                sessionThread.writeString("501 Error deleting file\r\n")
                return
            } else if (violatesChroot(fromFile)) {
                sessionThread.writeString("550 Invalid name or root violation\r\n")
                return
            } else if (fromFile.isDirectory) {
                sessionThread.writeString("550 Can't delete a directory\r\n")
                return
            }

            // A file that matches the RETR path gets 450 while it is being sent, and is deleted
            // once its lock exists and is no longer valid.
            if (CmdRETR.filePath == fromFile.absolutePath) {
                if (CmdRETR.lock != null) {
                    if (CmdRETR.lock != null && CmdRETR.lock!!.isValid) {
                        errString = "450 Internal Error\r\n"
                    } else if (!fromFile.delete()) {
                        errString = "450 Error deleting file\r\n"
                    }
                } else {
                    errString = "450 Internal Error\r\n"
                }
            } else if(!fromFile.delete()){
                errString = "450 Error deleting file\r\n"
            }
        }

        setErrorMessage(errString)

    }
}
