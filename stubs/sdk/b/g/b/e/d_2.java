// Stand-in for the QQ Open SDK (not served on Maven Central): the channel id stamped into an
// APK, read from its ZIP comment.
package b.g.b.e;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class d_2 {
    public static String a(File apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            return zip.getComment();
        }
    }
}
