// Stand-in for the QQ Open SDK (not served on Maven Central): the state of one QZone share.
package opensdk.core.share;

import android.app.Activity;
import android.content.Intent;
import appbase.global.AppGlobals;
import b.g.c.d_2;

public class QzoneShareParams {
    public final d_2.Token qqToken;
    public boolean needTitle;
    public boolean needContent;
    public String reportType;

    public QzoneShareParams(d_2.Token qqToken) {
        this.qqToken = qqToken;
    }

    /** Whether an installed app (QQ) takes the intent. */
    public boolean canHandle(Intent intent) {
        return intent.resolveActivity(AppGlobals.getContext().getPackageManager()) != null;
    }

    public Intent wrapIntent(Activity activity, Intent intent, Object unused) {
        return intent;
    }

    public void launchShare(Activity activity, int requestCode, Intent intent, boolean unused) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** Where QQ can be had: its store page. */
    public String buildDownloadUrl(String suffix) {
        return "market://details?id=com.tencent.mobileqq" + suffix;
    }
}
