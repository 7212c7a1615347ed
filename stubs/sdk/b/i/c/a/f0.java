// Stand-in for the Xiaomi push SDK (not served on Maven Central): the push settings of the app.
package b.i.c.a;

import android.content.Context;

public class f0 {
    private static f0 instance;

    public final Context b_4;
    public l c;
    /** Whether aggregate push is on. */
    public boolean d;

    private f0(Context context) {
        b_4 = context;
    }

    public static synchronized f0 d(Context context) {
        if (instance == null) {
            instance = new f0(context);
        }
        return instance;
    }
}
