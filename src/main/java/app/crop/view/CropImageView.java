/*
 * Shows an image under a crop frame and keeps it placed against that frame, built on the uCrop
 * transform view. onImageLaidOut fits cropRect into the view at the target aspect ratio. It scales
 * and centers the image to cover that frame, and sets the scale limits that postScale and
 * zoomInImage enforce. setImageToWrapCropBounds later moves, or sometimes scales, the image back
 * against cropRect, either at once or through a WrapCropAnimation posted to the view. The
 * shrinkEnabled flag switches between two policies: when off, the image is snapped back to cover
 * the frame and cropping runs in a background BitmapCropTask; when on, the image may sit smaller
 * than the frame and cropping captures the drawn view pixels and writes a JPEG on the calling
 * thread. The geometry code shares tempMatrix and reads the base class's mCurrentImageCorners and
 * mCurrentImageCenter.
 */
package app.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;

import app.util.Logger;
import app.util2.CommonHelper;

import com.wt.vote.album.crop.MyOverlayView;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.callback.CropBoundsChangeListener;
import com.yalantis.ucrop.model.CropParameters;
import com.yalantis.ucrop.model.ImageState;
import com.yalantis.ucrop.task.BitmapCropTask;
import com.yalantis.ucrop.util.CubicEasing;
import com.yalantis.ucrop.util.RectUtils;
import com.yalantis.ucrop.view.TransformImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class CropImageView extends TransformImageView {
    public String TAG = "MyCropImageView";


    /**
     * Crop frame in this view's coordinates, set by onImageLaidOut or setCropRect; every wrap,
     * indent and containment check measures the image against it, and calculateImageScaleBounds
     * derives minScale from its size.
     */
    public final RectF cropRect = new RectF();
    /**
     * Scratch matrix shared by several methods; each use starts with reset(), so code that calls
     * calculateImageIndents or isImageWrapCropBounds must not rely on its earlier contents
     * afterwards.
     */
    public final Matrix tempMatrix = new Matrix();

    /**
     * Width divided by height of the crop frame; 0 means not yet resolved, and onImageLaidOut then
     * replaces it with the drawable's own ratio.
     */
    public float targetAspectRatio;
    /**
     * Ratio of maxScale to minScale; read only in calculateImageScaleBounds, so a new value takes
     * effect on the next layout or setCropRect.
     */
    public float maxScaleMultiplier = 10;
    /**
     * Absolute scale limits set by calculateImageScaleBounds; postScale rejects any step that
     * would leave this range.
     */
    public float maxScale, minScale;

    /**
     * Told the resolved aspect ratio by setTargetAspectRatio and onImageLaidOut; each call site
     * checks it for null first.
     */
    public CropBoundsChangeListener cropBoundsChangeListener;
    /**
     * Last wrap animation posted by setImageToWrapCropBounds, kept so cropAndSaveImage can remove
     * its pending frames before capturing.
     */
    public Runnable wrapAnimation;
    public Runnable zoomAnimation = null;

    public int maxResultImageSizeX = 0, maxResultImageSizeY = 0;

    /**
     * Duration in milliseconds for WrapCropAnimation; setImageToWrapCropBoundsAnimDuration accepts
     * only values above 0.
     */
    public long imageToWrapCropBoundsAnimDuration = 500;

    /**
     * Set once setImageToWrapCropBounds has taken its one-time path in shrink mode; from then on
     * that method takes the translate-only path in shrink mode.
     */
    public boolean initialized = false;

    /**
     * Selects the crop policy: false keeps the image covering the frame and crops via
     * BitmapCropTask; true lets the image shrink inside the frame and crops from the rendered
     * view.
     */
    public boolean shrinkEnabled = true;

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * The aspect ratio is taken from the given rect before the padding shift; scale limits are
     * then recomputed for the new frame size, only once a drawable exists, and the image is
     * animated back against the frame.
     */
    public void setCropRect(RectF cropRect) {
        targetAspectRatio = cropRect.width() / cropRect.height();

        // Each edge is reduced by the view padding on the matching side before it is stored.
        this.cropRect.set(cropRect.left - getPaddingLeft(),
                cropRect.top - getPaddingTop(),
                cropRect.right - getPaddingRight(),
                cropRect.bottom - getPaddingBottom());

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            calculateImageScaleBounds(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        setImageToWrapCropBounds(true);

        Logger.logSection(TAG, "setCropRect ===");
        Logger.logDetail(TAG, "cropResultRect.left ===" + cropRect.left + "; cropResultRect.top ==" + cropRect.top);
        Logger.logDetail(TAG, "cropResultRect.right ===" + cropRect.right + "; cropResultRect.bottom ==" + cropRect.bottom);
        Logger.logDetail(TAG, "cropResultRect.width ===" + cropRect.width() + "; cropResultRect.height ==" + cropRect.height());


        Logger.logDetail(TAG, "cropRect.centerX ===" + cropRect.centerX() + "; cropRect.centerY ==" + cropRect.centerY());

    }

    /**
     * Writes the crop to location and reports through cropCallback; the non-shrink path reports
     * later from a thread-pool task, the shrink path before this method returns. mOverlayView is
     * read only on the shrink path.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat compressFormat, int compressQuality,
                                 BitmapCropCallback cropCallback,
                                 MyOverlayView mOverlayView, String location) {

        CommonHelper.logMessage("filePath ===", location, TAG);

        // Pending animation frames are removed so the image does not move while its state or
        // pixels are being captured.
        removeCallbacks(wrapAnimation);
        removeCallbacks(zoomAnimation);


        if (!shrinkEnabled) {

            // Snaps the image to cover the frame without animation, so the ImageState below
            // reflects the final position rather than one caught mid-move.
            setImageToWrapCropBounds(false);

            // The state carries the crop frame, the image's axis-aligned bounding rect, and the
            // current scale and angle; the parameters add the input path and EXIF data.
            final ImageState imageState = new ImageState(
                    cropRect, RectUtils.trapToRect(mCurrentImageCorners),
                    getCurrentScale(), getCurrentAngle());
            CropParameters cropParameters = new CropParameters(maxResultImageSizeX, maxResultImageSizeY,
                    compressFormat, compressQuality,
                    getImageInputPath(), location, getExifInfo());

            // Runs on AsyncTask's shared thread pool, so the result reaches cropCallback from that
            // task, not from this method.
            new BitmapCropTask(getContext(), getViewBitmap(), imageState, cropParameters, cropCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            // The overlay's frame supplies the capture origin while the output size below comes
            // from cropRect, so the two must describe the same area on screen.
            RectF cropResultRect = mOverlayView.getCropViewRect();

            Logger.logSection(TAG, "cropResultRect.left ===" + cropResultRect.left + "; cropResultRect.top ==" + cropResultRect.top);
            Logger.logDetail(TAG, "cropResultRect.right ===" + cropResultRect.right + "; cropResultRect.bottom ==" + cropResultRect.bottom);
            Logger.logDetail(TAG, "cropResultRect.width ===" + cropResultRect.width() + "; cropResultRect.height ==" + cropResultRect.height());


            // Sizes are truncated to whole pixels; a 300.7 by 300.2 frame yields a 300 by 300
            // bitmap.
            int width = (int) cropRect.width();
            int height = (int) cropRect.height();

            // Renders the whole view into an ARGB bitmap of the view's size: the image at its
            // current transform, plus whatever the view draws where the image does not reach.
            Bitmap bitmap1 = Bitmap.createBitmap(this.getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap1);
            this.draw(canvas);

            // createBitmap throws IllegalArgumentException if the region reaches past the rendered
            // bitmap, so the overlay origin plus the cropRect size must fit inside the view.
            Bitmap bitmap = Bitmap.createBitmap(bitmap1, (int) cropResultRect.left, (int) cropResultRect.top, width, height);

            OutputStream stream = null;

            File lastFile = new File(location);

            String errorMsg = null;
            try {
                // If opening the file fails, stream stays null, compression is skipped and the
                // exception message goes to onCropFailure.
                stream = new BufferedOutputStream(new FileOutputStream(lastFile));
                Logger.log(TAG, "Writing to" + lastFile.getAbsolutePath());


            } catch (Exception e) {
                Logger.logSection(TAG, "stream bitmap wrong");
                errorMsg = e.getMessage();
            }


            if (stream != null) {
                // Always JPEG at compressQuality; the compressFormat argument is used only on the
                // non-shrink path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, stream);
                // flush the buffered data to the file
                try {
                    stream.close();
                } catch (IOException e) {
                    errorMsg = e.getMessage();
                }
            }
            // Success reports the file Uri with the truncated frame size, which matches the
            // cropped bitmap's dimensions.
            if (errorMsg == null) {
                cropCallback.onBitmapCropped(Uri.fromFile(lastFile),
                        (int) cropRect.width(), (int) cropRect.height());
            } else {
                cropCallback.onCropFailure(new Throwable(errorMsg));
            }


            // Only the file Uri leaves this method, so the cropped bitmap is freed here on both
            // the success and failure paths.
            bitmap.recycle();

        }

    }


    public void setCropBoundsChangeListener(CropBoundsChangeListener cropBoundsChangeListener) {
        this.cropBoundsChangeListener = cropBoundsChangeListener;
    }

    /**
     * This method sets aspect ratio for crop bounds.
     *
     * @param targetAspectRatio - aspect ratio for image crop (e.g. 1.77(7) for 16:9)
     */
    public void setTargetAspectRatio(float targetAspectRatio) {
        // Without a drawable the raw value is stored, 0 included, and onImageLaidOut resolves a 0
        // later; with a drawable, 0 becomes its width over height, so 1600 by 900 gives about
        // 1.78. The listener hears only the resolved value.
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            this.targetAspectRatio = targetAspectRatio;
            return;
        }

        this.targetAspectRatio = targetAspectRatio == 0 ?
                drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight() :
                targetAspectRatio;

        if (cropBoundsChangeListener != null) {
            cropBoundsChangeListener.onCropAspectRatioChanged(this.targetAspectRatio);
        }
    }

    /**
     * This method scales image up for given value related to point (px, py)
     */
    public void zoomInImage(float deltaScale, float px, float py) {
        // deltaScale is treated as the target absolute scale and divided by the current scale to
        // get a relative factor, so at scale 2 a request for 3 posts 1.5; targets above maxScale
        // are dropped here, and postScale checks the range again.
        if (deltaScale <= getMaxScale()) {
            postScale(deltaScale / getCurrentScale(), px, py);
        }
    }

    @Override
    public void postScale(float deltaScale, float px, float py) {
        // A step is applied only if the resulting scale stays within minScale to maxScale, and a
        // factor of exactly 1 is not passed on; with minScale 0.54 and scale 0.6, a factor of 0.8
        // (giving 0.48) is ignored rather than clamped.
        if ((deltaScale > 1 && getCurrentScale() * deltaScale <= getMaxScale()) || (deltaScale < 1 && getCurrentScale() * deltaScale >= getMinScale())) {
            super.postScale(deltaScale, px, py);
        }
    }

    /**
     * This method moves (and, if needed, scales) the image so that it wraps the crop bounds.
     *
     * @param animate - whether the movement is animated
     */
    public void setImageToWrapCropBounds(boolean animate) {
        // Three paths decide the move: shrink mode's usual translate-only path, shrink mode's
        // one-time first path, and the non-shrink path, the last two of which may also scale up.
        // Each starts from a center-to-center shift, may swap it for indents from
        // calculateImageIndents, and applies it at once or through a posted WrapCropAnimation.
        float currentScale, deltaX, deltaY, deltaScale, computeMaxScale;
        WrapCropAnimation wrapCropAnimation = null;

        if (shrinkEnabled) {
            currentScale = getCurrentScale();
            Logger.logSection(TAG, "currentScale===" + currentScale + "; mMinScale==" + minScale + "");
            Logger.logDetail(TAG, "mThisWidth===" + mThisWidth + "; mThisHeight==" + mThisHeight + "");


            Logger.logDetail(TAG, "mMinScale-currentScale===" + (minScale - currentScale) + "");
            Logger.logDetail(TAG, "mBitmapLaidOut==" + mBitmapLaidOut + "");
            boolean willImageWrapCropBoundsAfterTranslate = true;
            boolean isImageWrapCropBounds = isImageWrapCropBounds();
            Logger.logDetail(TAG, "isImageWrapCropBounds===" + isImageWrapCropBounds);

            Logger.logDetail(TAG, "isInit===" + initialized + "");


            // Before the image is laid out, while it already covers the frame, or once the
            // one-time path has run, only a translation is made; otherwise the else branch runs
            // once.
            if (!mBitmapLaidOut || isImageWrapCropBounds || initialized) {
                tempMatrix.reset();
                tempMatrix.setRotate(-getCurrentAngle());

                float[] currentImageSides = Arrays.copyOf(mCurrentImageCorners, mCurrentImageCorners.length);
                tempMatrix.mapPoints(currentImageSides);

                float[] cropRectSides = RectUtils.getCornersFromRect(cropRect);
                tempMatrix.mapPoints(cropRectSides);


                float currentImageX = mCurrentImageCenter[0];
                float currentImageY = mCurrentImageCenter[1];

                Logger.logSection(TAG, "currentImageX =====" + currentImageX + "; currentImageY===" + currentImageY);
                Logger.logDetail(TAG, "mCropRect.centerX() =====" + cropRect.centerX() + "; mCropRect.centerY()===" + cropRect.centerY());
                Logger.logDetail(TAG, "mCropRect.width() =====" + cropRect.width() + "; mCropRect.height()===" + cropRect.height());


                Logger.logDetail(TAG, "mCropRect.centerX() =====" + cropRect.top + "; mCropRect.centerY()===" + cropRect.centerY());


                // Shift that would put the image center on the crop center; a crop center of (540,
                // 960) and an image center of (600, 900) give (-60, 60).
                deltaX = cropRect.centerX() - currentImageX;
                deltaY = cropRect.centerY() - currentImageY;

                Logger.logSection(TAG, "deltaX =====" + deltaX + "; deltaY===" + deltaY);


                // 模拟填充操作
                tempMatrix.reset();
                tempMatrix.setTranslate(deltaX, deltaY);


                float[] currentImageSides1 = Arrays.copyOf(mCurrentImageCorners, mCurrentImageCorners.length);
                tempMatrix.mapPoints(currentImageSides1);


                RectF unrotatedImageRect = RectUtils.trapToRect(currentImageSides1);
                Logger.logSection(TAG, "unrotatedCropRect.left ===" + unrotatedImageRect.left + "; unrotatedCropRect.top ==" + unrotatedImageRect.top);
                Logger.logDetail(TAG, "unrotatedCropRect.right ===" + unrotatedImageRect.right + "; unrotatedCropRect.bottom ==" + unrotatedImageRect.bottom);


                Logger.logSection(TAG, "mCropRect.left ===" + cropRect.left + "; mCropRect.top ==" + cropRect.top);
                Logger.logDetail(TAG, "mCropRect.right ===" + cropRect.right + "; mCropRect.bottom ==" + cropRect.bottom);


                // For an image wider than tall, the flag is true only when the centered image rect
                // lies entirely outside the crop rect, touching edges included; for tall or square
                // images it stays true.
                if (unrotatedImageRect.width() > unrotatedImageRect.height()) {
                    willImageWrapCropBoundsAfterTranslate = (unrotatedImageRect.bottom <= cropRect.top ||
                            unrotatedImageRect.top >= cropRect.bottom ||
                            unrotatedImageRect.right <= cropRect.left ||
                            unrotatedImageRect.left >= cropRect.right);
                }


                Logger.logDetail(TAG, "willImageWrapCropBoundsAfterTranslate =====" + willImageWrapCropBoundsAfterTranslate);


                // When the flag holds, the centering shift is replaced by one that closes the gaps
                // measured by calculateImageIndents instead of aligning centers.
                if (willImageWrapCropBoundsAfterTranslate) {

                    final float[] imageIndents = calculateImageIndents();
                    deltaX = -(imageIndents[0] + imageIndents[2]);
                    deltaY = -(imageIndents[1] + imageIndents[3]);
                }


                // This animation gets a scale delta of 0 and starts from the current center, so it
                // only moves the image.
                if (animate) {
                    wrapCropAnimation = new WrapCropAnimation(this, imageToWrapCropBoundsAnimDuration,
                            currentImageX, currentImageY,
                            deltaX, deltaY,
                            currentScale, 0,
                            willImageWrapCropBoundsAfterTranslate);

                } else {
                    postTranslate(deltaX, deltaY);
                }
            } else {

                // Set before the move, so any later call, even one made while this animation is
                // running, takes the translate-only path.
                initialized = true;

                float currentImageX = mCurrentImageCenter[0];
                float currentImageY = mCurrentImageCenter[1];


                deltaX = cropRect.centerX() - currentImageX;
                deltaY = cropRect.centerY() - currentImageY;

                tempMatrix.reset();
                tempMatrix.setTranslate(deltaX, deltaY);

                final float[] tempCurrentImageSides = Arrays.copyOf(mCurrentImageCorners, mCurrentImageCorners.length);
                tempMatrix.mapPoints(tempCurrentImageSides);

                // Tests whether centering alone would make the image cover the frame.
                willImageWrapCropBoundsAfterTranslate = isImageWrapCropBounds(tempCurrentImageSides);

                // If it would, the indents give the exact shift and no scaling is needed.
                if (willImageWrapCropBoundsAfterTranslate) {
                    final float[] imageIndents = calculateImageIndents();
                    deltaX = -(imageIndents[0] + imageIndents[2]);
                    deltaY = -(imageIndents[1] + imageIndents[3]);
                    deltaScale = 0;
                } else {
                    final RectF tempCropRect = new RectF(cropRect);
                    tempMatrix.reset();
                    tempMatrix.setRotate(getCurrentAngle());
                    tempMatrix.mapRect(tempCropRect);

                    final float[] currentImageSides = RectUtils.getRectSidesFromCorners(mCurrentImageCorners);

                    // Factor that makes the image's sides reach the frame once the frame is
                    // rotated to the image angle: a 1000 by 1000 rotated frame and sides of 800 by
                    // 1200 give max(1.25, 0.83) = 1.25, and at scale 2 deltaScale is 0.5.
                    computeMaxScale = Math.max(tempCropRect.width() / currentImageSides[0], tempCropRect.height() / currentImageSides[1]);
                    deltaScale = computeMaxScale * currentScale - currentScale;
                }


                if (animate) {
                    wrapCropAnimation = new WrapCropAnimation(this, imageToWrapCropBoundsAnimDuration, currentImageX, currentImageY, deltaX, deltaY, currentScale, deltaScale, willImageWrapCropBoundsAfterTranslate);

                } else {
                    postTranslate(deltaX, deltaY);
                    if (!willImageWrapCropBoundsAfterTranslate) {
                        // Scaling happens around the crop center after the shift; zoomInImage
                        // drops it if the target exceeds maxScale.
                        zoomInImage(currentScale + deltaScale, cropRect.centerX(), cropRect.centerY());
                    }
                }
            }

        } else {


            // Non-shrink mode acts only when the laid-out image no longer covers the frame;
            // otherwise nothing moves.
            if (mBitmapLaidOut && !isImageWrapCropBounds()) {

                // Get the current image scale and center
                currentScale = getCurrentScale();
                float currentImageX = mCurrentImageCenter[0];
                float currentImageY = mCurrentImageCenter[1];


                deltaX = cropRect.centerX() - currentImageX;
                deltaY = cropRect.centerY() - currentImageY;

                tempMatrix.reset();
                tempMatrix.setTranslate(deltaX, deltaY);

                final float[] tempCurrentImageSides = Arrays.copyOf(mCurrentImageCorners, mCurrentImageCorners.length);
                tempMatrix.mapPoints(tempCurrentImageSides);

                final boolean willImageWrapCropBoundsAfterTranslate = isImageWrapCropBounds(tempCurrentImageSides);

                // Same decision as the one-time shrink path: indents when centering is enough,
                // otherwise a scale-up large enough to cover the rotated frame.
                if (willImageWrapCropBoundsAfterTranslate) {
                    final float[] imageIndents = calculateImageIndents();
                    deltaX = -(imageIndents[0] + imageIndents[2]);
                    deltaY = -(imageIndents[1] + imageIndents[3]);
                    deltaScale = 0;
                } else {
                    final RectF tempCropRect = new RectF(cropRect);
                    tempMatrix.reset();
                    tempMatrix.setRotate(getCurrentAngle());
                    tempMatrix.mapRect(tempCropRect);

                    final float[] currentImageSides = RectUtils.getRectSidesFromCorners(mCurrentImageCorners);

                    computeMaxScale = Math.max(tempCropRect.width() / currentImageSides[0], tempCropRect.height() / currentImageSides[1]);
                    deltaScale = computeMaxScale * currentScale - currentScale;
                }


                if (animate) {
                    wrapCropAnimation = new WrapCropAnimation(this, imageToWrapCropBoundsAnimDuration, currentImageX, currentImageY, deltaX, deltaY, currentScale, deltaScale, willImageWrapCropBoundsAfterTranslate);

                } else {
                    postTranslate(deltaX, deltaY);
                    if (!willImageWrapCropBoundsAfterTranslate) {
                        zoomInImage(currentScale + deltaScale, cropRect.centerX(), cropRect.centerY());
                    }
                }
            }
        }

        // At most one animation is posted per call, and the field keeps it so cropAndSaveImage can
        // cancel its frames.
        if (wrapCropAnimation != null) {
            wrapAnimation = wrapCropAnimation;
            post(wrapCropAnimation);
        }
    }

    @Override
    public void onImageLaidOut() {
        // Rebuilds the crop frame and the initial matrix from the view and drawable sizes, then
        // tells the listeners the resolved ratio, scale and angle.
        super.onImageLaidOut();
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();

        // A ratio of 0 left by setTargetAspectRatio is resolved here from the drawable.
        if (targetAspectRatio == 0) {
            targetAspectRatio = drawableWidth / drawableHeight;
        }


        Logger.logSection(TAG, "onImageLaidOut====");
        Logger.logDetail(TAG, "drawableWidth====" + drawableWidth + "; drawableHeight===" + drawableHeight + "");

        Logger.logDetail(TAG, "mTargetAspectRatio====" + targetAspectRatio + "");
        Logger.logDetail(TAG, "mThisWidth====" + mThisWidth + "; mThisHeight===" + mThisHeight + "");

        // The frame takes the full view width unless that would make it taller than the view, and
        // is centered either way; a 1080 by 1920 view with ratio 1 gives height 1080, halfDiff 420
        // and frame (0, 420, 1080, 1500).
        final int height = (int) (mThisWidth / targetAspectRatio);
        if (height > mThisHeight) {
            // Other case: ratio 1 in a 1920 by 1080 view gives height 1920, more than 1080, so
            // width 1080, halfDiff 420 and frame (420, 0, 1500, 1080).
            final int width = (int) (mThisHeight * targetAspectRatio);
            final int halfDiff = (mThisWidth - width) / 2;
            cropRect.set(halfDiff, 0, width + halfDiff, mThisHeight);

            Logger.logDetail(TAG, "width====" + width + "; halfDiff===" + halfDiff + "");

        } else {
            final int halfDiff = (mThisHeight - height) / 2;
            cropRect.set(0, halfDiff, mThisWidth, height + halfDiff);

            Logger.logDetail(TAG, "0, halfDiff===" + halfDiff + "");

        }


        // Limits are computed only after the frame is set because they depend on its size.
        calculateImageScaleBounds(drawableWidth, drawableHeight);

        float width1 = cropRect.width();
        float height1 = cropRect.height();
        float widthScale = cropRect.width() / drawableWidth;
        float heightScale = cropRect.height() / drawableHeight;
        // The larger ratio makes the image cover the frame on both axes; a 2000 by 1000 drawable
        // in a 1080 square gets max(0.54, 1.08) = 1.08.
        float mInitialScale = Math.max(widthScale, heightScale);

        // Offsets center the scaled image on the frame; in that example the 2160-wide image gets
        // tw = (1080 - 2160) / 2 + 0 = -540 and th = 0 + 420 = 420.
        float tw = (width1 - mInitialScale * drawableWidth) / 2 + cropRect.left;
        float th = (height1 - mInitialScale * drawableHeight) / 2 + cropRect.top;


        // The matrix is reset first, so any earlier transform is discarded rather than combined.
        mCurrentImageMatrix.reset();
        mCurrentImageMatrix.postScale(mInitialScale, mInitialScale);
        mCurrentImageMatrix.postTranslate(tw, th);
        setImageMatrix(mCurrentImageMatrix);

        if (cropBoundsChangeListener != null) {
            cropBoundsChangeListener.onCropAspectRatioChanged(targetAspectRatio);
        }
        if (mTransformImageListener != null) {
            mTransformImageListener.onScale(getCurrentScale());
            mTransformImageListener.onRotate(getCurrentAngle());
        }
    }

    /**
     * minScale is the smaller of the two ratios, so the whole image fits inside the frame: a 2000
     * by 1000 drawable in a 1080 square gives 0.54, and the default multiplier makes maxScale 5.4.
     * This is below the covering scale set in onImageLaidOut, which leaves room to shrink the
     * image.
     */
    public final void calculateImageScaleBounds(float drawableWidth, float drawableHeight) {
        float widthScale = Math.min(cropRect.width() / drawableWidth, cropRect.width() / drawableHeight);
        float heightScale = Math.min(cropRect.height() / drawableHeight, cropRect.height() / drawableWidth);
        minScale = Math.min(cropRect.width() / drawableWidth, cropRect.height() / drawableHeight);
        maxScale = minScale * maxScaleMultiplier;
    }

    /**
     * This method calculates image indents for current image matrix.
     * Used to get space from image borders to crop bounds.
     *
     * @return - array with image indents
     */
    public final float[] calculateImageIndents() {
        // Image corners and crop corners are both rotated by minus the current angle, so gaps can
        // be measured as differences between axis-aligned rect edges.
        tempMatrix.reset();
        tempMatrix.setRotate(-getCurrentAngle());

        //剪切图片按照角度旋转，裁剪框剪切角度旋转
        float[] currentImageSides = Arrays.copyOf(mCurrentImageCorners, mCurrentImageCorners.length);
        float[] cropRectSides = RectUtils.getCornersFromRect(cropRect);


        tempMatrix.mapPoints(currentImageSides);
        tempMatrix.mapPoints(cropRectSides);


        RectF unrotatedImageRect = RectUtils.trapToRect(currentImageSides);
        RectF unrotatedCropRect = RectUtils.trapToRect(cropRectSides);

        float deltaEmptyLeft;
        float deltaEmptyTop;
        float deltaEmptyRight;
        float deltaEmptyBottom;

        float[] indents = new float[4];

        Logger.logSection(TAG, "calculateImageIndents =====");

        // Non-shrink rule: positive left and top gaps and negative right and bottom gaps are kept
        // and the rest zeroed; an image left edge at 50 against a crop left of 0 gives indents[0]
        // = 50, which callers turn into a shift of -50.
        if (!shrinkEnabled) {
            deltaEmptyLeft = unrotatedImageRect.left - unrotatedCropRect.left;
            deltaEmptyTop = unrotatedImageRect.top - unrotatedCropRect.top;
            deltaEmptyRight = unrotatedImageRect.right - unrotatedCropRect.right;
            deltaEmptyBottom = unrotatedImageRect.bottom - unrotatedCropRect.bottom;


            indents[0] = deltaEmptyLeft > 0 ? deltaEmptyLeft : 0;
            indents[1] = deltaEmptyTop > 0 ? deltaEmptyTop : 0;
            indents[2] = deltaEmptyRight < 0 ? deltaEmptyRight : 0;
            indents[3] = deltaEmptyBottom < 0 ? deltaEmptyBottom : 0;
        } else {
            // Shrink rule: on the image's longer axis the gaps are clamped as above; on the
            // shorter axis the raw differences against cropRect are used, so the image may sit
            // inside the frame.
            boolean isImageWidthLarger = unrotatedImageRect.width() > unrotatedImageRect.height();
            if (isImageWidthLarger) {
                deltaEmptyLeft = unrotatedImageRect.left - unrotatedCropRect.left;
                deltaEmptyRight = unrotatedImageRect.right - unrotatedCropRect.right;


                deltaEmptyTop = unrotatedImageRect.top - cropRect.top;
                deltaEmptyBottom = unrotatedImageRect.bottom - cropRect.bottom;


                // If the image top is at or above the frame top, only the top difference counts:
                // top -100 against 0 yields a +100 shift that lines up the tops. Otherwise, if the
                // bottom is at or below the frame bottom, only the bottom difference counts. If
                // both edges lie inside, both stay, so top 200 and bottom 800 in a 0 to 1000 frame
                // cancel to no move.
                if (unrotatedImageRect.top <= cropRect.top) {
                    deltaEmptyTop = unrotatedImageRect.top - cropRect.top;
                    deltaEmptyBottom = 0;

                } else if (unrotatedImageRect.bottom >= cropRect.bottom) {
                    deltaEmptyBottom = unrotatedImageRect.bottom - cropRect.bottom;
                    deltaEmptyTop = 0;

                }

                Logger.logDetail(TAG, "如果是width>height=====deltaTop==" + deltaEmptyTop + "" +
                        ";  deltaBottom===" + deltaEmptyBottom + "");


                indents[0] = deltaEmptyLeft > 0 ? deltaEmptyLeft : 0;
                indents[1] = deltaEmptyTop;
                indents[2] = deltaEmptyRight < 0 ? deltaEmptyRight : 0;
                indents[3] = deltaEmptyBottom;


            } else {


                deltaEmptyLeft = unrotatedImageRect.left - unrotatedCropRect.left;
                deltaEmptyRight = unrotatedImageRect.right - unrotatedCropRect.right;


                // Same rule on the horizontal axis for tall or square images; the last branch
                // zeroes both differences when the image lies strictly inside, so no horizontal
                // move is made.
                if (unrotatedImageRect.left <= cropRect.left) {
                    deltaEmptyLeft = unrotatedImageRect.left - cropRect.left;
                    deltaEmptyRight = 0;

                } else if (unrotatedImageRect.right >= cropRect.right) {
                    deltaEmptyRight = unrotatedImageRect.right - cropRect.right;
                    deltaEmptyLeft = 0;

                } else if (unrotatedImageRect.left > cropRect.left && unrotatedImageRect.right < cropRect.right) {

                    deltaEmptyLeft = 0;
                    deltaEmptyRight = 0;

                }


                deltaEmptyTop = unrotatedImageRect.top - unrotatedCropRect.top;
                deltaEmptyBottom = unrotatedImageRect.bottom - unrotatedCropRect.bottom;


                Logger.logDetail(TAG, "如果是width<=height=====deltaLeft==" + deltaEmptyLeft + "" +
                        ";  deltaRight===" + deltaEmptyRight + "");

                indents[0] = deltaEmptyLeft;
                indents[1] = deltaEmptyTop > 0 ? deltaEmptyTop : 0;
                indents[2] = deltaEmptyRight;
                indents[3] = deltaEmptyBottom < 0 ? deltaEmptyBottom : 0;
            }
        }


        Logger.logDetail(TAG, "currentImageSides[0] ===" + mCurrentImageCorners[0] + "; currentImageSides[1] ==" + mCurrentImageCorners[1] + "");
        Logger.logDetail(TAG, "currentImageSides[2] ===" + mCurrentImageCorners[2] + "; currentImageSides[6] ==" + mCurrentImageCorners[6] + "");


        Logger.logDetail(TAG, "unrotatedImageRect.left ===" + unrotatedImageRect.left + "; unrotatedImageRect.top ==" + unrotatedImageRect.top + "");
        Logger.logDetail(TAG, "unrotatedImageRect.right ===" + unrotatedImageRect.right + "; unrotatedImageRect.bottom ==" + unrotatedImageRect.bottom + "");
        Logger.logDetail(TAG, "unrotatedImageRect.width ===" + unrotatedImageRect.width() + "; unrotatedImageRect.height ==" + unrotatedImageRect.height() + "");


        Logger.logDetail(TAG, "=============================");


        Logger.logDetail(TAG, "mCropRect.left =====" + cropRect.left + "; mCropRect.top===" + cropRect.top + "");
        Logger.logDetail(TAG, "mCropRect.right =====" + cropRect.right + "; mCropRect.bottom===" + cropRect.bottom + "");


        float[] cropCorners = RectUtils.getCornersFromRect(cropRect);


        Logger.logDetail(TAG, "cropCorners[0] ===" + cropCorners[0] + "; cropCorners[1] ==" + cropCorners[1] + "");
        Logger.logDetail(TAG, "cropCorners[2] ===" + cropCorners[2] + "; cropCorners[6] ==" + cropCorners[6] + "");


        Logger.logDetail(TAG, "unrotatedCropRect.left ===" + unrotatedCropRect.left + "; unrotatedCropRect.top ==" + unrotatedCropRect.top + "");
        Logger.logDetail(TAG, "unrotatedCropRect.right ===" + unrotatedCropRect.right + "; unrotatedCropRect.bottom ==" + unrotatedCropRect.bottom + "");
        Logger.logDetail(TAG, "unrotatedCropRect.width ===" + unrotatedCropRect.width() + "; unrotatedCropRect.height ==" + unrotatedCropRect.height() + "");


        // Rotating by the current angle turns the indents back into screen-space shifts; mapPoints
        // reads the array as two points, (left, top) and (right, bottom), which callers add
        // pairwise.
        tempMatrix.reset();
        tempMatrix.setRotate(getCurrentAngle());
        tempMatrix.mapPoints(indents);
        return indents;
    }

    public CropBoundsChangeListener getCropBoundsChangeListener() {
        return cropBoundsChangeListener;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getTargetAspectRatio() {
        return targetAspectRatio;
    }

    /**
     * This method checks whether current image fills the crop bounds.
     */
    public boolean isImageWrapCropBounds() {
        return isImageWrapCropBounds(mCurrentImageCorners);
    }

    /**
     * This method checks whether current image fills the crop bounds.
     */
    public boolean isImageWrapCropBounds(float[] imageCorners) {
        // Both corner sets are unrotated by the current angle so containment can be tested on
        // axis-aligned bounding rects; edges that coincide with the frame still count as
        // contained.
        tempMatrix.reset();
        tempMatrix.setRotate(-getCurrentAngle());

        float[] unrotatedImageCorners = Arrays.copyOf(imageCorners, imageCorners.length);
        tempMatrix.mapPoints(unrotatedImageCorners);

        float[] unrotatedCropBoundsCorners = RectUtils.getCornersFromRect(cropRect);
        tempMatrix.mapPoints(unrotatedCropBoundsCorners);

        return RectUtils.trapToRect(unrotatedImageCorners).contains(RectUtils.trapToRect(unrotatedCropBoundsCorners));
    }

    public void setMaxResultImageSizeX(int maxResultImageSizeX) {
        this.maxResultImageSizeX = maxResultImageSizeX;
    }

    public void setMaxResultImageSizeY(int maxResultImageSizeY) {
        this.maxResultImageSizeY = maxResultImageSizeY;
    }

    /**
     * This method sets multiplier that is used to calculate max image scale from min image scale.
     *
     * @param maxScaleMultiplier - (minScale * maxScaleMultiplier) = maxScale
     */
    public void setMaxScaleMultiplier(float maxScaleMultiplier) {
        this.maxScaleMultiplier = maxScaleMultiplier;
    }




    /**
     * This method sets animation duration for image to wrap the crop bounds
     *
     * @param imageToWrapCropBoundsAnimDuration - duration in milliseconds
     */
    public void setImageToWrapCropBoundsAnimDuration(long imageToWrapCropBoundsAnimDuration) {
        // Only durations above 0 are kept; 0 throws just as a negative value does.
        if (imageToWrapCropBoundsAnimDuration > 0) {
            this.imageToWrapCropBoundsAnimDuration = imageToWrapCropBoundsAnimDuration;
        } else {
            throw new IllegalArgumentException("Animation duration cannot be negative value.");
        }
    }

    /**
     * Holds the view weakly so a queued frame does not keep it reachable; run returns early once
     * the view has been collected.
     */
    public static class WrapCropAnimation implements Runnable {

        public final WeakReference<CropImageView> cropImageView;

        public final long duration, startTime;
        public final float centerDiffX, centerDiffY;
        public final float oldX, oldY;
        public final float oldScale, deltaScale;
        public final boolean willBeImageInBoundsAfterTranslate;

        public WrapCropAnimation(CropImageView cropImageView,
                                 long duration,
                                 float oldX, float oldY,
                                 float centerDiffX, float centerDiffY,
                                 float oldScale, float deltaScale,
                                 boolean willBeImageInBoundsAfterTranslate) {
            this.cropImageView = new WeakReference<>(cropImageView);
            this.duration = duration;
            // Start time is taken at construction, so elapsed time also counts any delay before
            // the first frame runs.
            this.startTime = System.currentTimeMillis();
            this.oldX = oldX;
            this.oldY = oldY;
            this.centerDiffX = centerDiffX;
            this.centerDiffY = centerDiffY;
            this.oldScale = oldScale;
            this.deltaScale = deltaScale;
            this.willBeImageInBoundsAfterTranslate = willBeImageInBoundsAfterTranslate;
        }

        @Override
        public void run() {
            CropImageView cropImageView = this.cropImageView.get();
            if (cropImageView == null) {
                return;
            }

            long now = System.currentTimeMillis();
            // Elapsed time is capped at duration so the easing never overshoots its target.
            float currentMs = Math.min(duration, now - startTime);

            // Offsets are cumulative from the start; translation uses ease-out and scale uses
            // ease-in-out.
            float newX = CubicEasing.easeOut(currentMs, 0, centerDiffX, duration);
            float newY = CubicEasing.easeOut(currentMs, 0, centerDiffY, duration);
            float newScale = CubicEasing.easeInOut(currentMs, 0, deltaScale, duration);

            if (currentMs < duration) {
                // Subtracting how far the center has already moved turns the eased total into this
                // frame's step; an eased 87.5 with 60 already moved gives a 27.5 shift.
                float deltaX = newX - (cropImageView.mCurrentImageCenter[0] - oldX);
                float deltaY = newY - (cropImageView.mCurrentImageCenter[1] - oldY);
                cropImageView.postTranslate(deltaX, deltaY);
                // The scale target is absolute, oldScale plus the eased delta, so zoomInImage
                // converts it against the scale actually reached.
                if (!willBeImageInBoundsAfterTranslate) {
                    cropImageView.zoomInImage(oldScale + newScale, cropImageView.cropRect.centerX(), cropImageView.cropRect.centerY());
                }
                // Frames are reposted only while the frame is still uncovered and time remains;
                // once elapsed time reaches duration, run does nothing and the animation ends.
                if (!cropImageView.isImageWrapCropBounds()) {
                    cropImageView.post(this);
                }
            }
        }
    }

    /**
     * Animates the scale from scale toward scale + destScale around (destX, destY), reposting
     * itself each frame, then asks setImageToWrapCropBounds to animate the image back against the
     * frame.
     */
    public static class ZoomInAnimation implements Runnable {

        public final WeakReference<CropImageView> cropImageView;

        public final long duration, startTime;
        public final float destX, destY;
        public final float scale, destScale;

        public ZoomInAnimation(CropImageView cropImageView,
                               long duration,
                               float scale, float destScale,
                               float destX, float destY) {
            this.cropImageView = new WeakReference<>(cropImageView);
            this.startTime = System.currentTimeMillis();
            this.duration = duration;
            this.scale = scale;
            this.destScale = destScale;
            this.destX = destX;
            this.destY = destY;
        }

        @Override
        public void run() {
            CropImageView cropImageView = this.cropImageView.get();
            if (cropImageView == null) {
                return;
            }

            long now = System.currentTimeMillis();
            float currentMs = Math.min(duration, now - startTime);
            // destScale is used as an increment on the starting scale, not as an absolute target.
            float newScale = CubicEasing.easeInOut(currentMs, 0, destScale, duration);
            if (currentMs < duration) {
                cropImageView.zoomInImage(scale + newScale, destX, destY);
                cropImageView.post(this);
            } else {
                // The final frame applies no last scale step; it only starts the wrap animation.
                cropImageView.setImageToWrapCropBounds(true);
            }
        }
    }


    /**
     * Takes effect on the next wrap, indent or crop call; nothing is recomputed here.
     */
    public void setIsShrinkEnabled(boolean shrinkEnabled) {
        this.shrinkEnabled = shrinkEnabled;
    }
}
