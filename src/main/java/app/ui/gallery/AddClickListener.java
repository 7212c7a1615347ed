/*
 * A click on the adapter's add tile is passed to its ItemActionListener's onAddClick. If no
 * listener is set, the click is ignored.
 */
package app.ui.gallery;

import android.view.View;

public final class AddClickListener implements View.OnClickListener {
    public final ImageAdapter adapter;

    public final void onClick(View view) {
        ImageAdapter.ItemActionListener itemActionListener = this.adapter.itemActionListener;
        if (itemActionListener != null) {
            itemActionListener.onAddClick();
        }
    }

    public AddClickListener(ImageAdapter adapter) {
        this.adapter = adapter;
    }
}
