/*
 * Feeds each animated value into the BezierRoundView's springOffset and clears springing once that
 * offset reaches 1.5 times the radius.
 */
package app.ui2;

import android.animation.ValueAnimator;

import com.wt.vote.widget.BezierRoundView;

public final class BezierProgressListener implements ValueAnimator.AnimatorUpdateListener {
    public final BezierRoundView bezierView;

    public BezierProgressListener(BezierRoundView bezierView) {
        this.bezierView = bezierView;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        bezierView.springOffset = (float) animation.getAnimatedValue();
        // This is an exact float comparison: with a radius of 20, only a value of exactly 30.0
        // stops springing.
        if (bezierView.springOffset == 1.5f * bezierView.radius) {
            bezierView.springing = false;
        }
    }
}
