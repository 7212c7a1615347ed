// Stand-in for the QQ Open SDK (not served on Maven Central): hands a share to the QQ app.
// QQ's reply comes to the activity's onActivityResult as 10103.
package opensdk.core.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import b.g.c.d_2;
import opensdk.api.IUiListener;
import opensdk.api.UiError;

public class QqShareDelegate {
    protected final d_2.Token token;

    public QqShareDelegate(d_2.Token token) {
        this.token = token;
    }

    public void share(Activity activity, Bundle params, IUiListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("mqqapi://share/to_fri?src_type=app&version=1&file_type=news&share_id=" + token.appId));
        intent.setPackage("com.tencent.mobileqq");
        if (params != null) {
            intent.putExtras(params);
        }
        intent.putExtra("pkg_name", activity.getPackageName());
        try {
            activity.startActivityForResult(intent, 10103);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
        }
    }
}
