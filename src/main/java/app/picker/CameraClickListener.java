/*
 * Shared click handler for two picker buttons, told apart by view ID. The camera button requests
 * the camera permission. The catalog button clears the camera image path, shows the image grid
 * again, resets the camera icon and button backgrounds, and opens the album popup.
 */
package app.picker;

import android.Manifest;
import android.view.View;

import com.wt.vote.R;

import app.util.PermissionUtil;
import app.util2.CommonHelper;

public final class CameraClickListener implements View.OnClickListener {

    public final ImagePickerFragment picker;

    public CameraClickListener(ImagePickerFragment picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Views with any other ID fall through both branches, so their clicks are ignored.
        if (id == R.id.cameraButton) {
            CommonHelper.logMessage(
                    "checkPermission one permission===",
                    Manifest.permission.CAMERA,
                    PermissionUtil.TAG
            );
            PermissionUtil.checkPermission(
                    picker,
                    3,
                    new String[]{Manifest.permission.CAMERA},
                    false
            );
        } else if (id == R.id.myCatalog) {
            picker.cameraImagePath = null;
            // The grid is made visible before the popup opens on top of it.
            picker.imageGrid.setVisibility(View.VISIBLE);
            picker.screenUtil.setDrawableBackground(
                    picker.getContext(),
                    picker.cameraIcon,
                    R.drawable.icon_picker_camera
            );
            picker.screenUtil.setDrawableBackground(
                    picker.getContext(),
                    picker.cameraButton,
                    R.drawable.background_round_rect_blue
            );
            picker.showBucketPopup(true);
        }
    }
}
