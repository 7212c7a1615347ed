/*
 * Copies each animated float into the BezierRoundView's progress field and invalidates the view so
 * that the next draw uses it.
 */
package app.ui2;

import android.animation.ValueAnimator;

import com.wt.vote.widget.BezierRoundView;

public final class BezierFloatListener implements ValueAnimator.AnimatorUpdateListener {
    public final BezierRoundView bezierView;

    public BezierFloatListener(BezierRoundView bezierView) {
        this.bezierView = bezierView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        bezierView.animating = true;
        // The cast needs an animator that produces float values.
        bezierView.progress = (float) animation.getAnimatedValue();
        bezierView.invalidate();
    }
}
