package app.ui2;

import android.view.View;
import android.view.ViewTreeObserver;

import com.wt.vote.widget.ShadowBtnView;

public final class ShadowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ShadowBtnView shadowView;

    public ShadowLayoutListener(ShadowBtnView shadowView) {
        this.shadowView = shadowView;
    }

    @Override
    public void onGlobalLayout() {
        int childCount = shadowView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = shadowView.getChildAt(i);
            // The child at index 0 is never removed.
            if (i != 0) {
                shadowView.removeView(view);
                shadowView.getChildCount();
            } else {
                childCount = shadowView.getChildCount();
            }
        }
        // The shadow is flagged for redraw after every global layout pass, whether or not anything
        // was removed.
        shadowView.needsShadowRedraw = true;
    }
}
