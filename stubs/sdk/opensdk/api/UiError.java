// Stand-in for the QQ Open SDK (not served on Maven Central): an error of the QZone share flow,
// the same error the shrunk listener receives.
package opensdk.api;

import b.g.c.e_2;

public class UiError extends e_2 {
    public UiError(int code, String message, String detail) {
        super(code, message, detail);
    }
}
