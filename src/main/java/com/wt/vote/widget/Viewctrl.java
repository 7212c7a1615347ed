/*
 * Exposes a view's layout-params width, height and margins as int properties so ObjectAnimator can
 * animate them, and animates the height between an open and a closed value. Each setter writes the
 * layout params and requests layout; the margin accessors need RelativeLayout.LayoutParams.
 * performVisibleAnimate and performHideAnimate build their animator on first use and reuse it
 * afterwards, and recyclePerformAnima drops both so the next call builds them again.
 */
package com.wt.vote.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;

import com.wt.vote.MyApplication;
import com.wt.vote.R;

public class Viewctrl {
    private View mTarget;
    public Boolean isOpened = false;
    private ObjectAnimator showHeadTitleAnimator, hideTitleAnimator;
    /**
     * Open and closed heights for the animators. The one-argument constructor leaves both at -1,
     * so only the three-argument constructor gives the animators distinct heights.
     */
    private int mOpenH = -1, mCloseH = -1;

    // 相对布局
    public Viewctrl(View target) {
        mTarget = target;
    }

    public Viewctrl(View target, int openHeight, int closeHeight) {
        mTarget = target;
        mOpenH = openHeight;
        mCloseH = closeHeight;
    }

    public int getBomMargin() {
        return ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).bottomMargin;
    }

    public int getHeight() {
        return mTarget.getLayoutParams().height;
    }

    public int getLeftMarin() {
        return ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).leftMargin;
    }

    public int getTopMargin() {
        return ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).topMargin;
    }

    public int getWidth() {
        return mTarget.getLayoutParams().width;
    }

    public void recyclePerformAnima() {
        // Clearing both animators lets the next perform call build new ones with the current
        // heights and a new companion view.
        showHeadTitleAnimator = null;
        hideTitleAnimator = null;
    }

    @SuppressLint("ObjectAnimatorBinding")
    public void performHideAnimate(final View view) {
        if (hideTitleAnimator == null) {
            // The property name "Height" makes ObjectAnimator call setHeight on this object on
            // every frame. The listener captures the view passed on the first call; later calls
            // reuse this animator and ignore their view argument until recyclePerformAnima clears
            // it.
            hideTitleAnimator = ObjectAnimator.ofInt(this, "Height", mOpenH, mCloseH);
            hideTitleAnimator.setDuration(MyApplication.instance.getResources().getInteger(R.integer.basicAlphaAnima));
            hideTitleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The target is removed from layout only when it closes to height 0.
                    if (mCloseH == 0) mTarget.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator arg0) {
                    // The companion view is shown as the target starts to collapse.
                    if (view != null) view.setVisibility(View.VISIBLE);
                }
            });
        }
        hideTitleAnimator.start();
        // isOpened changes when the animation starts, not when it ends.
        isOpened = false;
    }

    @SuppressLint("ObjectAnimatorBinding")
    public void performVisibleAnimate(final View view) {
        if (showHeadTitleAnimator == null) {
            showHeadTitleAnimator = ObjectAnimator.ofInt(this, "Height", mCloseH, mOpenH);
            showHeadTitleAnimator.setDuration(MyApplication.instance.getResources().getInteger(R.integer.basicAlphaAnima));
            showHeadTitleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The companion view is hidden once the target has fully expanded; as
                    // INVISIBLE it still takes up space in the layout.
                    if (view != null) view.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationStart(Animator arg0) {
                    // The target is made visible first, undoing the GONE that closing to height 0
                    // may have set.
                    mTarget.setVisibility(View.VISIBLE);
                }
            });
        }
        showHeadTitleAnimator.start();
        isOpened = true;
    }

    public void setBomMargin(int value) {
        ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).bottomMargin = value;
        mTarget.requestLayout();
    }

    public void setHeight(int value) {
        mTarget.getLayoutParams().height = value;
        mTarget.requestLayout();
    }

    public void setLeftMarin(int value) {
        ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).leftMargin = value;
        mTarget.requestLayout();
    }

    public void setTopMargin(int value) {
        ((RelativeLayout.LayoutParams) mTarget.getLayoutParams()).topMargin = value;
        mTarget.requestLayout();
    }

    public void setWidth(int value) {
        mTarget.getLayoutParams().width = value;
        mTarget.requestLayout();
    }

}
