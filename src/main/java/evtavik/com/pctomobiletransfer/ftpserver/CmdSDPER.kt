/*
 * Answers the SDPER command about SD-card access. On Android 11 (API R) and newer it always
 * replies 258. On older versions it replies 220 if SdCardPathResolver reports permission. Without
 * permission, an argument starting with "REQ" signals the home screen through a LiveData, posts a
 * high-priority notification that opens MainServerActivity with a request extra, and replies 360.
 * Any other argument gets 502.
 */
package evtavik.com.pctomobiletransfer.ftpserver

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import evtavik.com.pctomobiletransfer.R
import evtavik.com.pctomobiletransfer.activities.MainServerActivity
import ftp.home.HomeFragment
import app.main.SdCardPathResolver

class CmdSDPER(sessionThread: SessionThread?, private val input: String) : FtpCmd(sessionThread!!, input) {

    private fun requestSDCardDialog() {
        Log.d("CmdSDPER", "requestSDCardDialog: CmdTest")
        // postValue, unlike setValue, may be called from a thread other than the main one, which
        // suits a suspend execute.
        HomeFragment.getConnectionTypeLiveData().postValue(101)
        val context = context!!
        showSDPermissionNotification(context)
    }

    private fun showSDPermissionNotification(context: Context) {
        // Tapping the notification launches MainServerActivity carrying the "isSDCardReq" extra
        // set to "request_permission".
        val notificationIntent = Intent(context, MainServerActivity::class.java)
        notificationIntent.putExtra("isSDCardReq", "request_permission")
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and newer.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var mChannel =
            notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_SD_CARD_PERMISSION)
        // The channel is created only when it is absent. Once a channel exists the app cannot
        // change its importance, so these settings apply only the first time.
        if (mChannel == null) {
            mChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_SD_CARD_PERMISSION,
                "SD Card Permission",
                NotificationManager.IMPORTANCE_HIGH
            )
            mChannel.enableLights(true)
            mChannel.lightColor = Color.BLUE
            notificationManager.createNotificationChannel(mChannel)
        }
        // setPriority governs devices older than notification channels. On API 26 and newer the
        // channel's importance decides.
        val notification: Notification = NotificationCompat.Builder(
            context, NOTIFICATION_CHANNEL_SD_CARD_PERMISSION
        )
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentIntent)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.notification_text))
            )
            .setPriority(Notification.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.notification_icon)
            .setChannelId(NOTIFICATION_CHANNEL_SD_CARD_PERMISSION)
            .build()
        // A fixed id makes a repeated request replace the earlier notification rather than add
        // another.
        notificationManager.notify(0b1101111, notification)
    }

    override suspend fun execute() {
        Log.d("CmdSDPER", "run: CmdTest")
        val param = getParameter(input)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sessionThread.writeString("258 External SD card access is not supported on Android 11 and newer versions. \r\n")
        } else {
            // Only a true result counts as permission. Anything else falls through to the request
            // branch.
            if (SdCardPathResolver(context!!).hasPermission() == true) {
                val response = "220 SD Card permission available \r\n"
                sessionThread.writeString(response)
            } else {
                if (param.startsWith("REQ")) {
                    requestSDCardDialog()
                    val response = "360 SD Card Permission Request Successful\r\n"
                    sessionThread.writeString(response)
                }else {
                    val response = "502 Command not recognized - Check SD Card Permission\r\n"
                    sessionThread.writeString(response)
                }
            }
        }
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_SD_CARD_PERMISSION =
            "notification_channel_sd_card_permission"
    }
}
