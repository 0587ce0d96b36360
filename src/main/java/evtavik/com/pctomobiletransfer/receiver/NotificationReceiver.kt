/*
 * Routes notification broadcast actions to a controller shared through the companion, or stops the
 * FTP server service when no controller has been set.
 */
package evtavik.com.pctomobiletransfer.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService
import notification.NotificationActions

class NotificationReceiver : BroadcastReceiver() {
    companion object {
        private var controller: NotificationActions? = null

        fun setController(actions: NotificationActions?) {
            controller = actions
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // With no controller the service is stopped, and the safe calls below then do nothing.
        if (controller == null) {
                context.stopService(Intent(context, FTPServerService::class.java))
        }

        when (intent?.action) {
            "stop" -> controller?.onExitConfirmed()
            "exit" -> controller?.onFinishRequested()
        }
    }
}
