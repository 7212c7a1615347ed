// Stand-in for the QQ Open SDK (not served on Maven Central): the application context it
// keeps, set when the app makes its instance.
package appbase.global;

import android.content.Context;
import java.io.File;

public class AppGlobals {
    private static Context context;

    public static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static Context getContext() {
        return context;
    }

    public static File getExternalFilesDir(String type) {
        return context.getExternalFilesDir(type);
    }
}
