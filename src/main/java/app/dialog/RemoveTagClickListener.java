/*
 * Removes the report item whose index is stored in the clicked view's btn2 tag. It then redraws
 * the whole list, because every later index shifts down by one.
 */
package app.dialog;

import android.view.View;

import com.wt.vote.R;

public final class RemoveTagClickListener implements View.OnClickListener {
    public final PostInfoAdapter owner;

    public RemoveTagClickListener(PostInfoAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.id.btn2) != null) {
            int position = ((Integer) v.getTag(R.id.btn2)).intValue();
            owner.items.remove(position);
            owner.notifyDataSetChanged();
        }
    }
}
