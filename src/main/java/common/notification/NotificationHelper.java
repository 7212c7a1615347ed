/*
 * Removes one shown notification by id through the system notification service. Nothing happens
 * when the service comes back null.
 */
package common.notification;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationHelper {

    /**
     * Removes the shown notification with this id.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
