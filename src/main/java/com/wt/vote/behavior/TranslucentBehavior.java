/*
 * Fades in a Toolbar's background as a TextView it depends on moves down. layoutDependsOn ties the
 * toolbar to any TextView, and each change of that view recomputes the background alpha in
 * updateToolbarAlpha.
 */
package com.wt.vote.behavior;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TranslucentBehavior extends CoordinatorLayout.Behavior {

    public int scrollRange = 0;

    public TranslucentBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast means this behavior must only be attached to a Toolbar.
        Toolbar childTb = (Toolbar) child;
        return isTextViewDependency(dependency);
    }

    public boolean isTextViewDependency(View dependency) {
        return dependency instanceof TextView;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updateToolbarAlpha((Toolbar) child, dependency);
    }

    public boolean updateToolbarAlpha(Toolbar child, View dependency) {
        // Measured once from twice the toolbar's bottom edge, and measured again while it is still
        // 0.
        if (scrollRange == 0) scrollRange = child.getBottom() * 2;
        // For example, a toolbar bottom of 150 gives a range of 300; a TextView Y of 150 gives
        // alpha 0.5, which becomes 127 in argb. Alpha is capped at 1 with no lower bound.
        float alpha = (dependency.getY()) / scrollRange;
        if (alpha >= 1) alpha = 1;
        child.setBackgroundColor(Color.argb((int)(255 * alpha), 63, 81, 181));
        return true;
    }
}
