/*
 * Reports a click on a post info row to the adapter's listener, passing the row index and the item
 * at that index. The index is read from the view's btn3 tag.
 */
package app.dialog;

import android.view.View;

import com.wt.vote.R;

public final class ItemClickListener implements View.OnClickListener {
    public final PostInfoAdapter owner;

    public ItemClickListener(PostInfoAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Views with no btn3 tag do nothing.
        if (v.getTag(R.id.btn3) != null) {
            int position = ((Integer) v.getTag(R.id.btn3)).intValue();
            PostInfoAdapter.PostInfoListener listener = owner.listener;
            if (listener != null) {
                listener.onItemChanged(position, owner.items.get(position));
            }
        }
    }
}
