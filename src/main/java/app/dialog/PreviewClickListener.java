/*
 * Opens an image preview dialog over all of the photo adapter's paths, starting at the row
 * position captured at bind time.
 */
package app.dialog;

import android.view.View;

import app.ui2.ImagePreviewDialog;

import java.util.ArrayList;

public final class PreviewClickListener implements View.OnClickListener {
    public final PhotoAdapter adapter;
    public final int position;

    public PreviewClickListener(PhotoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The cast needs paths to hold an ArrayList, which the adapter constructor creates.
        new ImagePreviewDialog(adapter.context, "", (ArrayList<String>) adapter.paths, position).show();
    }
}
