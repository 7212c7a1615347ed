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
        if (buckets.isEmpty()) {
            return;
        }
        picker.currentBucket = buckets.get(0);
        // The popup's adapter is built in onCreateView, before any album is loaded.
        if (picker.bucketAdapter != null) {
            picker.bucketAdapter.buckets = buckets;
            picker.bucketAdapter.selectedBucketId = picker.currentBucket.bucket_ID;
            picker.bucketAdapter.notifyDataSetChanged();
        }
        picker.refreshImageGrid();
        picker.showBucketPopup(false);
    }
}
