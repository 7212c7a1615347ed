package app.ui2;

import android.view.View;

import com.wt.vote.widget.ShadowBtnView;

public final class ShadowClickListener implements View.OnClickListener {
    public final ShadowBtnView shadowView;

    public ShadowClickListener(ShadowBtnView shadowView) {
        this.shadowView = shadowView;
    }

    @Override
    public void onClick(View v) {
        shadowView.performClick();
        // The shadow refresh is posted 50 ms later, so it runs after performClick has returned.
        shadowView.postDelayed(shadowView::refreshShadow, 50);
    }
}
