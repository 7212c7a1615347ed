// Stand-in for the Xiaomi push SDK (not served on Maven Central): the receiver of network
// changes. There is no push connection here to renew, so it only records that it exists.
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStatusReceiver extends BroadcastReceiver {
    /** Whether one has been made, so the app registers it only once. */
    public static boolean c;

    public NetworkStatusReceiver(Object unused) {
        c = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
