// Stand-in for the QQ Open SDK (not served on Maven Central): its API-use report, which this
// stand-in writes to the log instead of sending.
package opensdk.core.report;

import android.content.Context;
import b.g.c.d_2;
import opensdk.base.log.SdkLog;

public class ApiReporter {
    public static void report(Context context, d_2.Token token, String event, String api) {
        SdkLog.debug("openSDK_LOG.Report", event + " " + api + " appId=" + token.appId);
    }
}
