package app.picker;

import com.wt.vote.album.AlbumContentData;

import java.util.List;

/**
 * Shows the albums the loader found in the picker, starting with the first one.
 */
public final class TabCallbackImpl implements ImageLoader.TimeSelectListener {
    public final ImagePickerFragment picker;

    public TabCallbackImpl(ImagePickerFragment picker) {
        this.picker = picker;
    }

    @Override
    public void onLoaded(List<AlbumContentData.PhotoUpImageBucket> buckets) {
        picker.buckets = buckets;
        picker.bucketAdapter.buckets = buckets;
        if (!buckets.isEmpty()) {
            // The same as choosing the first album in the popup.
            new BucketItemClickListener(picker).onItemClick(null, null, 0, 0);
        }
    }
}
