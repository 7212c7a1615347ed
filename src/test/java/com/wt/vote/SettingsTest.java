/*
 * Robolectric tests for the settings and account pages, each opened in ModalActivity with the
 * server from TestSupport answering requests. They cover the version check, profile edits, linking
 * accounts, phone and password changes, feedback, the about pages and account cancellation. Most
 * pages move in place by replacing the fragment tagged newcontent, which content() returns. Others
 * start a new activity, whose intent started() or next() captures and open() then builds. click()
 * and type() idle the main looper after each action, so work posted by listeners has run before
 * the next check, and the test that raises the server's version restores it in a finally block.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.accountcancel.CancelAccountFragment;
import app.accountcancel.CancelPhoneFragment;
import app.accountcancel.CancelResultFragment;
import app.accountcancel.VerifyCodeFragment;
import app.avatar.AboutStoreFragment;
import app.avatar.AboutUsFragment;
import app.avatar.FeedbackFragment;
import app.avatar.HelpFeedPage;
import app.avatar.LogoutPage;
import app.avatar.ModifyPwdFragment;
import app.avatar.NoticeDialog;
import app.avatar.PhoneCodeFragment;
import app.avatar.ResetPwdFragment;
import app.avatar.SetAccountPage;
import app.avatar.SetUserInfoPage;
import app.avatar.SettingMainPage;
import app.avatar.UserFollowFragment;
import app.findpwd.PhoneLoginFragment;
import app.log.LoginManager;
import com.wt.vote.rootContainer.ModalActivity;
import com.wt.vote.wxapi.ShareQQEntryActivity;
import com.wt.vote.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import device.Start;
import gateway.GatewayServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Shared test server, used to set the latest app version, read the last verification code sent
     * to a phone and read the last feedback report.
     */
    private GatewayServer server;

    @Before
    public void setUp() {
        // Fetched before each test.
        server = TestSupport.server();
    }

    @Test
    public void settingsRowsOpenTheirPagesAndAForcedUpdateIsOffered() {
        TestSupport.login("13900001301");
        // Sets a newer version marked as required; the finally block resets it so later tests see
        // no update.
        server.setLatestVersion(2, true);
        try {
            ModalActivity settings = open(page(SettingMainPage.class));
            // the automatic check shows the new-version dot, but no dialog
            TestSupport.await(() -> settings.findViewById(R.id.userSet_versionNewIcon).getVisibility() == View.VISIBLE);
            assertNull(ShadowDialog.getLatestDialog());
            // Tapping the version row shows the notice dialog, which for this version has mode 1
            // and cannot be cancelled.
            click(settings.findViewById(R.id.setting_main_version));
            NoticeDialog notice = (NoticeDialog) ShadowDialog.getLatestDialog();
            assertTrue(Start.texts(notice.getWindow().getDecorView()).contains("Version 2"));
            TestSupport.assertInWindow(notice.findViewById(R.id.btn_cancel));
            assertEquals(1, notice.mode);
            assertFalse(shadowOf(notice).isCancelable());
            notice.dismiss();
        } finally {
            server.setLatestVersion(0, false);
        }
        // Reopened after the reset, so the update offer cannot cover the rows checked below.
        ModalActivity settings = open(page(SettingMainPage.class));
        TestSupport.assertInWindow(settings.findViewById(R.id.setting_main_about_us_tv));
        TestSupport.assertInWindow(settings.findViewById(R.id.setting_main_log_out));
        // Each row replaces the page in place; goBack with an idle returns to the settings list
        // before the next row is looked up.
        int[] rows = {R.id.setting_main_user_info, R.id.setting_main_feedback, R.id.setting_main_about_us};
        Class<?>[] pages = {SetUserInfoPage.class, HelpFeedPage.class, AboutUsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings.findViewById(rows[i]));
            assertEquals(pages[i], content(settings).getClass());
            settings.goBack();
            ShadowLooper.idleMainLooper();
        }
        // The blacklist row starts a separate activity instead of replacing the page.
        assertEquals(UserFollowFragment.class.getName(), started(settings.findViewById(R.id.setting_main_black_list)).getStringExtra("contentFragment"));
    }

    @Test
    public void aNewNameAndAvatarShowOnTheProfileTab() throws Exception {
        TestSupport.login("13900001302");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches to the profile tab so its settings icon can be tapped.
        click(main.findViewById(R.id.profileGroup));
        ModalActivity settings = open(started(main.findViewById(R.id.settingsIcon)));
        click(settings.findViewById(R.id.setting_main_user_info));
        // a new user has no picture: the avatar to tap shows its placeholder
        assertTrue(TestSupport.drawn(settings.findViewById(R.id.setUserInfo_avaImv), Color.rgb(0xBC, 0xAA, 0xA4)));

        Intent pick = started(settings.findViewById(R.id.setUserInfo_avaImv));
        // The avatar picker runs as its own activity, built from the captured intent.
        ModalActivity avatars = open(pick);
        androidx.recyclerview.widget.RecyclerView list = avatars.findViewById(R.id.defaultAva_avatar_list);
        TestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // Advances the main looper's clock by 100 ms so work delayed after the list fills has run
        // before position 2 is looked up.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        click(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.iv_img_bg));
        click(avatars.findViewById(R.id.defaultAva_navi_rBtn));
        assertTrue(avatars.isFinishing());
        // Robolectric does not pass results between activities built separately, so the picker's
        // result intent is handed to settings by hand.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(avatars).getResultIntent());
        type(settings, R.id.setUserInfo_nameEditTv, "Ann Lee");
        // Saving must update the profile tab's name and leave an avatar URL ending in avatar2.png.
        click(settings.findViewById(R.id.setUserInfo_naviRightBtn));
        TestSupport.await(() -> "Ann Lee".equals(((TextView) main.findViewById(R.id.homeUserInfo_nameTv)).getText().toString()));
        assertTrue(LoginManager.getInstance().getUserInfo().iAvatarURL.endsWith("/files/avatar2.png"));

        // a picked and cropped photo comes back from the picker as "setpic"
        pick = started(settings.findViewById(R.id.setUserInfo_avaImv));
        ArrayList<String> cropped = new ArrayList<>();
        cropped.add(DetailTest.picture());
        // The path from DetailTest.picture() is wrapped in the list extra the settings page reads
        // after a crop.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("setpic", cropped));
        click(settings.findViewById(R.id.setUserInfo_naviRightBtn));
        // The URL leaving the default avatar path shows the upload finished.
        TestSupport.await(() -> !LoginManager.getInstance().getUserInfo().iAvatarURL.contains("/files/avatar"));
        // the profile tab, once its page has slid in, shows the new avatar
        TestSupport.await(() -> {
            // Each poll advances the clock by 16 ms so the tab's animation can progress until the
            // avatar draws red.
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            return TestSupport.drawn(main.findViewById(R.id.homeUserInfo_avaImv), Color.RED);
        });

        click(settings.findViewById(R.id.setUserInfo_accountBtnView));
        assertTrue(content(settings) instanceof SetAccountPage);
    }

    @Test
    public void weChatAndQqAreBoundAndUnbound() {
        TestSupport.login("13900001303");
        ModalActivity account = open(page(SetAccountPage.class));
        TextView wx = account.findViewById(R.id.setAccount_wxDescriTv);
        TextView qq = account.findViewById(R.id.setAccount_qqDescriTv);
        TestSupport.assertInWindow(account.findViewById(R.id.setAccount_pwdDescriTv));
        // each toggle shows the picture of what a tap does: grey "Link", then green "Unlink"
        assertTrue(TestSupport.drawn(account.findViewById(R.id.setAccount_qqToggleBtn), Color.rgb(224, 224, 224)));

        // Marks the app as installed before tapping its toggle; the entry activity built from the
        // started intent then hands off to that package.
        TestSupport.installApp("com.tencent.mm");
        WXEntryActivity auth = Robolectric.buildActivity(WXEntryActivity.class, started(account.findViewById(R.id.setAccount_wxToggleBtn))).setup().get();
        assertEquals("com.tencent.mm", next().getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wxAnn";
        // Delivers the authorization reply with the code, which then shows in the row through
        // wxbind_display.
        TestSupport.weChatReplies(resp);
        TestSupport.await(() -> account.getString(R.string.wxbind_display, "wxAnn").equals(wx.getText().toString()));

        TestSupport.installApp("com.tencent.mobileqq");
        bindQq(account, "qqAnn");
        assertTrue(TestSupport.drawn(account.findViewById(R.id.setAccount_qqToggleBtn), Color.rgb(165, 214, 167)));

        // Tapping a bound toggle unbinds it. Both rows must then show their hide texts, and the
        // user's iIsQQ flag must return to 0.
        click(account.findViewById(R.id.setAccount_wxToggleBtn));
        click(account.findViewById(R.id.setAccount_qqToggleBtn));
        TestSupport.await(() -> account.getString(R.string.qqbind_hide).equals(qq.getText().toString())
                && account.getString(R.string.wxbind_hide).equals(wx.getText().toString())
                && LoginManager.getInstance().getUserInfo().iIsQQ == 0);
        // bound again in the same run, the login asks QQ again
        bindQq(account, "qqBen");
    }

    /** Taps QQ's toggle; the QQ stand-in answers the login with token, and the row shows QQ bound. */
    private static void bindQq(ModalActivity account, String token) {
        // Builds the QQ login activity from the toggle's started intent, takes the request it sent
        // with startActivityForResult, and answers RESULT_OK with a JSON response whose
        // access_token is token. The row must then show qqbind_display with that token.
        ShareQQEntryActivity login = Robolectric.buildActivity(ShareQQEntryActivity.class, started(account.findViewById(R.id.setAccount_qqToggleBtn))).setup().get();
        Intent toQq = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(toQq, Activity.RESULT_OK,
                new Intent().putExtra("response", "{\"access_token\":\"" + token + "\",\"expires_in\":\"7776000\",\"openid\":\"o1\"}"));
        TestSupport.await(() -> account.getString(R.string.qqbind_display, token).equals(((TextView) account.findViewById(R.id.setAccount_qqDescriTv)).getText().toString()));
    }

    @Test
    public void theNewPhoneLogsInAndTheOldOneIsFree() {
        String oldPhone = "13900001304", newPhone = "13900001314";
        TestSupport.login(oldPhone);
        String uid = LoginManager.getInstance().getUserInfo().iUserID;
        ModalActivity account = open(page(SetAccountPage.class));
        // Enters the current and the new number; confirming sends a code to the new number and
        // opens the code page.
        click(account.findViewById(R.id.setAccount_phoneBtnView));
        type(account, R.id.modifyPhone_currentPhoneEditTv, oldPhone);
        type(account, R.id.modifyPhone_newPhoneEditTv, newPhone);
        click(account.findViewById(R.id.modifyPhone_certainBtn));
        TestSupport.await(() -> content(account) instanceof PhoneCodeFragment);
        // Typing the code is enough to submit it. The user is then logged out on the logout page,
        // whose button leads to phone login.
        type(account, R.id.pwd_edit_view, server.lastCode(newPhone));
        TestSupport.await(() -> content(account) instanceof LogoutPage);
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertEquals(PhoneLoginFragment.class.getName(), started(account.findViewById(R.id.setPhone_logoutCertainBtn)).getStringExtra("contentFragment"));

        // The old number counts as unregistered again, and logging in with the new one gives the
        // same user id.
        assertTrue(TestSupport.post("getphoneverificationcode", params("mobile", oldPhone), false).contains("\"iIsRegister\":0"));
        TestSupport.login(newPhone);
        assertEquals(uid, LoginManager.getInstance().getUserInfo().iUserID);
    }

    @Test
    public void aPasswordIsSetThenChanged() {
        String phone = "13900001305";
        TestSupport.login(phone);
        ModalActivity account = open(page(SetAccountPage.class));
        click(account.findViewById(R.id.setAccount_pwdBtnView));
        // With no password yet, the row opens the set form; once one is set, it opens the modify
        // form, which asks for the old password.
        assertTrue(content(account) instanceof ResetPwdFragment);
        type(account, R.id.resetPwd_setPwd_EditTv1, "firstpass1");
        type(account, R.id.resetPwd_setPwd_EditTv2, "firstpass1");
        click(account.findViewById(R.id.resetPwd_setLoginPwd_okBtn));
        // Setting a password finishes the activity; modifying it returns to the account page, and
        // only the new password logs in afterwards.
        TestSupport.await(account::isFinishing);
        assertTrue(passwordLogin(phone, "firstpass1"));

        ModalActivity again = open(page(SetAccountPage.class));
        click(again.findViewById(R.id.setAccount_pwdBtnView));
        assertTrue(content(again) instanceof ModifyPwdFragment);
        type(again, R.id.modifyPwd_oldPwd_EditTv1, "firstpass1");
        type(again, R.id.modifyPwd_setPwd_EditTv1, "secondpass2");
        type(again, R.id.modifyPwd_setPwd_EditTv2, "secondpass2");
        click(again.findViewById(R.id.modifyPwd_setLoginPwd_okBtn));
        TestSupport.await(() -> content(again) instanceof SetAccountPage);
        assertTrue(passwordLogin(phone, "secondpass2"));
        assertFalse(passwordLogin(phone, "firstpass1"));
    }

    @Test
    public void shortAndMismatchedPasswordsAreRefused() {
        String phone = "13900001306";
        TestSupport.login(phone);
        ModalActivity account = open(page(SetAccountPage.class));
        click(account.findViewById(R.id.setAccount_pwdBtnView));
        // On the set form, a 7-character pair and a mismatched pair each get their own toast, and
        // no password is stored.
        assertRefused(account, R.string.invalpw, R.id.resetPwd_setLoginPwd_okBtn, R.id.resetPwd_setPwd_EditTv1, "short12", R.id.resetPwd_setPwd_EditTv2, "short12");
        assertRefused(account, R.string.incorrect_password, R.id.resetPwd_setLoginPwd_okBtn, R.id.resetPwd_setPwd_EditTv1, "longenough1", R.id.resetPwd_setPwd_EditTv2, "longenough2");
        assertFalse(passwordLogin(phone, "longenough1"));

        // Sets a password through the server and logs in again, so the row next opens the modify
        // form, whose old-password field is filled in below.
        TestSupport.post("setpassword", params("password", "firstpass1"), true);
        TestSupport.login(phone);
        ModalActivity again = open(page(SetAccountPage.class));
        click(again.findViewById(R.id.setAccount_pwdBtnView));
        type(again, R.id.modifyPwd_oldPwd_EditTv1, "firstpass1");
        // The modify form shows its own toasts for the same two cases, and the stored password
        // still works.
        assertRefused(again, R.string.newpwd_checkout, R.id.modifyPwd_setLoginPwd_okBtn, R.id.modifyPwd_setPwd_EditTv1, "short12", R.id.modifyPwd_setPwd_EditTv2, "short12");
        assertRefused(again, R.string.newpwd_notmatched, R.id.modifyPwd_setLoginPwd_okBtn, R.id.modifyPwd_setPwd_EditTv1, "longenough1", R.id.modifyPwd_setPwd_EditTv2, "longenough2");
        assertTrue(passwordLogin(phone, "firstpass1"));
    }

    @Test
    public void feedbackWithTwoPicturesReachesTheServer() throws Exception {
        TestSupport.login("13900001307");
        ModalActivity help = open(page(HelpFeedPage.class));
        // Waits for the help list to load before tapping feedback.
        TestSupport.await(() -> Start.texts(help.getWindow().getDecorView()).contains("How do I vote?"));
        ModalActivity feedback = open(started(help.findViewById(R.id.feed_back_btn)));
        assertTrue(content(feedback) instanceof FeedbackFragment);
        type(feedback, R.id.Feedback_contentEditTv, "Please add a dark theme");
        for (int i = 0; i < 2; i++) {
            // Feeds two pictures straight to the fragment's onActivityResult, with request code
            // 116 and the setpic extra, without going through a picker.
            content(feedback).onActivityResult(116, Activity.RESULT_OK, new Intent().putExtra("setpic", DetailTest.picture()));
        }
        TestSupport.assertInWindow(feedback.findViewById(R.id.FeedbackImagesRecyclerView));
        click(feedback.findViewById(R.id.Feedback_naviRightBtn));
        TestSupport.await(feedback::isFinishing);
        assertEquals("null|Please add a dark theme|null|2", server.lastReport(true));
    }

    @Test
    public void aboutUsLeadsToTheWebsiteTheStoreAndFeedback() {
        // No login is needed; the page shows the app version through the app_version string.
        ModalActivity about = open(page(AboutUsFragment.class));
        assertTrue(Start.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.app_version, "1.0")));
        // The website row starts a view intent with the site's address as its data.
        assertEquals("http://www.votesite.example", started(about.findViewById(R.id.web_layout)).getDataString());
        click(about.findViewById(R.id.evaluate_layout));
        assertTrue(content(about) instanceof AboutStoreFragment);
        assertEquals(Intent.ACTION_VIEW, started(about.findViewById(R.id.go_store_btn)).getAction());
        assertEquals(FeedbackFragment.class.getName(), started(about.findViewById(R.id.go_feed_btn)).getStringExtra("contentFragment"));
        // The store page's back button returns to the about page in place.
        click(about.findViewById(R.id.aboutStore_naviLeftBtn));
        assertTrue(content(about) instanceof AboutUsFragment);
    }

    @Test
    public void aCancelledAccountIsLoggedOutAndGone() {
        String phone = "13900001308";
        TestSupport.login(phone);
        ModalActivity help = open(page(HelpFeedPage.class));
        TestSupport.await(() -> Start.texts(help.getWindow().getDecorView()).contains("How do I cancel my account?"));
        // findViewById returns the first view with an id even when it is hidden, so visible()
        // picks the one that is shown.
        click(visible(help.getWindow().getDecorView(), R.id.simpleBtn));
        assertTrue(content(help) instanceof CancelAccountFragment);
        // Next without ticking the agreement only shows a toast; after ticking it, the phone page
        // opens.
        click(help.findViewById(R.id.dissAccount_nextBtn));
        assertEquals(help.getString(R.string.text_cancelAccount_instructions_4), ShadowToast.getTextOfLatestToast());
        ((CheckBox) help.findViewById(R.id.dissAccount_agreenCheckBtn)).setChecked(true);
        click(help.findViewById(R.id.dissAccount_nextBtn));
        assertTrue(content(help) instanceof CancelPhoneFragment);
        type(help, R.id.dissPhone_phoneEditTv, phone);
        click(help.findViewById(R.id.dissPhone_getVeriCodeBtn));
        TestSupport.await(() -> content(help) instanceof VerifyCodeFragment);
        // Typing the verification code submits it. The result page's button finishes the activity,
        // after which the user is logged out and the number is unregistered.
        type(help, R.id.cancel_account_verification_code, server.lastCode(phone));
        TestSupport.await(() -> content(help) instanceof CancelResultFragment);
        click(help.findViewById(R.id.resultState_naviRightBtn));
        assertTrue(help.isFinishing());
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(TestSupport.post("getphoneverificationcode", params("mobile", phone), false).contains("\"iIsRegister\":0"));
    }

    // ---- helpers ----

    /** Types into two fields, taps the button, and checks the toast; nothing may be sent. */
    private static void assertRefused(Activity activity, int message, int button, int field1, String text1, int field2, String text2) {
        type(activity, field1, text1);
        type(activity, field2, text2);
        click(activity.findViewById(button));
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * True when the server's reply to a password login contains an iToken field.
     */
    private static boolean passwordLogin(String phone, String password) {
        Map<String, String> p = params("mobile", phone);
        p.put("password", password);
        p.put("deviceType", "robolectric");
        return TestSupport.post("passwordlogin", p, false).contains("iToken");
    }

    /**
     * Returns a mutable map so callers such as passwordLogin can add more fields.
     */
    private static Map<String, String> params(String key, String value) {
        Map<String, String> p = new HashMap<>();
        p.put(key, value);
        return p;
    }

    /**
     * Intent that opens fragment in ModalActivity, with no argument bundle.
     */
    static Intent page(Class<? extends Fragment> fragment) {
        return new Intent(RuntimeEnvironment.getApplication(), ModalActivity.class).putExtra("contentFragment", fragment.getName());
    }

    static ModalActivity open(Intent intent) {
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The page currently shown; in-place navigation replaces the fragment under this tag, so the
     * result changes as the user moves between pages.
     */
    static Fragment content(ModalActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("newcontent");
    }

    /**
     * performClick returns true only when a click listener ran, so tapping a view with none fails.
     * Idling then lets the listener's posted work finish.
     */
    static void click(View view) {
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Clicks view and returns the activity it started. */
    static Intent started(View view) {
        click(view);
        return next();
    }

    /** Waits for the next activity started, and returns its intent. */
    static Intent next() {
        Intent[] intent = new Intent[1];
        TestSupport.await(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * setText triggers the field's text watchers, and idling runs what they post; some pages
     * submit on their own once a code is typed.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** The visible view with this id under root. */
    private static View visible(View root, int id) {
        if (root.getId() == id && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
