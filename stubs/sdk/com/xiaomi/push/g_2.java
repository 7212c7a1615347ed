// Stand-in for the Xiaomi push SDK (not served on Maven Central): logs an error caught in a
// background job.
package com.xiaomi.push;

import b.i.a.a.a.b_2;
import f.a.e1.m;

public class g_2 {
    public static void H(m scope, Throwable t) {
        b_2.f(t);
    }
}
