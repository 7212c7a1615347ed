/*
 * Click handler that calls confirmSelection on the picker fragment it was created with.
 */
package app.picker;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {

    public final ImagePickerFragment picker;

    public RetryClickListener(ImagePickerFragment picker) {
        this.picker = picker;
    }

    @Override
    public final void onClick(View v) {
        picker.confirmSelection();
    }
}
