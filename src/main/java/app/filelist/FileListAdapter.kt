/*
 * Shows a RecyclerView list of transfer log entries, where each row has the file name, a colored
 * status text and an upload or download icon, all supplied by homeInterface. updateFileLogs
 * replaces the backing list, and DiffUtil, through one reused DiffCallback, notifies only the rows
 * that changed. Tapping a row whose status is 1 checks that its file still exists. launchOpenFile
 * then builds a FileProvider URI and shows a properties dialog with name, location, size and
 * last-modified time. The dialog's positive button starts an APK install or opens the file in
 * another app, and coroutines start on the main dispatcher and move file and package-manager work
 * to the IO dispatcher.
 */
package app.filelist

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import evtavik.com.pctomobiletransfer.R
import app.databinding.FileItemBinding
import ftp.listener.HomeInterface
import app.main.AppDispatchers
import app.main.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * context is used to inflate rows and dialogs, show toasts, read strings and reach the package
 * manager. homeInterface supplies colors, icons, status text/color pairs and the unknown-sources
 * settings screen.
 */
class FileListAdapter(
    private val context: Context,
    private val homeInterface: HomeInterface
) : RecyclerView.Adapter<FileListAdapter.FileViewHolder>(){

    /**
     * Blocks launched here start on the main thread and leave it only inside withContext, so view
     * and dialog calls after each withContext run on the main thread again.
     */
    private val scope = CoroutineScope(AppDispatchers.mainDispatcher)
    /**
     * getItemCount and onBindViewHolder read this list, and updateFileLogs mutates it in place
     * instead of replacing it.
     */
    private var fileLogs : MutableList<FileLog?>? = mutableListOf()
    /**
     * One callback instance serves every update, and update() swaps in the old and new lists
     * before each diff.
     */
    private val diffCallback = DiffCallback(emptyList(), emptyList())

    inner class FileViewHolder(val binding: FileItemBinding) : RecyclerView.ViewHolder(binding.root)

    class DiffCallback(
        private var oldList: List<FileLog?>,
        private var newList: List<FileLog?>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        // Safe calls make two null entries, or two entries whose ids are both null, count as the
        // same item.
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Items are matched by their row id
            return oldList[oldItemPosition]?.id == newList[newItemPosition]?.id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Contents count as unchanged when the timestamps and the status match, even if the
            // name or path differ.
            return oldList[oldItemPosition]?.logGeneratedTime ==
                    newList[newItemPosition]?.logGeneratedTime &&
                    oldList[oldItemPosition]?.status == newList[newItemPosition]?.status
        }

        // Only called for pairs that are the same item with changed contents. If the status
        // differs, the new status is the payload, e.g. old 0 and new 1 gives 1. If only
        // logGeneratedTime changed, it returns null, which asks for a full rebind.
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]

            return if (oldItem?.status != newItem?.status) {
                newItem?.status // Only updating status changes
            } else null
        }

        // Must run before calculateDiff. The callback keeps the given lists by reference, so the
        // old list must not change until the diff result has been dispatched.
        fun update(oldList: List<FileLog?>, newList: List<FileLog?>) {
            this.oldList = oldList
            this.newList = newList
        }
    }

    fun updateFileLogs(newFileLogs: List<FileLog?>) {
        // oldList is a copy of fileLogs, as dispatchUpdatesTo still reads it for change payloads
        // after clear() and addAll(). The list is refilled before dispatchUpdatesTo so that
        // getItemCount already reports the new size when RecyclerView is notified.
        diffCallback.update(fileLogs!!.toList(), newFileLogs)
        // Example: old [id 1, id 2] and new [id 2 with a new status] yields a removal at position
        // 0 and a change of the remaining row with the new status as payload.
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        fileLogs?.clear()
        fileLogs?.addAll(newFileLogs)

        // Turns the diff into insert, remove, move and change notifications on this adapter, and
        // it must run on the main thread.
        diffResult.dispatchUpdatesTo(this)
    }
    /**
     * Reports zero when fileLogs is null.
     */
    override fun getItemCount() = fileLogs?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val binding = FileItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return FileViewHolder(binding)
    }

    /**
     * A null entry leaves the recycled holder showing whatever it was last bound to.
     */
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        fileLogs?.get(position)?.let { item ->
            val isFileAnApk = isApk(item.filePath)
            holder.binding.title.text = item.fileName
            bindStatus(holder,item.status)
            bindIcon(item.isUpload,holder,item.status)
            bindLinkStyle(holder, isFileAnApk, item.status)
            // The listener is replaced on each bind, so it always captures the item now at this
            // position.
            holder.itemView.setOnClickListener {
                // Only items with status 1 can be opened
                if(item.status == 1) {
                    openLogItem(item)
                }
            }
        }
    }

    /**
     * Both branches set color and underline, so a recycled holder never keeps link styling from a
     * previous APK row.
     */
    private fun bindLinkStyle(
        holder: FileViewHolder,
        isFileAnApk : Boolean,
        status: Int
    ){
        if(isFileAnApk && status == 1) {
            holder.binding.title.setTextColor(homeInterface.getPrimaryColor())
            holder.binding.title.paint.isUnderlineText = true
        } else {
            holder.binding.title.setTextColor(Color.BLACK)
            holder.binding.title.paint.isUnderlineText = false
        }
    }

    /**
     * isShared receives item.isUpload. Status 2 selects the failed variant, and every other status
     * selects the normal icon. The drawable is replaced only when it differs by reference, and a
     * null icon leaves the current drawable in place.
     */
    private fun bindIcon(isShared : Boolean,holder: FileViewHolder,status: Int){
        val icon = if(isShared){
            when(status){
                2 -> {
                    homeInterface.getUploadFailedIcon()
                }
                else -> {
                    homeInterface.getUploadIcon()
                }
            }
        } else {
            when(status){
                2 -> {
                    homeInterface.getDownloadFailedIcon()
                }
                else -> {
                    homeInterface.getDownloadIcon()
                }
            }
        }
        if(holder.binding.icon.drawable != icon && icon != null)
            holder.binding.icon.setImageDrawable(icon)
    }
    /**
     * Status 1 maps to completed, 2 to failed and 3 to interrupted; any other value, including 0,
     * shows in progress. Each getter returns a text and color pair.
     */
    private fun bindStatus(holder: FileViewHolder,status: Int){
        val statusTextAndColor = when(status){
            1 -> {
                homeInterface.getCompletedStatus()
            }
            2 -> {
                homeInterface.getFailedStatus()
            }
            3 -> {
                homeInterface.getInterruptedStatus()
            }
            else -> {
                homeInterface.getInProgressStatus()
            }
        }
        val statusText = statusTextAndColor.first
        val color = statusTextAndColor.second
        // Color is written only together with a changed text, so a row whose text already matches
        // keeps its current color.
        if(holder.binding.subtitle.text != statusText){
            holder.binding.subtitle.setTextColor(color)
            holder.binding.subtitle.text = statusText
        }
    }

    /**
     * Returns false for a null path and checks only the last name segment, case-insensitively:
     * "Setup.APK" gives true and "apk.txt" gives false.
     */
    private fun isApk(path: String?): Boolean { return File(path?:return false).name.lowercase(Locale.ROOT).endsWith(".apk") }

    private fun getMimeType(file: File) : String {
        val extension = file.extension
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.ENGLISH))?:"*/*"
    }

    /**
     * Uses 1024-based units and at most two fraction digits. Example: 1536 is at least 1024 and
     * below 1048576, so it divides to 1.5 and shows "1.5 KB". A value of 500 shows "500 Byte(s)".
     */
    private fun formatSize(bytes: Long): String {
        val kb = 1024.0
        val mb = kb * 1024
        val gb = mb * 1024

        val df = DecimalFormat().apply { maximumFractionDigits = 2 }

        return try {
            val bytesDouble = bytes.toDouble()

            when {
                bytesDouble < kb -> "${df.format(bytes)} Byte(s)"
                bytesDouble < mb -> "${df.format(bytesDouble / kb)} KB"
                bytesDouble < gb -> "${df.format(bytesDouble / mb)} MB"
                else -> "${df.format(bytesDouble / gb)} GB"

            }
        } catch (e: Exception) {
            // Catch any formatting errors
            "${bytes} Byte(s)"
        }
    }

    /**
     * Produces a 12-hour time with an AM/PM marker and a month abbreviation in the device locale.
     * A new formatter is built on each call.
     */
    private fun formatDate(timestamp: Long): String {
        val date = Date(timestamp)
        val format = SimpleDateFormat("dd MMM yyyy hh:mm aa", Locale.getDefault())
        return format.format(date)
    }

    /**
     * A null filePath ends the coroutine silently, and a missing file shows a toast. An existing
     * file goes to launchOpenFile, which starts its own coroutine.
     */
    private fun openLogItem(item: FileLog) {
        scope.launch {
            val filePath = item.filePath?:return@launch
            val file = withContext(AppDispatchers.ioDispatcher) {
                File(filePath)
            }
            val exists = file.exists()
            if (exists) {
                launchOpenFile(file)
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.file_to_open_does_not_exists),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Returns a storage label and the path without its storage root. Example:
     * "/storage/emulated/0/Download/a.txt" gives the internal-storage label and "/Download/a.txt".
     * Any other path gets the SD-card label with the stored sd_card_path_ value, prefixed by a
     * slash, removed as a regex from every place it occurs.
     */
    private fun resolvePathLabel(path: String): Pair<String, String> {
        return if (path.startsWith("/storage/emulated/0")) {
            context.getString(R.string.internal_storage) to path.replace("/storage/emulated/0".toRegex(), "")
        } else {
            context.getString(R.string.sdcard_storage) to path.replace("/${AppDispatchers.storeData.getString("sd_card_path_", "")}".toRegex(), "")
        }
    }

    /**
     * When install requests are not allowed, only the settings screen is opened, and the install
     * is not retried here.
     */
    private fun installPackage(uri: Uri) {
        val packageManager = context.packageManager
        if (!packageManager.canRequestPackageInstalls()) {
            homeInterface.openUnknownSourcesSettings()
        } else {
            AppUtils.installApk(context, uri)
        }
    }

    /**
     * Builds the same view intent type that viewFile sends, using the file's MIME type, and asks
     * the package manager which activities match it.
     */
    private fun queryViewerApps(finalUri: Uri, temp: File) {
        val viewerIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(finalUri, getMimeType(temp))
        }
        context.packageManager.queryIntentActivities(viewerIntent, 0)
    }

    /**
     * Parses the archive at the path. If it can be read, the archive's ApplicationInfo gets both
     * source directories set to that same path; an unreadable archive gives null and nothing is
     * set.
     */
    private fun fixApkSourceDir(temporaryDestination: String) {
        val pi = context.packageManager
            .getPackageArchiveInfo(temporaryDestination, PackageManager.GET_ACTIVITIES)
        pi?.applicationInfo?.apply {
            sourceDir = temporaryDestination
            publicSourceDir = temporaryDestination
        }
    }

    private fun fillProperties(dialogView: View, temp: File, temporaryDestination: String) {
        dialogView.findViewById<TextView>(R.id.file_name).text = temp.name
        val (pathLabel, path) = resolvePathLabel(temporaryDestination)

        val pathLabelView = dialogView.findViewById<TextView>(R.id.path_label)
        val pathTextView  = dialogView.findViewById<TextView>(R.id.path_text)
        pathLabelView.text = pathLabel
        // The path row is made visible only when external storage is present; otherwise it keeps
        // the visibility set in the layout.
        if(AppUtils.hasExternalStorage())dialogView.findViewById<LinearLayout>(R.id.file_path_ll).visibility = View.VISIBLE
        // Shows the folder rather than the file, e.g. "/Download/a.txt" becomes "/Download".
        val parentPath = File(path).parent
        Log.d("TAG", "showFileProperties: $path")
        Log.d("TAG", "showFileProperties: $parentPath")
        pathTextView.text = parentPath

        dialogView.findViewById<TextView>(R.id.file_size).text = formatSize(temp.length())
        dialogView.findViewById<TextView>(R.id.file_last_modified).text =
            formatDate(temp.lastModified())
    }

    /**
     * The read-permission flag lets the receiving app open the content URI, and NEW_TASK lets
     * startActivity work when context is not an Activity. Only ActivityNotFoundException is
     * caught, and it shows a toast.
     */
    private fun viewFile(temp: File){
        try {
            val uri = FileProvider.getUriForFile(
                context,
                "evtavik.com.pctomobiletransfer.provider",
                temp
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, getMimeType(temp))
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)

        } catch (exception : ActivityNotFoundException){
            Toast.makeText(context, R.string.no_app_found_to_open_the_file, Toast.LENGTH_SHORT).show()
        }
    }

    private fun openOrInstall(temp: File, isApk: Boolean, finalUri: Uri) {
        // Checked again because the file can be deleted while the properties dialog is open.
        if (!temp.exists()) {
            Toast.makeText(
                context,
                context.getString(R.string.file_to_open_does_not_exists),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        if (isApk) {
            installPackage(finalUri)
        } else {
            viewFile(temp)
        }
    }

    /**
     * Computes the APK flag, the content URI and the button text before the dialog, so the
     * positive button reuses them without doing file work on tap.
     */
    private fun launchOpenFile(temp: File) {
        scope.launch {
            // Background work happens inside withContext blocks.
            val temporaryDestination = temp.path

            // 1. Determine if it is an APK

            val isApk = withContext(AppDispatchers.ioDispatcher) {
                isApk(temporaryDestination)
            }

            // 2. Compute URI in IO
            val finalUri = withContext(AppDispatchers.ioDispatcher) {
                // Maps the file to a content URI under the provider authority. The file must lie
                // inside the provider's configured paths.
                FileProvider.getUriForFile(
                    context,
                    "evtavik.com.pctomobiletransfer.provider",
                    temp
                )
            }

            // 3. Query viewer apps or fix APK source directory (IO work)
            lateinit var buttonText: String

            // Non-APK files get an Open button and APK files get an Install button. Each branch
            // does its package-manager work on the IO dispatcher first.
            if (!isApk) {
                withContext(AppDispatchers.ioDispatcher) {
                    queryViewerApps(finalUri, temp)
                }
                buttonText = context.getString(R.string.open)
            } else {
                withContext(AppDispatchers.ioDispatcher) {
                    fixApkSourceDir(temporaryDestination)
                }
                buttonText = context.getString(R.string.install_text)
            }

            // 4. Switch to Main → show the properties dialog
            withContext(AppDispatchers.mainDispatcher) {
                with(AlertDialog.Builder(context)) {
                    setCancelable(true)
                    // Inflated without a parent because the dialog supplies its own container
                    // through setView.
                    val dialogView = LayoutInflater.from(context).inflate(R.layout.file_properties, null)
                    fillProperties(
                        dialogView,
                        temp,
                        temporaryDestination
                    )
                    setView(dialogView)
                    // Dismisses first, then opens or installs using the values captured before the
                    // dialog was shown.
                    setPositiveButton(buttonText) { dialog, which ->
                        dialog.dismiss()
                        openOrInstall(temp, isApk, finalUri)
                    }
                    setNegativeButton(context.getString(R.string.cancel)) { dialog, which ->
                        dialog.dismiss()
                    }
                    show()
                }
            }
        }
    }
}
