// Stand-in for the Xiaomi push SDK (not served on Maven Central): the application context it keeps.
package b.i.d;

import android.content.Context;

public class t5 {
    public static Context a;
}
