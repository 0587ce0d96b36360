package app.main

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import prefs.PrefsStore

/**
 * Reaches the removable SD card through the document tree the user granted (prefs "treeUri").
 * Paths are relative to the card's root, e.g. "Music/a.mp3". The String results are whole FTP
 * replies with their code; null means success.
 */
class SdCardPathResolver(private val context: Context) {

    private val storeData = PrefsStore(context, "Mobile_To_PC_File_Transfer", "PCtoMobile")

    /**
     * Whether the granted tree is still held for reading and writing; null when none was granted.
     */
    fun hasPermission(): Boolean? {
        val treeUri = storeData.getString("treeUri", null) ?: return null
        return context.contentResolver.persistedUriPermissions.any {
            it.uri.toString() == treeUri && it.isReadPermission && it.isWritePermission
        }
    }

    fun getRootDocumentFile(): DocumentFile? {
        val treeUri = storeData.getString("treeUri", null) ?: return null
        return DocumentFile.fromTreeUri(context, Uri.parse(treeUri))
    }

    /**
     * Deletes the file at path (DELE).
     */
    fun deleteFile(path: String): String? {
        val root = getRootDocumentFile() ?: return NEED_PERMISSION
        val file = findDocument(root, path) ?: return "550 File not found\r\n"
        return when {
            file.isDirectory -> "550 Can't delete a directory\r\n"
            !file.delete() -> "450 Error deleting file\r\n"
            else -> null
        }
    }

    /**
     * Removes the empty folder at path (RMD).
     */
    fun removeDirectory(path: String): String? {
        val root = getRootDocumentFile() ?: return NEED_PERMISSION
        if (path.split("/").none { it.isNotEmpty() }) return "550 Can't remove the root directory.\r\n"
        val dir = findDocument(root, path) ?: return "550 Invalid argument\r\n"
        return when {
            !dir.isDirectory -> "550 Can't remove a non-directory\r\n"
            dir.listFiles().isNotEmpty() || !dir.delete() -> "550 Deletion error, possibly folder is non-empty\r\n"
            else -> null
        }
    }

    /**
     * Renames the file at oldPath to the last name of newName (RNTO); a document is renamed in its
     * own folder, so newName must name the same folder.
     */
    fun renameOnSdCard(oldPath: String, newName: String): String? {
        val root = getRootDocumentFile() ?: return NEED_PERMISSION
        val file = findDocument(root, oldPath) ?: return "450 Cannot rename nonexistent file\r\n"
        if (parentOf(oldPath) != parentOf(newName)) return "550 Error during rename operation\r\n"
        val name = newName.split("/").last { it.isNotEmpty() }
        if (file.parentFile?.findFile(name) != null) return "550 File already exists\r\n"
        return if (file.renameTo(name)) null else "550 Error during rename operation\r\n"
    }

    // Walks the path from the root, one name at a time
    private fun findDocument(root: DocumentFile, path: String): DocumentFile? {
        var file: DocumentFile? = root
        for (name in path.split("/")) {
            if (name.isNotEmpty()) file = file?.findFile(name)
        }
        return file
    }

    private fun parentOf(path: String): List<String> {
        return path.split("/").filter { it.isNotEmpty() }.dropLast(1)
    }

    companion object {
        private const val NEED_PERMISSION = "550 Need SD Card permissions\r\n"
        private const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

        /**
         * True for the root of the internal storage picked in the folder picker.
         */
        fun isInternalStorageRoot(uri: Uri): Boolean {
            return treeDocumentId(uri) == "primary:"
        }

        /**
         * True for the root of a removable volume, e.g. "1A2B-3C4D:".
         */
        fun isSdCardRoot(uri: Uri): Boolean {
            val id = treeDocumentId(uri) ?: return false
            return id != "primary:" && id.endsWith(":")
        }

        private fun treeDocumentId(uri: Uri): String? {
            if (uri.authority != EXTERNAL_STORAGE_AUTHORITY || !DocumentsContract.isTreeUri(uri)) return null
            return DocumentsContract.getTreeDocumentId(uri)
        }
    }
}
