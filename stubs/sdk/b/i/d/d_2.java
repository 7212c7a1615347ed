// Stand-in for the Xiaomi push SDK (not served on Maven Central): the executor its jobs run on.
package b.i.d;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class d_2 {
    private static d_2 instance;

    public final ScheduledExecutorService b_4 = Executors.newSingleThreadScheduledExecutor(job -> {
        Thread thread = new Thread(job, "mipush-jobs");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized d_2 a(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }
}
