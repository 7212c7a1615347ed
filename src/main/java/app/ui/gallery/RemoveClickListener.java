package app.ui.gallery;

import android.view.View;

public final class RemoveClickListener implements View.OnClickListener {
    public final ImageAdapter adapter;
    public final int position;
    public final String url;

    public final void onClick(View view) {
        ImageAdapter adapter = this.adapter;
        int position = this.position;
        String url = this.url;
        // Position and url were captured at bind time. The list is changed before the listener
        // hears about it.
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
