package app.picker;

import android.view.View;

import com.wt.vote.R;

public final class PositionTagClickListener implements View.OnClickListener {

    public final ImageCropFragment.ThumbAdapter owner;

    public PositionTagClickListener(ImageCropFragment.ThumbAdapter owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The tag under photo_image_container must be an Integer, or the cast throws.
        int newPosition = (Integer) v.getTag(R.id.photo_image_container);
        int oldPosition = owner.imageCropFragment.currentPage;
        // A tap on the current page does nothing; otherwise both the old and new positions go to
        // notifyItemChanged, then the cover state is updated.
        if (newPosition != oldPosition) {
            owner.imageCropFragment.currentPage = newPosition;
            owner.notifyItemChanged(oldPosition);
            owner.notifyItemChanged(owner.imageCropFragment.currentPage);
            owner.imageCropFragment.updateCoverState();
        }
    }
}
