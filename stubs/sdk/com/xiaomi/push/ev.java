// Stand-in for the Xiaomi push SDK (not served on Maven Central): push commands and their names.
package com.xiaomi.push;

public enum ev {
    COMMAND_SET_ACCEPT_TIME("accept-time");

    public final String a_5;

    ev(String name) {
        a_5 = name;
    }
}
