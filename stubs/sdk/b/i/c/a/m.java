// Stand-in for the Xiaomi push SDK (not served on Maven Central): builds command results and
// delivers them to the app's push receiver by a broadcast limited to the app's package.
package b.i.c.a;

import android.content.Context;
import android.content.Intent;
import app.push.BasePushReceiver;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import java.util.ArrayList;
import java.util.List;

public class m {
    /** 1: the push receiver runs in the app's own process, as it always does here. */
    public static int c(Context context) {
        return 1;
    }

    public static MiPushCommandMessage a(String command, List<String> arguments, long resultCode,
                                         String reason, String category) {
        MiPushCommandMessage message = new MiPushCommandMessage();
        message.command = command;
        message.commandArguments = arguments != null ? new ArrayList<>(arguments) : null;
        message.resultCode = resultCode;
        message.reason = reason;
        return message;
    }

    public static void d(Context context, MiPushCommandMessage message) {
        Intent intent = new Intent(BasePushReceiver.ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(BasePushReceiver.EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
