/*
 * Groups app-wide helpers: entitlement checks over flags in AppDispatchers.storeData,
 * removable-volume detection from the output of the mount command, the notification-permission
 * flow, routing to the connection or upgrade screen, and APK installation through a
 * PackageInstaller session. storeData is a lateinit property, so every method that reads it throws
 * until it has been assigned. Volume detection feeds updateSdCardPath, which writes the chosen
 * path back into that same store. The permission flow runs handleDeniedNotificationPermission,
 * then the dialog, then PermissionCallback, then requestNotificationPermission.
 */
package app.main

import dialogs.PermissionCallback as DialogCallback
import dialogs.PermissionDialogs

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.ads.AdSize

import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.activities.MainServerActivity
import evtavik.com.pctomobiletransfer.activities.UpgradeScreen
import evtavik.com.pctomobiletransfer.ftpserver.SessionThread
import evtavik.com.pctomobiletransfer.receiver.PackageInstallerStatusReceiver

import ftp.home.HomeFragment

import io.sentry.instrumentation.file.SentryFileInputStream

import prefs.PrefsStore

import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.Locale

object AppUtils {

    fun hasAdFreeAccess(): Boolean {
        return AppDispatchers.storeData.getBoolean("is_ad_free_service_available", false) || isPremiumSubscribed()
    }
    /**
     * Does nothing when internal storage is selected; otherwise it recomputes the card path and
     * stores it under both keys, so the selection moves to the card.
     */
    fun updateSdCardPath(){
        val selectedPath = AppDispatchers.storeData.getString("select_storage_path_", "")
        if (selectedPath == "storage/emulated/0"){
            return
        }
        val volumes = findExternalVolumes()
        var manualCardPath = "storage/emulated/0"
        // Keeps whichever volume the HashSet yields last, so with several volumes the pick follows
        // hash order, not mount order.
        for (volume in volumes) {
            manualCardPath = volume
        }

        var finalSdCart: String = manualCardPath

        // With no volume found the internal storage path stays as it is.
        if (volumes.isNotEmpty()) {
            // Keeps only the last path segment under storage, e.g. /mnt/media_rw/1234-ABCD gives
            // /1234-ABCD and then storage/1234-ABCD.
            finalSdCart = finalSdCart.substring(manualCardPath.lastIndexOf("/"))
            finalSdCart = "storage" + finalSdCart
        }
        AppDispatchers.storeData.putString("sd_card_path_",finalSdCart)
        AppDispatchers.storeData.putString("select_storage_path_",finalSdCart)
    }
    /**
     * A failed mount scan yields an empty set, so it counts as no external storage.
     */
    fun hasExternalStorage(): Boolean {
        return findExternalVolumes().size>=1
    }

    /**
     * Runs mount, reads all of its output, then collects mount-point paths from lines that look
     * like vold-managed FAT, NTFS, exFAT or ext volumes; any exception while running or reading
     * leaves the set empty.
     */
    private fun findExternalVolumes(): HashSet<String> {
        val extVolumes = HashSet<String>()

        val sb = StringBuilder()
        try {
            val mountsProc = ProcessBuilder().command("mount").redirectErrorStream(true)

            val process = mountsProc.start()

            val outInput = process.inputStream

            val buffer = ByteArray(1024)
            var count: Int

            while (outInput.read(buffer).also { count = it } != -1) {
                sb.append(String(buffer, 0, count))
            }

            outInput.close()
            // Waited for only after its output is read, so a full pipe cannot block it.
            process.waitFor()
        } catch (ignored: Exception) { }

        val lines = sb.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (line in lines) {
            val lower = line.lowercase(Locale.ROOT)

            // Lines mentioning asec are skipped even when they match the pattern below.
            if (!lower.contains("asec")) {
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*(rw.|ro.)*".toRegex())) {
                    val parts = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    for (path in parts) {
                        val p = path.lowercase(Locale.ROOT)
                        // The device token contains vold and is dropped, so /dev/block/vold/179:1
                        // /mnt/media_rw/X vfat rw yields only /mnt/media_rw/X.
                        if (path.startsWith("/") && !p.contains("vold")) {
                            extVolumes.add(path)
                        }
                    }
                }
            }
        }

