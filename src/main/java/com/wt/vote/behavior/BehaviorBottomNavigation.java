/*
 * Slides the attached view down by its own height while a vertical nested scroll consumes
 * movement, and slides it back when that scroll stops. onStartNestedScroll accepts only vertical
 * scrolls. onNestedScroll starts the hide animation once per gesture and sets isHiding.
 * onStopNestedScroll reads isHiding to decide whether to run the show animation, then clears it.
 * Both animators are built on first use and reused after that.
 */
package com.wt.vote.behavior;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util.Logger;
import app.util2.CommonHelper;

/**
 * Hides the bottom navigation while a nested view scrolls and shows it again
 * when the nested scroll stops.
 */
public class BehaviorBottomNavigation extends CoordinatorLayout.Behavior<View> {

    public String logTag = BehaviorBottomNavigation.class.getSimpleName();
    /**
     * Set by onNestedScroll on the first consumed scroll of a gesture and cleared by
     * onStopNestedScroll, so each gesture triggers at most one hide and one show.
     */
    public boolean isHiding = false;
    /**
     * Each animator captures the child's height when it is first created, so a later change in
     * height does not change the distance animated.
     */
    public ObjectAnimator hideAnimator, showAnimator;

    public BehaviorBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only vertical nested scrolls are followed.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View dl, View target, int nestedScrollAxis) {
        return nestedScrollAxis == View.SCROLL_AXIS_VERTICAL;
    }

    /**
     * When the nested scroll stops
     */
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, final View child, View target, int type) {
        // 0: scroll caused by touch
        if (type == 0) onStopNestedScroll(coordinatorLayout, child, target);

        Logger.log(logTag, CommonHelper.newBuilder("onStopNestedScroll   isStart===").append(isHiding).toString());
        // The show animation only runs if a hide was triggered since the last stop, so a stop
        // after a scroll that consumed nothing leaves the view as it is.
        if (isHiding) {
            if (showAnimator == null)
                showAnimator = ObjectAnimator.ofFloat(child, "translationY", child.getHeight(), 0).setDuration(200);
            if (!showAnimator.isRunning()) {
                Logger.log(logTag, "inAnimator.start()");
                showAnimator.start();
            }
        }

        isHiding = false;
    }


    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout,
                               View child,
                               View target,
                               int dxConsumed, int dyConsumed,
                               int dxUnconsumed, int dyUnconsumed, int type) {

        // Any nonzero consumed distance counts, whether the scroll goes up or down.
        if (!isHiding && Math.abs(dyConsumed) > 0) {
            if (hideAnimator == null)
                hideAnimator = ObjectAnimator.ofFloat(child, "translationY", 0, child.getHeight()).setDuration(200);

            // The hide is skipped while it is still running or once the view has already moved
            // down (translationY above 0).
            if (!hideAnimator.isRunning() && (child.getTranslationY() <= 0)) {
                Logger.log(logTag, "outAnimator.start()");
                hideAnimator.start();
            }
            isHiding = true;
        }
    }

}
