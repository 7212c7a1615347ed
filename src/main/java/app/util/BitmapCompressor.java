/*
 * Shrinks a bitmap until its JPEG encoding at quality 100 fits a limit in kilobytes, scaling the
 * pixel size down and recursing. getInstance lazily creates one shared instance under
 * double-checked locking.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap 压缩类
 */
public class BitmapCompressor {
    public static BitmapCompressor instance;
    public String tag = BitmapCompressor.class.getSimpleName();

    public static BitmapCompressor getInstance() {
        if (instance == null) {
            synchronized (BitmapCompressor.class) {
                if (instance == null) {
                    instance = new BitmapCompressor();
                }
            }
        }
        return instance;
    }

    /**
     * Bitmap 压缩
     *
     * @param imageSizeKb 压缩的大小（kb）
     * @return Bitmap
     */
    public Bitmap compressBitmap(Bitmap bitmap, double imageSizeKb) {
        if (bitmap == null) {
            return null;
        }
        byte[] bytes = toJpegBytes(bitmap);
        long imageSize = bytes.length;
        // The byte count is divided as a long before widening, so fractions drop: 2047 bytes count
        // as 1 KB.
        double kbSize = imageSize / 1024;
        if (kbSize > imageSizeKb) {
            Logger.debug(tag, "___kbSize______" + kbSize);
            double mul = kbSize / imageSizeKb;
            int oldWidth = bitmap.getWidth();
            int oldHeight = bitmap.getHeight();
            // Each side is divided by the square root of the size ratio so the pixel area shrinks
            // by that ratio: 400 KB against a 100 KB limit gives mul 4, and 1000x800 becomes
            // 500x400.
            double newWidth = (double) bitmap.getWidth() / Math.sqrt(mul);
            double newHeight = (double) bitmap.getHeight() / Math.sqrt(mul);
            // 计算缩放比例
            Matrix matrix = new Matrix();
            matrix.postScale((float) (newWidth / (float) oldWidth), (float) (newHeight / (float) oldHeight));
            // 对图片进行缩放
            Bitmap bitmapNew = Bitmap.createBitmap(bitmap, 0, 0, oldWidth, oldHeight, matrix, true);
            // The scaled bitmap is encoded and measured again, and the recursion ends once it
            // fits.
            return compressBitmap(bitmapNew, imageSizeKb);
        } else {
            Logger.debug(tag, "__else -----_kbSize______" + kbSize);
        }
        return bitmap;
    }

    public final byte[] toJpegBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }
}
