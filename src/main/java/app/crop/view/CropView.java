/*
 * Builds the crop widget. It inflates a layout holding a gesture image view and an overlay, then
 * styles the overlay's dimmed layer, frame and grid from a TypedArray. It sets the image's target
 * aspect ratio and finally links the two children through CropBoundsListener and CropRectListener.
 * Ratio changes then flow to the overlay and rectangle changes flow back to the image.
 */
package app.crop.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.wt.vote.album.crop.MyGestureCropImageView;
import com.wt.vote.album.crop.MyOverlayView;
import com.wt.vote.R;

/**   
 * <p>Description: 裁剪View </p>
 */
public class CropView extends FrameLayout {
	public MyGestureCropImageView cropImageView;//图片可触摸操作View
	public final MyOverlayView overlayView;//裁剪框

    public CropView(Context context, AttributeSet attrs) {
        super(context, null, 0);
        LayoutInflater.from(context).inflate(R.layout.crop_view_content, this, true);
        // The casts assume the inflated layout holds views of these exact types under these ids.
        cropImageView = (MyGestureCropImageView) findViewById(R.id.image_view_crop);
        overlayView = (MyOverlayView) findViewById(R.id.view_overlay);

        // Each numeric index below is a position within the R.styleable.ucrop_UCropView array, and
        // each read falls back to its given default when the array holds no value there. All reads
        // must happen before recycle is called.
        TypedArray array = context.obtainStyledAttributes(null, R.styleable.ucrop_UCropView);
        overlayView.processStyledAttributes(array);
        //覆盖图层修饰
        overlayView.circleDimmedLayer = array.getBoolean(2, false);
        int dimmedColor = array.getColor(3, overlayView.getResources().getColor(R.color.crop_dimmed_color));
        overlayView.dimmedColor = dimmedColor;
        // The dimmed stroke reuses the dimmed fill colour and draws at a fixed 1px width.
        overlayView.dimmedStrokePaint.setColor(dimmedColor);
        overlayView.dimmedStrokePaint.setStyle(Paint.Style.STROKE);
        overlayView.dimmedStrokePaint.setStrokeWidth(1.0F);
        int frameWidth = array.getDimensionPixelSize(5, overlayView.getResources().getDimensionPixelSize(R.dimen.crop_frame_stroke_width));
        int frameColor = array.getColor(4, overlayView.getResources().getColor(R.color.crop_frame_color));
        overlayView.cropFramePaint.setStrokeWidth(frameWidth);
        overlayView.cropFramePaint.setColor(frameColor);
        overlayView.cropFramePaint.setStyle(Paint.Style.STROKE);
        // corners are drawn three times as thick as the frame
        overlayView.cropFrameCornersPaint.setStrokeWidth(frameWidth * 3);
        overlayView.cropFrameCornersPaint.setColor(frameColor);
        overlayView.cropFrameCornersPaint.setStyle(Paint.Style.STROKE);
        overlayView.showCropFrame = array.getBoolean(10, true);
        int gridWidth = array.getDimensionPixelSize(9, overlayView.getResources().getDimensionPixelSize(R.dimen.crop_grid_stroke_width));
        int gridColor = array.getColor(6, overlayView.getResources().getColor(R.color.crop_grid_color));
        overlayView.cropGridPaint.setStrokeWidth(gridWidth);
        overlayView.cropGridPaint.setColor(gridColor);
        overlayView.cropGridRowCount = array.getInt(8, 2);
        overlayView.cropGridColumnCount = array.getInt(7, 2);
        overlayView.showCropGrid = array.getBoolean(11, true);
        //图片可触摸操作View
        CropImageView imageView = cropImageView;
        // Signs are dropped, and a zero on either side stores 0 instead of dividing. For example,
        // 4 and 3, or -4 and 3, give 4/3 ≈ 1.333, while 16 and 0 give 0.
        float ratioX = Math.abs(array.getFloat(0, 0.0F));
        float ratioY = Math.abs(array.getFloat(1, 0.0F));
        if (ratioX != 0.0F && ratioY != 0.0F) {
            imageView.targetAspectRatio = ratioX / ratioY;
        } else {
            imageView.targetAspectRatio = 0.0F;
        }
        array.recycle();

        // Each listener keeps this CropView and reaches the sibling child through its public
        // fields.
        cropImageView.setCropBoundsChangeListener(new CropBoundsListener(this));
        overlayView.setOverlayViewChangeListener(new CropRectListener(this));
    }

    public MyGestureCropImageView getCropImageView() {
        return cropImageView;
    }

    public MyOverlayView getOverlayView() {
        return overlayView;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
