// Stand-in for the Xiaomi push SDK (not served on Maven Central): its message receiver, under
// the name the app extends. It takes broadcasts of ACTION carrying the message in EXTRA_MESSAGE;
// for a MiPushMessage, EXTRA_KIND says whether it arrived, was clicked or is pass-through (default).
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import java.io.Serializable;

public abstract class BasePushReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_KIND = "kind";
    public static final String KIND_ARRIVED = "arrived";
    public static final String KIND_CLICKED = "clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushCommandMessage) {
            MiPushCommandMessage result = (MiPushCommandMessage) message;
            if ("register".equals(result.command)) {
                onReceiveRegisterResult(context, result);
            }
            onCommandResult(context, result);
        } else if (message instanceof MiPushMessage) {
            String kind = intent.getStringExtra(EXTRA_KIND);
            if (KIND_ARRIVED.equals(kind)) {
                onNotificationMessageArrived(context, (MiPushMessage) message);
            } else if (KIND_CLICKED.equals(kind)) {
                onNotificationMessageClicked(context, (MiPushMessage) message);
            } else {
                onReceivePassThroughMessage(context, (MiPushMessage) message);
            }
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
