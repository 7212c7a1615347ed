/*
 * Handles taps on the photo adapter's trailing add cell by passing them to the adapter's listener,
 * which is read at click time and may be null.
 */
package app.dialog;

import android.view.View;

public final class AddClickListener implements View.OnClickListener {
    public final PhotoAdapter adapter;

    public AddClickListener(PhotoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        PhotoAdapter.PhotoAdapterListener listener = adapter.listener;
        if (listener != null) {
            listener.onAddRequested();
        }
    }
}
