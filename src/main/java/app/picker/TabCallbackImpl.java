package app.picker;

/**
 * Only holds a reference to the picker fragment and adds no behavior here.
 */
public final class TabCallbackImpl implements ImageLoader.TimeSelectListener {
    public final ImagePickerFragment picker;

    public TabCallbackImpl(ImagePickerFragment picker) {
        this.picker = picker;
    }
}
