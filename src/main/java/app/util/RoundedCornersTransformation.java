/*
 * Glide transformation that redraws a bitmap at its own size with rounded corners. The bitmap is
 * painted through a shader into a pooled ARGB_8888 bitmap.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.security.MessageDigest;

public class RoundedCornersTransformation extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    /**
     * Corner radius as a fraction of the shorter side; the default 0.1 gives a 400x300 image
     * corners of radius 30.
     */
    public float radiusRatio = 0.1f;

    public RoundedCornersTransformation() {
    }

    @Override
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        Bitmap result = pool.get(
                toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setShader(
                new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);


        RectF drawableRect = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
        float viewRadiusRatio =
                drawableRect.width() < drawableRect.height()
                        ? drawableRect.width()
                        : drawableRect.height();
        float radius = viewRadiusRatio * radiusRatio;
        // Both radii are equal, so every corner is a circular arc.
        canvas.drawRoundRect(drawableRect, radius, radius, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest md) {

    }

}
