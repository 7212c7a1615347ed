// Stand-in for the Xiaomi push SDK (not served on Maven Central): the push client. Its state
// (registration id, command arguments) is kept in the "mipush" preferences.
package b.i.c.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.xiaomi.push.ev;
import java.util.List;

public class i_2 {
    /** The application context, set by the app before it registers. */
    public static Context a_4;

    public static void g(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
    }

    /** The registration id, or null before registration. */
    public static String q(Context context) {
        return prefs(context).getString("regId", null);
    }

    /** The accept-time window last set, as "HH:mm,HH:mm", or null. */
    public static String m(Context context) {
        return prefs(context).getString(ev.COMMAND_SET_ACCEPT_TIME.a_5, null);
    }

    /** Runs a command: keeps its arguments and reports success to the push receiver. */
    public static void C(Context context, String command, List<String> arguments, String category) {
        prefs(context).edit().putString(command, TextUtils.join(",", arguments)).apply();
        m.d(context, m.a(command, arguments, 0L, null, category));
    }
}
