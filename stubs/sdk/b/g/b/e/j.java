// Stand-in for the QQ Open SDK (not served on Maven Central): the path of the app's own APK.
package b.g.b.e;

import android.content.Context;

public class j {
    public static String d(Context context) {
        return context.getApplicationInfo().sourceDir;
    }
}
