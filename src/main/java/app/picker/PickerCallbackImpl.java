/*
 * Holds the picker fragment so that PhotoSelectListener can reach it through the adapter's
 * callback.
 */
package app.picker;

public final class PickerCallbackImpl implements PhotoAdapter.PhotoSelectCallback {
    public final ImagePickerFragment picker;

    public PickerCallbackImpl(ImagePickerFragment picker) {
        this.picker = picker;
    }
}
