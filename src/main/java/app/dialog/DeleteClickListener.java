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
        // The path was captured at bind time, and its current index is looked up, since an
        // earlier removal may have shifted it. The listener then gets that index and the path.
        int position = adapter.paths.indexOf(path);
        if (position < 0) return;
        adapter.paths.remove(position);
        PhotoAdapter.PhotoAdapterListener listener = adapter.listener;
        if (listener != null) {
            listener.onItemDeleted(position, path);
        }
    }
}
