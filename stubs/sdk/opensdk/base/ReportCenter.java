// Stand-in for the QQ Open SDK (not served on Maven Central): its usage reports, which this
// stand-in writes to the log instead of sending.
package opensdk.base;

import opensdk.base.log.SdkLog;

public class ReportCenter {
    public static class ShareReporter {
        private static final ShareReporter INSTANCE = new ShareReporter();

        public static ShareReporter getInstance() {
            return INSTANCE;
        }

        public void report(int result, String event, String code, String appId, String platform,
                           long time, int a, int b, String message) {
            SdkLog.debug("openSDK_LOG.Report", event + " result=" + result + " appId=" + appId + " " + message);
        }

        public void reportAction(String... fields) {
            SdkLog.debug("openSDK_LOG.Report", "action " + String.join(",", fields));
        }
    }
}
