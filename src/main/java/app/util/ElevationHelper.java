package app.util;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class ElevationHelper {
    /**
     * Static, so the most recently built instance sets the values for every caller.
     */
    public static int elevation = 0;
    public static int borderWidth = 0;

    /**
     * 设置控件阴影的方法
     *
     * @param scrWidth 屏幕宽度
     */
    public ElevationHelper(int scrWidth) {
        // Integer division first: 1080 → 1 → 8, 1440 → 16, and any width below 720 → 0.
        elevation = (int) ((scrWidth / 720) * 8.0f);

        // 1080 → 1; below 720 → 0.
        borderWidth = 1 * scrWidth / 720;
    }

    public void applyElevation(View view) {
        // Inside an AppBarLayout the bar itself gets the elevation.
        if (view.getParent() != null && view.getParent() instanceof AppBarLayout) {
            ((AppBarLayout) view.getParent()).setElevation(elevation);
        } else {
            // the View does not have an AppBarLayout as a parent
            view.setElevation(elevation);
        }
    }

    public void applyElevationAlt(View view) {
        if (view.getParent() != null && view.getParent() instanceof AppBarLayout) {
            ((AppBarLayout) view.getParent()).setElevation(elevation);
        } else {
            // the View does not have an AppBarLayout as a parent
            view.setElevation(elevation);
        }
    }

}
