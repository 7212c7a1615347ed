package com.wt.vote.album.crop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.yalantis.ucrop.view.OverlayView;

/**
 * uCrop's crop frame with its style in public fields, which CropView fills after inflation. They
 * are handed to OverlayView before each draw.
 */
public class MyOverlayView extends OverlayView {
    public boolean circleDimmedLayer;
    public int dimmedColor;
    public final Paint dimmedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cropFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint cropFrameCornersPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean showCropFrame;
    public final Paint cropGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int cropGridRowCount;
    public int cropGridColumnCount;
    public boolean showCropGrid;

    public MyOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Public, so that CropView hands uCrop the styled attributes as uCrop's own crop view does. */
    @Override
    public void processStyledAttributes(TypedArray a) {
        super.processStyledAttributes(a);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setCircleDimmedLayer(circleDimmedLayer);
        setDimmedColor(dimmedColor);
        setShowCropFrame(showCropFrame);
        setCropFrameStrokeWidth((int) cropFramePaint.getStrokeWidth());
        setCropFrameColor(cropFramePaint.getColor());
        setShowCropGrid(showCropGrid);
        setCropGridRowCount(cropGridRowCount);
        setCropGridColumnCount(cropGridColumnCount);
        setCropGridStrokeWidth((int) cropGridPaint.getStrokeWidth());
        setCropGridColor(cropGridPaint.getColor());
        super.onDraw(canvas);
    }
}
