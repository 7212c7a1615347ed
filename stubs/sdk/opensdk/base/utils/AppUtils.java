// Stand-in for the QQ Open SDK (not served on Maven Central): helpers of the QZone share flow.
package opensdk.base.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import appbase.global.AppGlobals;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class AppUtils {
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True also when QQ is not installed. */
    public static boolean isQqVersionBelow(Context context, String version) {
        return VersionUtils.compareVersion(VersionUtils.getVersionName(context, "com.tencent.mobileqq"), version) < 0;
    }

    public static boolean isValidUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    /** A local image file that exists. */
    public static boolean isValidImageUrl(String s) {
        return !isNullOrEmpty(s) && new File(s).isFile();
    }

    public static String truncate(String s, int maxLength, Object unused1, Object unused2) {
        return s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Whether path lies in this app's own storage, internal or external. */
    public static boolean isAppSpecificDir(String path) {
        Context context = AppGlobals.getContext();
        File external = context.getExternalFilesDir(null);
        return path.startsWith(context.getApplicationInfo().dataDir)
                || (external != null && path.startsWith(external.getParent()));
    }

    public static boolean hasSdPermission() {
        return AppGlobals.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean copyFile(String source, String dest) {
        try {
            File destFile = new File(dest);
            destFile.getParentFile().mkdirs();
            Files.copy(new File(source).toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
