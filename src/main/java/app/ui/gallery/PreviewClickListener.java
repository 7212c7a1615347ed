/*
 * Opens an ImagePreviewDialog over the adapter's whole path list, starting at the position
 * captured at bind time.
 */
package app.ui.gallery;

import android.view.View;

import app.ui2.ImagePreviewDialog;

import java.util.ArrayList;

public final class PreviewClickListener implements View.OnClickListener {
    public final ImageAdapter adapter;
    public final int position;

    public final void onClick(View view) {
        // The raw cast requires paths to still be an ArrayList when clicked, or it throws
        // ClassCastException.
        new ImagePreviewDialog(adapter.context, "", (ArrayList) adapter.paths, position).show();
    }

    public PreviewClickListener(ImageAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
