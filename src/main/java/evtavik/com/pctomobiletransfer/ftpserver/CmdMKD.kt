/*
 * Handles MKD by creating one directory. In storage mode 1 this goes through the SD card's
 * document tree. Otherwise it uses java.io on a path resolved against the working directory under
 * the chroot. Both paths refuse an empty name, a chroot violation or an existing target, and reply
 * 257 with the name as the client sent it.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.util.Log
import androidx.documentfile.provider.DocumentFile
import app.main.SdCardPathResolver
import java.io.File

class CmdMKD(sessionThread: SessionThread?, private val input: String) :
    FtpCmd(sessionThread!!, CmdMKD::class.java.toString()) {

    override suspend fun execute() {
        Log.d(TAG, "run: CmdTest")
        val param = getParameter(input)
        // An empty parameter is refused before any path is resolved, in both storage modes.
        if (param.isEmpty()) {
            sessionThread.writeString("550 Invalid name\r\n")
            return
        }
        if (sessionThread.storageMode == 1) {
            makeDirectoryInSdCard(param)
            return
        }
        val toCreate = inputPathToChrootedFile(sessionThread.workingDir, param)
        when {
            violatesChroot(toCreate) -> sessionThread.writeString("550 Invalid name or chroot violation\r\n")
            toCreate.exists() -> sessionThread.writeString("550 Already exists\r\n")
            // mkdir creates only the last component, so a missing parent directory gives the error
            // reply instead of a chain of new folders.
            toCreate.mkdir() -> sessionThread.writeString("257 \"$param\" created\r\n")
            else -> sessionThread.writeString("550 Error making directory\r\n")
        }
    }

    /**
     * The card is written through its document tree. Each folder on the way is found or made,
     * as a store does, and the last one must not exist yet.
     */
    private fun makeDirectoryInSdCard(param: String) {
        // Only a leading "SD>" is removed; the rest of the path is kept as sent.
        var path = param.removePrefix("SD>")
        // A relative path is taken from the working directory below the card's root.
        if (!path.startsWith("/")) {
            val wd = sessionThread.workingDir?.canonicalPath ?: ""
            val sdRoot = Globals.chRootDir?.canonicalPath ?: ""
            // The working directory is made relative to the chroot. For example, working dir
            // /root/Music with chroot /root and name "New" gives "/Music/New".
            path = wd.substring(sdRoot.length) + "/" + path
        }
        // The check uses the java.io view of the chroot, even though the directory itself is made
        // through the document tree.
        if (violatesChroot(File(Globals.chRootDir, path))) {
            sessionThread.writeString("550 Invalid name or chroot violation\r\n")
            return
        }
        // Empty segments are dropped, so "//a//b/" becomes the names a and b.
        val names = path.split("/").filter { it.isNotEmpty() }
        var documentFile: DocumentFile? = SdCardPathResolver(context!!).getRootDocumentFile()
        if (documentFile == null) {
            sessionThread.writeString("550 Need SD Card permissions\r\n")
            return
        }
        // A path that names only the card's root has nothing to create.
        if (names.isEmpty()) {
            sessionThread.writeString("550 Already exists\r\n")
            return
        }
        // Every folder except the last is found or created. If both calls return null,
        // documentFile becomes null and stays null through the remaining steps, and the next block
        // reports the error.
        for (i in 0 until names.size - 1) {
            documentFile = documentFile?.findFile(names[i]) ?: documentFile?.createDirectory(names[i])
        }
        when {
            documentFile == null -> sessionThread.writeString("550 Error making directory\r\n")
            // Intermediate folders made in the loop stay even when the last one already exists.
            documentFile.findFile(names.last()) != null -> sessionThread.writeString("550 Already exists\r\n")
            documentFile.createDirectory(names.last()) != null -> sessionThread.writeString("257 \"$param\" created\r\n")
            else -> sessionThread.writeString("550 Error making directory\r\n")
        }
    }

    companion object {
        private const val TAG = "CmdMKD"
    }
}
