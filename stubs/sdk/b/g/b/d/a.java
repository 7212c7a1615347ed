// Stand-in for the QQ Open SDK (not served on Maven Central): its log.
package b.g.b.d;

import android.util.Log;

public class a {
    public static void f(String tag, String message) {
        Log.i(tag, message);
    }

    public static void h(String tag, String message) {
        Log.d(tag, message);
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
