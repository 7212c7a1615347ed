// Stand-in for the QQ Open SDK (not served on Maven Central): share helpers.
package opensdk.api;

import b.g.c.d_2;

public class QzoneShareHelper {
    /** The FileProvider authorities the app set on its instance for appId, or null. */
    public static String getFileProviderAuthorities(String appId) {
        d_2 tencent = d_2.getInstance(appId);
        return tencent != null ? tencent.c_3 : null;
    }
}
