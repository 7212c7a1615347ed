/*
 * Previews a single image: the tag of the report item indexed by the clicked view's btn3 tag, used
 * as the image address.
 */
package app.dialog;

import android.view.View;

import app.ui2.ImagePreviewDialog;

import com.wt.vote.R;

import java.util.ArrayList;

public final class ShowUrlClickListener implements View.OnClickListener {
    public final PostInfoAdapter owner;

    public ShowUrlClickListener(PostInfoAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag(R.id.btn3) != null) {
            int position = ((Integer) v.getTag(R.id.btn3)).intValue();
            ArrayList<String> strs = new ArrayList<>();
            strs.add(owner.items.get(position).tag);
            // Start index -1 means no page is selected; with a one-item list the dialog would not
            // move pages anyway.
            new ImagePreviewDialog(owner.context, "", strs, -1).show();
        }
    }
}
