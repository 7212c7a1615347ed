/*
 * Forwards each crop rectangle the overlay reports back to CropView's image view, the reverse
 * direction of CropBoundsListener, keeping both children in step.
 */
package app.crop.view;

import android.graphics.RectF;

import com.yalantis.ucrop.callback.OverlayViewChangeListener;

public class CropRectListener implements OverlayViewChangeListener {

    public final CropView cropView;

    public CropRectListener(CropView cropView) {
        this.cropView = cropView;
    }

    @Override
    public void onCropRectUpdated(RectF cropRect) {
        cropView.cropImageView.setCropRect(cropRect);
    }
}
