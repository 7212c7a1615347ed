// Stand-in for the Xiaomi push SDK (not served on Maven Central): reports a command result to
// the app's push receiver; a null context means the one the app set in b.i.d.t5.a.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import b.i.c.a.m;
import b.i.d.t5;
import java.util.List;

public class PushMessageHandler {
    public static void g(Context context, String command, long resultCode, String reason, List<String> arguments) {
        m.d(context != null ? context : t5.a, m.a(command, arguments, resultCode, reason, null));
    }
}
