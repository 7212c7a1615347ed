// Stand-in for the Xiaomi push SDK (not served on Maven Central): its log.
package b.i.a.a.a;

import android.util.Log;

public class b_2 {
    public static void f(Throwable t) {
        Log.e("MiPush", String.valueOf(t), t);
    }

    public static void c(String message) {
        Log.w("MiPush", message);
    }
}