        return extVolumes
    }


    fun hasStoragePermission(context: Context): Boolean {
        // From API 30 the check is all-files access; earlier versions check the runtime write
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        } else {
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Either the monthly or the annual flag grants premium; both read false when never stored.
     */
    fun isPremiumSubscribed(): Boolean{
        return AppDispatchers.storeData.getBoolean("is_premium_monthly_available", false) || AppDispatchers.storeData.getBoolean(
            "is_premium_annually_available", false)
    }

    fun getBannerAdHeight(context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        val screenWidthSize = displayMetrics.widthPixels

        // Get the adaptive banner ad size
        val adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidthSize)

        return adSize.getHeightInPixels(context)
    }

    fun updateClients() {
        Log.d("gddu", "updateClients: call")
        // postValue can be called from any thread, and observers get 100 on the main thread, the
        // same value handleSessionStatus posts.
        HomeFragment.getConnectionTypeLiveData().postValue(100)
    }

    fun isRecentPurchasePaused() : Boolean{
        return AppDispatchers.storeData.getBoolean("recent_purchase_is_pause",false)
    }

    fun isTiramisuOrLater() : Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
    }

    /**
     * Acts only when the system asks for a rationale, which follows an earlier denial; it then
     * records np_Denied in the given store and shows the dialog. When no rationale is asked for,
     * nothing happens.
     */
    fun handleDeniedNotificationPermission(activity: Activity,storeData: PrefsStore) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            // Permission denied before, show an explanation if needed
            storeData.putBoolean("np_Denied", true)
            showPermissionDialog(activity)
        }
    }

    fun hasNotificationPermission(context: Context): Boolean = ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED

    fun requestNotificationPermission(activity: Activity) {
        // The result comes back to the activity's onRequestPermissionsResult with request code 14,
        // which that handler has to match.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            14
        )
    }
    private fun showPermissionDialog(activity: Activity) {
        PermissionDialogs.showDialog(activity,
            activity.getString(R.string.app_name),
            activity.getString(R.string.media_play_back_permission_description),
            null,
            activity.getString(R.string.continue_text), PermissionCallback(activity))
    }

    /**
     * The positive button requests the permission; the negative button does nothing.
     */
    class PermissionCallback(private val activity: Activity) : DialogCallback {
        override fun onPositiveClick() {
            AppUtils.requestNotificationPermission(activity)
        }
        override fun onNegativeClick() {
        }
    }

    fun handleSessionStatus(context : Context, sessionStatus: Boolean){
        // The flag is cleared before the broadcast, so an inactive session sends the
        // waiting-for-client broadcast only once until the flag is set again.
        if (!sessionStatus && SessionThread.CHANGE_STATUS){
            SessionThread.CHANGE_STATUS = false
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("pctomobile.action_update_waiting_for_client"))
        }
        // Posted on every call, whether or not the session is active, so HomeFragment's observers
        // are notified either way.
        HomeFragment.getConnectionTypeLiveData().postValue(100)
    }

    fun openConnectionScreen(activity: Activity, connectionType: Int){
        // Connection type 3 (broadcasting) needs a premium subscription
        if (connectionType == 3 && !isPremiumSubscribed()) {
            // The upgrade screen opens on top and the current activity stays, so going back
            // returns here.
            val intent = Intent(activity, UpgradeScreen::class.java)
            intent.putExtra("is_need_to_open_broadcasting_screen", true)
            activity.startActivity(intent)
        } else {
            // The type is saved in the shared store, and finishing this activity drops it from the
            // back stack.
            AppDispatchers.storeData.putInt("connectiontype", connectionType)
            val intent = Intent(activity, MainServerActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        }
    }

    public fun generateRandomCode(): Int {
        val random = SecureRandom()
        // nextInt(9000) gives 0..8999, so the code always has four digits, 1000..9999.
        return random.nextInt(9000) + 1000
    }

    fun installApk(context: Context, apkFileUri: Uri) {

        try {
            // path!! throws when the URI has no path; the catch below swallows it, so nothing is
            // installed or reported.
            val apkFileName = File(apkFileUri.path!!).name
            // e.g. /storage/emulated/0/Download/a.apk becomes storage/emulated/0/Download/a.apk
            // for the read below.
            var url = File(apkFileUri.path!!).toString()
            // Relative, as the app's other storage paths: "/" is the working directory on a phone.
            val urlForCall = "storage"+ url.substringAfter("/storage")
            val packageInstaller = context.packageManager.packageInstaller
            val sessionId = packageInstaller.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
            val session = packageInstaller.openSession(sessionId)
            // -1 tells openWrite that the length is unknown, so the session accepts however many
            // bytes are streamed.
            val size = -1 // Unknown size

            val outputStream = session.openWrite(apkFileName, 0, size.toLong())

            // Open the input stream from the APK file path

            val inputStream: FileInputStream = SentryFileInputStream.Factory.create(FileInputStream(urlForCall), urlForCall)

            val buffer = ByteArray(65536) // 64KB buffer size
            var bytesRead: Int
            // Read from the input stream and write to the output stream
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
            }

            // Sync the written data
            session.fsync(outputStream)
            // fsync runs before close so the bytes are persisted in the session before commit.
            outputStream.close()
            inputStream.close()


            // Build the intent for the install status receiver
            val intent = Intent(context, PackageInstallerStatusReceiver::class.java)
            // From API 31 a PendingIntent must declare its mutability; it is mutable so the
            // installer can add its status extras.
            val flags = if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE} else {
                PendingIntent.FLAG_UPDATE_CURRENT}

            val statusReceiver = PendingIntent.getBroadcast(context, 0, intent, flags)
            // Commit the session
            session.commit(statusReceiver.intentSender)
            // Closing after commit only releases this handle; the install goes on and its outcome
            // arrives at PackageInstallerStatusReceiver.
            session.close()
        } catch (ignored: Exception) {
        }
    }

}
