/*
 * Closes the progress dialog of the given WXEntryActivity when run, and does nothing if that
 * activity has no dialog yet.
 */
package app.share;

import com.wt.vote.wxapi.WXEntryActivity;

public final class DismissDialogRunnable implements Runnable {
    public final WXEntryActivity activity;

    @Override
    public final void run() {
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
        }
    }

    public DismissDialogRunnable(WXEntryActivity activity) {
        this.activity = activity;
    }
}
