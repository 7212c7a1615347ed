// Stand-in for the QQ Open SDK (not served on Maven Central): a listener that is both the
// shrunk listener and the readable IUiListener, passing errors and warnings to the former.
package b.g.c;

import opensdk.api.IUiListener;
import opensdk.api.UiError;

public abstract class a implements c, IUiListener {
    @Override
    public void onError(UiError error) {
        b(error);
    }

    @Override
    public void onWarning(int code) {
        a(code);
    }
}
