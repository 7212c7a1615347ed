/*
 * Two Robolectric launch tests. In the first, the logo activity is built, the main looper runs
 * three seconds of virtual time, and the latest alert dialog must be showing the invalid-signature
 * string. In the second, MainActivity is built and must show a pager with four pages and the first
 * one selected, and an IndexFragment must be among its fragments.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import app.vote.base.home.IndexFragment;
import com.wt.vote.launch.LogoActivity;
import device.Start;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherEndsOnTheSignatureError() {
        Robolectric.buildActivity(LogoActivity.class).setup();
        // Runs the main-looper tasks that fall due within three seconds of virtual time, so work
        // the logo screen delays has run before the latest dialog is fetched.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = dialog.getContext().getString(R.string.invalid_signture_error);
        assertTrue(Start.texts(dialog.getWindow().getDecorView()).contains(message));
    }

    @Test
    public void mainActivityShowsItsTabsAndTheFirstTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.indexMainViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof IndexFragment));
    }
}
