/*
 * Selects the tapped album in the picker. It makes the bucket the fragment's current one and shows
 * its name. It then moves the adapter's check mark, rebuilds the image grid and closes the popup.
 */
package app.picker;

import android.view.View;
import android.widget.AdapterView;

import com.wt.vote.album.AlbumContentData;

public final class BucketItemClickListener implements AdapterView.OnItemClickListener {

    public final ImagePickerFragment picker;

    public BucketItemClickListener(ImagePickerFragment picker) {
        this.picker = picker;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImagePickerFragment fragment = picker;
        AlbumContentData.PhotoUpImageBucket bucket = fragment.buckets.get(position);
        fragment.currentBucket = bucket;

        fragment.bucketNameView.setText(bucket.bucketName);

        BucketAdapter adapter = fragment.bucketAdapter;
        adapter.selectedBucketId = fragment.currentBucket.bucket_ID;
        // Redraws the popup rows so the check mark follows the new selection.
        adapter.notifyDataSetChanged();

        fragment.refreshImageGrid();
        fragment.bucketPopup.dismiss();
    }
}
