// Stand-in for the QQ Open SDK (not served on Maven Central): its constants.
package opensdk.core.common;

public class SdkConstants {
    /** Folder, under the app's external "Images" files, where shared images are copied for QQ. */
    public static final String MEDIA_DIR_NAME = "qqshare";
}
