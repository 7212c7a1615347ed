/*
 * Closes the image preview dialog through its dismiss override, which also recycles the close
 * button's bitmap.
 */
package app.ui2;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final ImagePreviewDialog dialog;

    public DismissClickListener(ImagePreviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
