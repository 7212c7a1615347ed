/*
 * Handles a click by casting the picker fragment's activity to NavigationHost and calling goBack
 * on it.
 */
package app.picker;

import android.view.View;

import app.base.NavigationHost;

public final class BackClickListener implements View.OnClickListener {

    public final ImagePickerFragment picker;

    public BackClickListener(ImagePickerFragment picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        ((NavigationHost) picker.getActivity()).goBack();
    }
}
