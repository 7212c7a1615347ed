/*
 * Keeps a BezierRoundView's animating flag and current index in step with an animator's lifecycle.
 * The flag is set on start and cleared when the animation ends or is cancelled.
 */
package app.ui2;

import android.animation.Animator;

import com.wt.vote.widget.BezierRoundView;

public class BezierAnimatorListener implements Animator.AnimatorListener {
    public final BezierRoundView bezierView;

    public BezierAnimatorListener(BezierRoundView bezierView) {
        this.bezierView = bezierView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        bezierView.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        bezierView.animating = false;
        // The view's targetIndex becomes its current index here, so whatever index was set before
        // the animation ran is committed.
        bezierView.currentIndex = bezierView.targetIndex;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        bezierView.animating = false;
        // A cancelled animation still commits the target index, the same as a finished one.
        bezierView.currentIndex = bezierView.targetIndex;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
