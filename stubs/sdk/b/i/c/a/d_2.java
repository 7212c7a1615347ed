// Stand-in for the Xiaomi push SDK (not served on Maven Central): the registration job. The
// registration id is generated here once and kept; the result goes to the push receiver.
package b.i.c.a;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Collections;
import java.util.UUID;

public class d_2 implements Runnable {
    private final String appId;

    public d_2(String appId, String appToken, Object unused1, Object unused2) {
        this.appId = appId;
    }

    @Override
    public void run() {
        Context context = i_2.a_4;
        SharedPreferences prefs = i_2.prefs(context);
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString();
            prefs.edit().putString("regId", regId).putString("appId", appId).apply();
        }
        m.d(context, m.a("register", Collections.singletonList(regId), 0L, null, null));
    }
}
