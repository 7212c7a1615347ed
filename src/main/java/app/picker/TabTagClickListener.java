package app.picker;

import android.view.View;

import com.wt.vote.R;

public final class TabTagClickListener implements View.OnClickListener {

    public final ImageCropFragment.ThumbAdapter owner;

    public TabTagClickListener(ImageCropFragment.ThumbAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The tag under photo_image_container must be an Integer, or the cast throws.
        int position = (Integer) v.getTag(R.id.photo_image_container);
        int oldPage = owner.imageCropFragment.currentPage;
        // A tap on the current page does nothing; otherwise both the old and new pages go to notifyItemChanged
        // before the cover button refresh.
        if (position != oldPage) {
            owner.imageCropFragment.currentPage = position;
            owner.notifyItemChanged(oldPage);
            owner.notifyItemChanged(owner.imageCropFragment.currentPage);
            owner.imageCropFragment.updateCoverState();
        }
    }
}
