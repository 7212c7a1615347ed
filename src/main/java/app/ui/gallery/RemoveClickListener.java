package app.ui.gallery;

import android.view.View;

public final class RemoveClickListener implements View.OnClickListener {
    public final ImageAdapter adapter;
    public final int position;
    public final String url;

    public final void onClick(View view) {
        // The url was captured at bind time, and its current position is looked up, since an
        // earlier removal may have shifted it. The list is changed before the listener hears
        // about it.
        int position = adapter.paths.indexOf(url);
        if (position < 0) return;
        adapter.paths.remove(position);
        adapter.notifyDataSetChanged();
        ImageAdapter.ItemActionListener itemActionListener = adapter.itemActionListener;
        if (itemActionListener != null) {
            // With no listener set, the item is still removed; only the callback is skipped.
            itemActionListener.onDeleteClick(position, url);
        }
    }

    public RemoveClickListener(ImageAdapter adapter, int position, String url) {
        this.adapter = adapter;
        this.position = position;
        this.url = url;
    }
}
