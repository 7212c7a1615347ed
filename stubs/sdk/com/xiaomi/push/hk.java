// Stand-in for the Xiaomi push SDK (not served on Maven Central): keys of its settings.
package com.xiaomi.push;

public enum hk {
    AggregatePushSwitch;

    public int a() {
        return ordinal();
    }
}
