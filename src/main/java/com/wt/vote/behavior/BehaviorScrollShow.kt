/*
 * Hides the child view while a vertical nested scroll is running under its CoordinatorLayout and
 * shows it again once the scroll stops. onStartNestedScroll decides which scrolls reach
 * onNestedScroll and onStopNestedScroll, so only vertical scrolls toggle the child.
 */
package com.wt.vote.behavior

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat

class BehaviorScrollShow : CoordinatorLayout.Behavior<View> {

    var tag = "BehaviorScrollShow"

    constructor() : super() {

    }

    /**
     * The two-argument constructor lets the behavior be attached from layout XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Uses equality, not a bit test, so a scroll that reports both axes at once is not
        // accepted.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL//只响应垂直滚动
    }

    override fun onNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: View,
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int
    ) {
        //滚动时隐藏
        if (child.visibility == View.VISIBLE) {
            // Hides with GONE, so the child also gives up its layout space while the scroll runs.
            child.visibility = View.GONE
        }

    }

    override fun onStopNestedScroll(coordinatorLayout: CoordinatorLayout, child: View,
                                    target: View, type: Int) {
        //滚动停止后显示
        child.visibility = View.VISIBLE
    }
}
