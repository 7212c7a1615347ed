/*
 * A key listener for the WXEntryActivity progress dialog that logs every key event. A back press
 * while the dialog shows closes both the dialog and the activity.
 */
package app.share;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.util.Logger;

import com.wt.vote.wxapi.WXEntryActivity;

public final class ProgressKeyListener implements DialogInterface.OnKeyListener {
    public final WXEntryActivity activity;

    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        Logger.debug(this.activity.logTag, "(event==" + event);
        // 4 and 0 are Android's KEYCODE_BACK and ACTION_DOWN. Checking for the down action means
        // one back press acts once, not again on key-up.
        if (keyCode == 4 && event.getAction() == 0 && this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
            this.activity.finish();
        }
        // Returning false leaves the event unconsumed, so the dialog's own key handling still runs
        // after this.
        return false;
    }

    public ProgressKeyListener(WXEntryActivity activity) {
        this.activity = activity;
    }
}
