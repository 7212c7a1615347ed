package app.picker;

import android.view.View;

import com.wt.vote.R;

public final class TabTagClickListener implements View.OnClickListener {

    public final CropFragment.ThumbAdapter owner;

    public TabTagClickListener(CropFragment.ThumbAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The tag under photo_image_container must be an Integer, or the cast throws.
        int position = (Integer) v.getTag(R.id.photo_image_container);
        int oldPage = owner.cropFragment.currentPage;
        // A tap on the current page does nothing; otherwise both the old and new pages go to e
        // before the cover button refresh.
        if (position != oldPage) {
            owner.cropFragment.currentPage = position;
            owner.e(oldPage);
            owner.e(owner.cropFragment.currentPage);
            owner.cropFragment.refreshCoverButton();
        }
    }
}
