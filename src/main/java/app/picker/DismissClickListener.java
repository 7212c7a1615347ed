/*
 * Click handler that closes the preview dialog it was given; the dialog uses it for its cancel
 * button.
 */
package app.picker;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {

    public final ImagePreviewDialog dialog;

    public DismissClickListener(ImagePreviewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
