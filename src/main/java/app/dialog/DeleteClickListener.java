package app.dialog;

import android.view.View;

public final class DeleteClickListener implements View.OnClickListener {
    public final PhotoAdapter adapter;
    public final int position;
    public final String path;

    public DeleteClickListener(PhotoAdapter adapter, int position, String path) {
        this.adapter = adapter;
        this.position = position;
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        PhotoAdapter adapter = this.adapter;
        int position = this.position;
        String path = this.path;
        // The position was captured at bind time, so this index must still exist in paths. The
        // listener then gets that old index and the removed path.
        adapter.paths.remove(position);
        PhotoAdapter.PhotoAdapterListener listener = adapter.listener;
        if (listener != null) {
            listener.onItemDeleted(position, path);
        }
    }
}
