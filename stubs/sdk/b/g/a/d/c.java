// Stand-in for the QQ Open SDK (not served on Maven Central): share to a QQ friend.
package b.g.a.d;

import android.app.Activity;
import android.os.Bundle;
import b.g.c.d_2;
import opensdk.api.IUiListener;
import opensdk.core.share.QqShareDelegate;

public class c extends QqShareDelegate {
    public c(d_2.Token token) {
        super(token);
    }

    public void g(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }
}
