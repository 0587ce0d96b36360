/*
 * Routes broadcast actions to a NotificationActions controller kept in a static field, and stops
 * FTPServerService whenever a broadcast arrives with no controller set. The controller is shared
 * by every receiver instance, so setController must run before a broadcast for either action to
 * have an effect.
 */
package evtavik.com.pctomobiletransfer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import notification.NotificationActions;

import evtavik.com.pctomobiletransfer.ftpserver.FTPServerService;

public final class BootReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();
    private static NotificationActions controller;

    /**
     * Replaces the shared controller for all instances; passing null makes later broadcasts stop
     * the service and ignore both actions.
     */
    public final void setController(NotificationActions serverController) {
        controller = serverController;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a registered controller the server service is stopped.
        if (controller == null) {
            context.stopService(new Intent(context, FTPServerService.class));
        }
        if (intent.getAction() != null) {
            String action = intent.getAction();
            if (action != null) {
                // The hash only narrows the choice and equals confirms it: "stop" calls
                // onExitConfirmed, "exit" calls onFinishRequested, and any other action does
                // nothing.
                int hashCode = action.hashCode();
                if (hashCode != 3127582) {
                    if (hashCode == 3540994 && action.equals("stop")) {
                        NotificationActions current = controller;
                        if (current != null) {
                            current.onExitConfirmed();
                        }
                    }
                } else if (action.equals("exit")) {
                    NotificationActions current = controller;
                    if (current != null) {
                        current.onFinishRequested();
                    }
                }
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
