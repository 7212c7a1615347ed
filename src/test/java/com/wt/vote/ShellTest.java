/*
 * Robolectric tests that drive the app's launch, main and modal screens by clicking views and then
 * checking the dialogs shown, the intents started and the SharedPreferences written. Before each
 * test, freshDevice clears the session, response cache, error handler and LocalBroadcastManager
 * singletons so that no state from an earlier test leaks in. Tests that need replies call
 * TestSupport.server or login, which point the app at a local GatewayServer. The open helper takes
 * the next intent a screen started, checks that it names the expected fragment class, and builds
 * the ModalActivity from it. The texts helper gathers a dialog's text, which the tests search with
 * contains.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import app.agreement.AgreementAcceptListener;
import app.agreement.AgreementDialog;
import app.agreement.UserTermsClickListener;
import app.findpwd.LinkSpan;
import app.findpwd.PhoneLoginFragment;
import app.invite.InviteHowFragment;
import app.invite.InviteLoginDialog;
import app.log.LoginManager;
import app.profile.WarningDialog;
import app.vote.home.TimeLimitDialog;
import b.i.c.a.i_2;
import com.wt.vote.launch.LogoActivity;
import com.wt.vote.rootContainer.ModalActivity;
import device.Start;
import gateway.GatewayServer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes views really lay out with sizes and positions, which the
 * window-position checks below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellTest {
    /**
     * Used to resolve expected strings and to read the preferences the app writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDevice() {
        TestSupport.freshDevice();
    }

    @Test
    public void behindTheSignatureCheckTheAgreementAndThePhoneStateRequestLeadToTheMainScreen() {
        // setup() runs the activity through create, start and resume; the logo's drawable must be
        // an AnimationDrawable that is already running.
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ImageView logoView = logo.findViewById(R.id.launchPage_iconImv);
        assertTrue(((AnimationDrawable) logoView.getDrawable()).isRunning());
        // Advances the main looper by 100 ms, and the logo must still be visible after that.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, logoView.getVisibility());

        // what LogoActivity does once the check passes on a first start
        AgreementDialog agreement = new AgreementDialog(logo);
        // The listener is set before show so that the accept button reaches it; accepting writes
        // haveInitalized into initailizedPrefer and requests a permission with request code 1.
        agreement.listener = new AgreementAcceptListener(logo);
        agreement.show();
        assertTrue(texts(agreement).contains(app.getString(R.string.userAgreementAndPrivacy)));
        TestSupport.assertInWindow(agreement.findViewById(R.id.tv_agreement_msg));
        agreement.findViewById(R.id.btn_negative_positive).performClick();
        assertTrue(app.getSharedPreferences("initailizedPrefer", 0).getBoolean("haveInitalized", false));
        assertEquals(1, shadowOf(logo).getLastRequestedPermission().requestCode);

        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
        // The permission result is fed straight to the activity; a denial brings up a dialog whose
        // right button opens the app's system details settings.
        logo.onRequestPermissionsResult(1, phoneState, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog denied = ShadowDialog.getLatestDialog();
        assertTrue(texts(denied).contains(app.getString(R.string.phoneState_Permission_setting)));
        denied.findViewById(R.id.common_alert_rightBtn).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(logo).getNextStartedActivity().getAction());

        // A granted result for the same request code starts MainActivity and finishes the logo
        // screen.
        logo.onRequestPermissionsResult(1, phoneState, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(logo.isFinishing());
    }

    @Test
    public void theAgreementLinksOpenTheTermsAndPrivacyPagesWithTheirTitles() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        AgreementDialog agreement = new AgreementDialog(logo);
        agreement.show();
        TextView message = agreement.findViewById(R.id.tv_agreement_msg);
        Spanned text = (Spanned) message.getText();
        // The class of each link's listener decides what is expected: UserTermsClickListener means
        // the user terms title and a URL ending in /terms/user.htm, and any other listener means
        // the privacy title and page.
        for (LinkSpan link : text.getSpans(0, text.length(), LinkSpan.class)) {
            boolean terms = link.listener instanceof UserTermsClickListener;
            link.onClick(message);
            // Clicking the span only starts an intent, so the ModalActivity is built by hand from
            // that intent.
            ModalActivity page = Robolectric.buildActivity(ModalActivity.class, shadowOf(logo).getNextStartedActivity()).setup().get();
            assertTrue(Start.texts(page.getWindow().getDecorView()).contains(app.getString(terms ? R.string.terms_user : R.string.terms_privacy)));
            WebView web = page.findViewById(R.id.web);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith(terms ? "/terms/user.htm" : "/terms/privacy.htm"));
            page.findViewById(R.id.back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void aNewUserSeesTheInviteDialogWithTheServersWordAndIsSentToLogin() {
        // No one is logged in, so MainActivity shows its invite login dialog; server() also grants
        // READ_PHONE_STATE.
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        InviteLoginDialog invite = main.getLoginDialog();
        TextView word = invite.findViewById(R.id.inviteLogin_alerDescriTv);
        // The description text is only checked once the view is shown, and await idles the main
        // looper for up to 10 s until then.
        TestSupport.await(word::isShown);
        assertEquals("Votes are open to members. Ask a member for an invitation code to join.", word.getText().toString());
        TestSupport.assertInWindow(invite.findViewById(R.id.howBtn));

        // Each button starts a ModalActivity, and each open consumes one started intent, so the
        // order of the clicks and the open calls must match.
        invite.findViewById(R.id.howBtn).performClick();
        ModalActivity how = open(main, InviteHowFragment.class);
        assertNotNull(how.findViewById(R.id.inviteHow_qrImv));
        invite.findViewById(R.id.getInButton).performClick();
        open(main, PhoneLoginFragment.class);
        // the harmless mistake: Post while logged out leads to login, not to the picker
        main.findViewById(R.id.postGroup).performClick();
        open(main, PhoneLoginFragment.class);
    }

    @Test
    public void tabsSwitchAndExplainTimeLimitAndHotOnlyTheFirstTime() {
        TestSupport.login("13700000010");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.indexMainViewPager);
        View icon = main.findViewById(R.id.profileGroup).findViewById(R.id.indexNavi_itemIcon);
        // The profile tab icon must have a height and its bottom must lie within the decor view,
        // so it is not pushed off the screen.
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        assertTrue(icon.getHeight() > 0 && at[1] + icon.getHeight() <= main.getWindow().getDecorView().getHeight());
        // The first visit to the result tab (page 1) and to the hot tab (page 2) each shows an
        // explanation dialog.
        main.findViewById(R.id.resultGroup).performClick();
        assertEquals(1, pager.getCurrentItem());
        Dialog timeInfo = ShadowDialog.getLatestDialog();
        assertTrue(timeInfo instanceof TimeLimitDialog && texts(timeInfo).contains(app.getString(R.string.time_limit_tip)));
        timeInfo.findViewById(R.id.ok).performClick();
        main.findViewById(R.id.hotGroup).performClick();
        assertEquals(2, pager.getCurrentItem());
        Dialog hotInfo = ShadowDialog.getLatestDialog();
        assertTrue(texts(hotInfo).contains(app.getString(R.string.time_limit_tip1)));
        hotInfo.dismiss();
        // Revisiting the result tab and then opening profile (page 3) shows no new dialog, because
        // the latest dialog is still hotInfo.
        main.findViewById(R.id.resultGroup).performClick();
        main.findViewById(R.id.profileGroup).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertSame(hotInfo, ShadowDialog.getLatestDialog());
    }

    @Test
    public void afterAnotherUsersActionTheRedDotShowsAndMutingStopsPosting() throws Exception {
        GatewayServer server = TestSupport.server();
        // User ...001 is "me"; user ...002 then follows me, and both are logged out before
        // MainActivity is built, so the red dot starts GONE.
        TestSupport.login("13700000001");
        String me = LoginManager.getInstance().getUserInfo().iUserID;
        LoginManager.getInstance().logout(false);
        TestSupport.login("13700000002");
        Map<String, String> follow = new HashMap<>();
        follow.put("uid", me);
        TestSupport.post("followuser", follow, true);
        LoginManager.getInstance().logout(false);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ImageView dot = main.findViewById(R.id.profileGroup).findViewById(R.id.indexNavi_redDotImv);
        assertEquals(View.GONE, dot.getVisibility());
        // logging in is announced by userLoginChanged: the poll starts and the push token goes up
        TestSupport.login("13700000001");
        TestSupport.await(() -> dot.getVisibility() == View.VISIBLE);
        // Waits until the iPushToken stored in loginInfo equals the value i_2.q returns for the
        // app.
        TestSupport.await(() -> i_2.q(app).equals(app.getSharedPreferences("loginInfo", 0).getString("iPushToken", "")));
        // the poll writes its answer to HomeRedDotPrefer each time
        SharedPreferences dotState = app.getSharedPreferences("HomeRedDotPrefer", 0);
        // Clearing the key and then pausing and resuming proves that a poll runs again after
        // resume, because the key reappears.
        dotState.edit().clear().commit();
        controller.pause().resume();
        TestSupport.await(() -> dotState.contains("iIsRedDot"));
        assertFalse(main.getLoginDialog().isShowing());

        main.findViewById(R.id.postGroup).performClick();
        // While logged in, Post starts an activity for result with request code 120 instead of the
        // login page.
        assertEquals(120, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // The notification list is fetched as me and the user is then muted; after 15 s of looper
        // time, the next poll's answer must leave the dot GONE.
        TestSupport.post("getnotificationlist", new HashMap<>(), true);
        server.mute("13700000001", "Muted for a week");
        dotState.edit().clear().commit();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        TestSupport.await(() -> dotState.contains("iIsRedDot"));
        assertEquals(View.GONE, dot.getVisibility());
        // A muted user who taps Post gets a WarningDialog carrying the server's mute reason.
        main.findViewById(R.id.postGroup).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof WarningDialog && texts(warning).contains("Muted for a week"));
    }

    /** A page that keeps what ModalActivity hands on to it. */
    public static class RecordingPage extends Fragment {
        int resultCode;
        int permissionCode;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.resultCode = requestCode;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            permissionCode = requestCode;
        }
    }

    @Test
    public void aPageOpensFromItsNameAndBundleGetsResultsAndGoesBack() {
        Bundle argument = new Bundle();
        argument.putString("iPostID", "7");
        // ModalActivity builds the page from the class name in contentFragment, gives it the
        // argument bundle, and tags it "newcontent".
        Intent intent = new Intent(app, ModalActivity.class).putExtra("contentFragment", RecordingPage.class.getName()).putExtra("argument", argument);
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        RecordingPage page = (RecordingPage) modal.getSupportFragmentManager().findFragmentByTag("newcontent");
        assertEquals("7", page.getArguments().getString("iPostID"));

        Intent picker = new Intent(app, ModalActivity.class);
        // The result for request 526 reaches the activity and must be forwarded to the page; the
        // permission result with code 2 must be forwarded the same way.
        modal.startActivityForResult(picker, 526);
        shadowOf(modal).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(526, page.resultCode);
        modal.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, page.permissionCode);

        RecordingPage next = new RecordingPage();
        // Switching puts next under the same tag; the first back press returns to the first page
        // without finishing, and the second back press finishes.
        modal.switchFragment(next, true, true);
        ShadowLooper.idleMainLooper();
        assertSame(next, modal.getSupportFragmentManager().findFragmentByTag("newcontent"));
        modal.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(page, modal.getSupportFragmentManager().findFragmentByTag("newcontent"));
        assertFalse(modal.isFinishing());
        modal.onBackPressed();
        assertTrue(modal.isFinishing());
    }

    @Test
    public void aConfiguredPageOpensAsItIsAndAnUnknownNameLeavesAnEmptyPage() {
        RecordingPage configured = new RecordingPage();
        // With isConfigurePage set, the exact instance handed to the companion is shown instead of
        // a new one built from a name.
        ModalActivity.Companion.setConfigureFragment(configured);
        Intent intent = new Intent(app, ModalActivity.class).putExtra("isConfigurePage", true);
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        assertSame(configured, modal.getSupportFragmentManager().findFragmentByTag("newcontent"));

        // A class name that cannot be found leaves the fragment manager empty, and setup still
        // completes.
        intent = new Intent(app, ModalActivity.class).putExtra("contentFragment", "app.NoSuchPage");
        modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        assertTrue(modal.getSupportFragmentManager().getFragments().isEmpty());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks the next page that
     * was started.
     */
    private ModalActivity open(Activity from, Class<?> page) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getStringExtra("contentFragment"));
        ModalActivity modal = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        assertTrue(page.isInstance(modal.getSupportFragmentManager().findFragmentByTag("newcontent")));
        return modal;
    }

    private static String texts(Dialog dialog) {
        return Start.texts(dialog.getWindow().getDecorView());
    }
}
