/*
 * Appends a blank report item to the post info adapter's list, creating the list first if it is
 * null. It then marks the new last index for focus, redraws every row and tells the listener.
 */
package app.dialog;

import android.view.View;

import java.util.ArrayList;

public final class AddItemClickListener implements View.OnClickListener {
    public final PostInfoAdapter owner;
    public final int position;

    public AddItemClickListener(PostInfoAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        ReportItem item = new ReportItem("", 0);
        if (owner.items == null) {
            owner.items = new ArrayList<>();
        }
        owner.items.add(item);
        owner.focusPosition = owner.items.size() - 1;
        owner.notifyDataSetChanged();
        PostInfoAdapter.PostInfoListener listener = owner.listener;
        if (listener != null) {
            // The position passed here is the one captured at bind time, not the index of the item
            // just added.
            listener.onItemFocused(null, position);
        }
    }
}
