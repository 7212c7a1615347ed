/*
 * Forwards aspect-ratio changes reported by CropView's image view to its overlay, so the crop
 * frame follows the image's new ratio.
 */
package app.crop.view;

import com.yalantis.ucrop.callback.CropBoundsChangeListener;

public class CropBoundsListener implements CropBoundsChangeListener {

    public final CropView cropView;

    public CropBoundsListener(CropView cropView) {
        this.cropView = cropView;
    }

    @Override
    public void onCropAspectRatioChanged(float cropRatio) {
        cropView.overlayView.setTargetAspectRatio(cropRatio);
    }
}
