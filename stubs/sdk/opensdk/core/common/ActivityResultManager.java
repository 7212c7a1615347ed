// Stand-in for the QQ Open SDK (not served on Maven Central): listeners waiting for an
// activity result, kept under the request code or action name they were given.
package opensdk.core.common;

import java.util.HashMap;
import java.util.Map;
import opensdk.api.IUiListener;

public class ActivityResultManager {
    private static final ActivityResultManager INSTANCE = new ActivityResultManager();
    private final Map<Object, IUiListener> listeners = new HashMap<>();

    public static ActivityResultManager getInstance() {
        return INSTANCE;
    }

    public synchronized void register(int requestCode, IUiListener listener) {
        listeners.put(requestCode, listener);
    }

    /** Removes and returns the listener kept under action, or null. */
    public synchronized IUiListener removeListener(String action, IUiListener listener) {
        return listeners.remove(action);
    }
}
