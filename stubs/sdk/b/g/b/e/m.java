// Stand-in for the QQ Open SDK (not served on Maven Central): text to UTF-8 bytes.
package b.g.b.e;

import java.nio.charset.StandardCharsets;

public class m {
    public static byte[] C(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
