// Stand-in for the Xiaomi push SDK (not served on Maven Central): its server-sent settings.
// None are sent here, so every lookup answers its default.
package b.i.d.s5;

import android.content.Context;

public class s {
    private static final s INSTANCE = new s();

    public static s b(Context context) {
        return INSTANCE;
    }

    public boolean g(int key, boolean defaultValue) {
        return defaultValue;
    }
}
