/*
 * Saves JPEG images into the app's files directory, or the external app files directory when
 * getFilesDir() returns null. saveCompressed decodes an image path, applies its EXIF rotation,
 * shrinks it to fit 960 wide by 1280 high and lowers JPEG quality until the bytes fit a size
 * limit; saveBitmap writes a given bitmap at one quality, optionally shrinking it first. Both name
 * files fileName + "_" + yyyyMMddHHmmss + ".jpeg", so two saves under one name within the same
 * second write to the same file. clearPrivateDir empties that directory, and getInstance hands out
 * one shared object.
 */
package app.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.wt.vote.MyApplication;

import app.util2.CommonHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 本地文件存储
 */
public class ImageFileSaver {
    public final String tag = ImageFileSaver.class.getName();
    public static ImageFileSaver instance = null;

    /**
     * 压缩文件 如果宽<960 高<1280 大小<maxsize kb
     *
     * @param picPath  文件的绝对路径
     * @param bitmap   未使用
     * @param fileName 自定义文件名称(不需要添加文件后续)
     * @param maxsize  自定义压缩最大值
     * @return 压缩完成文件写入本地存储后的文件对象
     */
    public File saveCompressed(String picPath, Bitmap bitmap, String fileName, int maxsize) {
        // Only the four listed EXIF values set an angle; undefined, mirrored and transposed
        // orientations keep 0, so those images are saved unrotated.
        int angle = 0;
        Bitmap photo = null;
        if (picPath != null) {
            ExifInterface exifInterface = null;
            try {
                // If the EXIF read fails the image is still decoded and saved, just without
                // rotation.
                exifInterface = new ExifInterface(picPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (exifInterface != null) {
                int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (tag) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        angle = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;

                    default:
                        break;
                }
            }

            photo = BitmapFactory.decodeFile(picPath);
        }

        // Null when picPath is null or the file cannot be decoded as an image.
        if (photo == null) {
            return null;
        }

        int width = photo.getWidth();
        int height = photo.getHeight();
        Logger.debug(tag, "________oriWidth====" + width);
        Logger.debug(tag, "________oriHeight====" + height);

        int nw = width;
        int nh = height;

        // Both sides shrink by 0.85 with truncation until both limits hold; 1920x1080 goes
        // 1632x918, 1387x780, 1178x663, 1001x563 and stops at 850x478. Limits are checked before
        // rotation, so a photo turned by 90 degrees ends up nh wide and nw tall.
        while (nw > 960 || nh > 1280) {
            nw = (int) (nw * 0.85);
            nh = (int) (nh * 0.85);
        }
        Logger.info(tag, "________new_width====" + nw);
        Logger.info(tag, "________new_height====" + nh);
        Logger.debug(tag, "____digree==" + angle);

        Matrix matrix = new Matrix();

        if (nw != width || nh != height) {
            float wScale = (float) nw / photo.getWidth();
            float hScale = (float) nh / photo.getHeight();
            Logger.debug(tag, "____wScale==" + wScale);
            Logger.debug(tag, "____hScale==" + hScale);
            // Scale first, then postRotate, so one filtered createBitmap call does both.
            matrix.setScale(wScale, hScale);
            if (angle > 0) {
                matrix.postRotate(angle);
            }
            photo = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);

        } else {
            // The image already fits, so a new bitmap is made only when a rotation is needed.
            if (angle > 0) {
                matrix.setRotate(angle);
                photo = Bitmap.createBitmap(photo, 0, 0, width, height, matrix, true);

            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        fileName = fileName + "_" + date + ".jpeg";
        File photoFile = new File(getStorageDir(), fileName);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(photoFile, false);
            int options = 100;
            ByteArrayOutputStream byteos = new ByteArrayOutputStream();
            // The limit arrives in kilobytes; 200 becomes 204800 bytes.
            maxsize = maxsize * 1024;
            Logger.debug(this.tag, "maxSize is" + maxsize);
            // Quality starts at 100 and drops by 5 each pass. After compressing at quality q the
            // check reads q - 10 <= 0, so the last try is quality 10 and its bytes are written
            // even if still above the limit; at most 19 passes run.
            do {
                photo.compress(Bitmap.CompressFormat.JPEG, options, byteos);
                byte[] bitmapBytes = byteos.toByteArray();
                Logger.debug(this.tag, "byteos size:" + bitmapBytes.length);
                options -= 5;
                // Reset keeps each pass's bytes from piling on top of the previous pass.
                byteos.reset();
                if (options - 5 <= 0 || bitmapBytes.length <= maxsize) {
                    fos.write(bitmapBytes);
                    byteos.close();
                    fos.flush();
                    fos.close();
                    photo.recycle();
                    break;
                }
            } while (true);

        } catch (FileNotFoundException e) {
            // Opening the file failed, so nothing was written and the exists() check below returns
            // null.
            e.printStackTrace();
            photo.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(fos);
            // A partly written file is deleted so the method reports failure rather than returning
            // a broken image.
            photoFile.delete();
            photo.recycle();
        }
        // if file exist storing succeed
        if (photoFile.exists()) {
            return photoFile;
        }

        return null;
    }

    /**
     * 保存位图 如需缩放则缩放到宽<=960 高<=1280
     *
     * @param fileName 自定义文件名称(不需要添加文件后续)
     * @param isScale  是否需要缩放文件
     * @return 压缩完成文件写入本地存储后的文件对象
     */
    @SuppressLint("SimpleDateFormat")
    public File saveBitmap(String targetDir, Bitmap bitmap, String fileName, int quality,
                           boolean isScale) {
        File targetFile = getStorageDir();

        // Null when neither files directory is available.
        if (targetFile == null) {
            return null;
        }

        if (isScale) {
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Logger.debug(tag, "________oriWidth====" + width);
                Logger.debug(tag, "________oriHeight====" + height);
                int nw = width;
                int nh = height;

                // Same 0.85 shrink loop as saveCompressed, without any rotation.
                while (nw > 960 || nh > 1280) {
                    nw = (int) (nw * 0.85);
                    nh = (int) (nh * 0.85);
                }
                Logger.info(tag, "________new_width====" + nw);
                Logger.info(tag, "________new_height====" + nh);
                Matrix matrix = new Matrix();

                if (nw != width || nh != height) {
                    float wScale = (float) nw / bitmap.getWidth();
                    float hScale = (float) nh / bitmap.getHeight();
                    Logger.debug(tag, "____wScale==" + wScale);
                    Logger.debug(tag, "____hScale==" + hScale);
                    matrix.setScale(wScale, hScale);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                }
            }

        }

        targetDir = targetFile.getAbsolutePath();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        File file;
        String date = sdf.format(new Date(System.currentTimeMillis()));
        fileName = fileName + "_" + date + ".jpeg";
        file = new File(targetDir, fileName);
        BufferedOutputStream bos;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file));
            Logger.debug(tag, "Writing to" + file.getAbsolutePath());
        } catch (Exception e) {
            Logger.error(tag, "stream bitmap wrong");
            // Returns null without writing when the file cannot be opened for writing.
            return null;
        }
        try {
            // quality goes straight to Bitmap.compress, which expects 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed flush or close deletes the file and returns null.
            file.delete();
            return null;
        } finally {
            // Runs on every path, including an unchecked exception from compress, so the stream is
            // closed.
            closeQuietly(bos);
        }

        return file;

    }

    /**
     * Closes c if non-null and only logs a failing close, so cleanup never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 使用局部单例
     *
     * @return ImageFileSaver单例
     */
    public static ImageFileSaver getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (ImageFileSaver.class) {
                if (instance == null) {
                    instance = new ImageFileSaver();
                }
            }
        }
        return instance;
    }

    /**
     * 清除私有目录下缓存文件
     */
    public void clearPrivateDir() {
        Logger.debug(tag, "Emptying private directory");
        File privateDir = getStorageDir();
        // Only direct entries are removed; File.delete() removes a subdirectory only if it is
        // empty.
        for (File file : privateDir.listFiles()) {
            Logger.debug(tag, CommonHelper.newBuilder("Deleting file").append(file.getAbsolutePath()).toString());
            file.delete();
        }

    }

    /**
     * 获取内部存储的文件目录,为空时使用外部私有文件目录
     *
     * @return 私有目录
     */
    public File getStorageDir() {
        File file = MyApplication.instance.getFilesDir();
        if (file == null) {
            file = MyApplication.instance.getExternalFilesDir(null);
        }
        return file;
    }
}
