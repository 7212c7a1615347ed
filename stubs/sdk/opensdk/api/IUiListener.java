// Stand-in for the QQ Open SDK (not served on Maven Central): the listener of the QZone share flow.
package opensdk.api;

public interface IUiListener {
    void onError(UiError error);

    void onWarning(int code);
}
