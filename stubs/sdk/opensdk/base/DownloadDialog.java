// Stand-in for the QQ Open SDK (not served on Maven Central): the dialog offered when QQ is
// missing or too old; its button opens the download address.
package opensdk.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import b.g.c.d_2;

public class DownloadDialog extends AlertDialog {
    public DownloadDialog(Activity activity, String title, String url, Object unused, d_2.Token token) {
        super(activity);
        setTitle(title);
        setMessage("未安装手机QQ或版本过低");
        setButton(BUTTON_POSITIVE, "下载",
                (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
}
