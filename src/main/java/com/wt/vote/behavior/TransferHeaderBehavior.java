/*
 * Moves an ImageView in a CoordinatorLayout according to the vertical position of a Toolbar it
 * depends on. layoutDependsOn ties the image to any Toolbar, and each change of that toolbar goes
 * through updatePosition. updatePosition maps the toolbar's Y onto both axes using ranges it
 * measures once.
 */
package com.wt.vote.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class TransferHeaderBehavior extends CoordinatorLayout.Behavior {

    public int horizontalRange = 0;
    public int verticalRange = 0;


    public TransferHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // The cast means this behavior must only be attached to an ImageView; any other child type
        // throws ClassCastException.
        ImageView childImage = (ImageView) child;
        return isToolbarDependency(dependency);
    }

    public boolean isToolbarDependency(View dependency) {
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return updatePosition((ImageView) child, dependency);
    }

    public boolean updatePosition(ImageView child, View dependency) {
        // Each range is measured lazily and only while it is still 0, so a value measured before
        // layout (for example 0 width) is measured again on the next call.
        if (horizontalRange == 0) horizontalRange = dependency.getWidth() / 2 - child.getWidth() / 2;
        if (verticalRange == 0) verticalRange = dependency.getHeight() - child.getHeight();

        // Each ratio is capped at 1 but has no lower bound. For example, with a 1080-wide toolbar
        // and a 200-wide image the range is 440; a toolbar Y of 220 gives 0.5.
        float horizontalRatio = dependency.getY() / horizontalRange;
        if (horizontalRatio >= 1)
            horizontalRatio = 1;
        float verticalRatio = dependency.getY() / verticalRange;
        if (verticalRatio >= 1)
            verticalRatio = 1;

        float targetX = horizontalRange - (horizontalRange * horizontalRatio);
        // The X position falls from horizontalRange toward 0 as the toolbar moves down, but never
        // below the image's own width. With the numbers above, targetX is 220, which is at least
        // 200, so X is 220.
        child.setX(targetX <= child.getWidth() ? child.getWidth() : targetX);
        child.setY(verticalRange - (verticalRange * verticalRatio));
        return true;
    }
}
