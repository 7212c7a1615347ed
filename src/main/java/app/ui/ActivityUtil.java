/*
 * Static helpers for activity transitions: one starts an activity scaling up from a point at the
 * centre of a given view, the other finishes an activity with a system fade.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.view.View;

import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class ActivityUtil {
    // 类加载时创建一次实例
    static {
        new LinearOutSlowInInterpolator();
    }

    public static void startActivityWithScale(Activity context, Intent intent, View view) {
        ActivityOptions scaleAnimation = ActivityOptions.makeScaleUpAnimation(view,
                view.getWidth() / 2, view.getHeight() / 2, 0, 0);
        context.startActivity(intent, scaleAnimation.toBundle());
    }

    public static void finishWithFade(Activity activity) {
        if (activity == null) return;
        activity.finish();
        // overridePendingTransition has to follow finish() directly to replace the default exit
        // animation.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
