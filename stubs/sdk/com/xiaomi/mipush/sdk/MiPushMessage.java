// Stand-in for the Xiaomi push SDK (not served on Maven Central): a pushed message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    public String title;
    public String content;
    public int notifyId;

    @Override
    public String toString() {
        return "MiPushMessage{notifyId=" + notifyId + ", title=" + title + ", content=" + content + "}";
    }
}
