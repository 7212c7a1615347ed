/*
 * Click handler for one photo cell. It reaches the picker through the adapter's callback and flips
 * the item's selected flag. It keeps the picker's selectedItems list in step, evicting the oldest
 * pick when maxCount is reached, and then redraws the grid.
 */
package app.picker;

import android.view.View;

import com.wt.vote.album.AlbumContentData;

import app.util.Logger;

// Toggles the selection of the photo at the given position.
public final class PhotoSelectListener implements View.OnClickListener {

    public final PhotoAdapter adapter;
    public final int position;

    public PhotoSelectListener(PhotoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        PhotoAdapter.PhotoSelectCallback callback = adapter.selectCallback;
        if (callback == null) {
            return;
        }

        // The item comes from the picker's current bucket, not from the adapter's list, so both
        // lists must hold the same items in the same order for the position to point at the tapped
        // photo.
        ImagePickerFragment picker = ((PickerCallbackImpl) callback).picker;
        AlbumContentData.PhotoUpImageItem item =
                picker.currentBucket.getImageList().get(position);
        if (picker.currentBucket.getImageList().get(position).isSelected()) {
            item.setSelected(false);
            Logger.log(picker.logTag, "=====isSelected===="
                    + item.getImagePath());
            if (!picker.selectedItems.contains(item)) {
                return;
            }
            picker.selectedItems.remove(item);
        } else {
            Logger.log(picker.logTag, "=====!isSelected===="
                    + item.getImagePath());
            // Drop the oldest selection once the limit is reached.
            if (picker.selectedItems.size() >= picker.maxCount) {
                // For example, with maxCount 3 and picks A, B, C, tapping D unselects A and leaves
                // B, C, D in that order.
                AlbumContentData.PhotoUpImageItem first = picker.selectedItems.get(0);
                first.setSelected(false);
                picker.selectedItems.remove(0);
            }
            item.setSelected(true);
            picker.selectedItems.add(item);
        }
        // Notify the image adapter's observers that the data changed.
        picker.imageAdapter.notifyDataSetChanged();
    }
}
