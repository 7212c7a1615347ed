/*
 * Clears the tag and type of the report item whose index is stored in the clicked view's btn4 tag,
 * then redraws only that row. Views without that tag are ignored.
 */
package app.dialog;

import android.view.View;

import com.wt.vote.R;

public final class ClearItemClickListener implements View.OnClickListener {
    public final PostInfoAdapter owner;

    public ClearItemClickListener(PostInfoAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.id.btn4) != null) {
            int position = ((Integer) v.getTag(R.id.btn4)).intValue();
            ReportItem item = owner.items.get(position);
            item.tag = null;
            item.type = 0;
            owner.notifyItemChanged(position);
        }
    }
}
