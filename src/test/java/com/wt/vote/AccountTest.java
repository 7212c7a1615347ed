/*
 * Robolectric end-to-end tests of sign-in, registration, password reset, third-party login, logout
 * and forced logout, run against the GatewayServer that TestSupport provides. Each test drives the
 * real screens: it clicks views, types text and idles the main looper. It reads codes the server
 * issued through server.lastCode. Most tests end in assertLoggedInAs, which checks the session and
 * the name on the profile tab. The helpers share one rule: click only peeks at a started intent,
 * while open and next consume started intents.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.comment.PhoneLoginDialog;
import app.comment.PostDetailFragment;
import app.findpwd.CodeInputFragment;
import app.findpwd.FindPwdPhoneFragment;
import app.findpwd.PhoneLoginFragment;
import app.findpwd.PhoneRegisterFragment;
import app.findpwd.ResetPasswordFragment;
import app.findpwd.SignInFragment;
import app.findpwd.VerifyCodeFragment;
import app.findpwd.WarnDialog;
import app.invite.InviteCodeFragment;
import app.log.LoginManager;
import app.log.ResponseDbHelper;
import app.profile.OtherUserFragment;
import app.ui2.CommonAlertDialog;
import app.util.ImageFileSaver;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.wt.vote.rootContainer.ModalActivity;
import com.wt.vote.wxapi.ShareQQEntryActivity;
import com.wt.vote.wxapi.WXEntryActivity;
import device.Start;
import gateway.GatewayServer;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric simulates activities, dialogs, toasts and the main looper in the JVM, so the looper
 * only moves when a test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Test methods use the server to read sent codes, seed invitation codes and suspend accounts.
     */
    private GatewayServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Runs before each test. Each test uses its own phone number, so accounts made by one test
        // don't collide with another's.
        TestSupport.freshDevice();
    }

    @Test
    public void phoneCodeLoginFromTheMainScreen() {
        String phone = "13900000101";
        TestSupport.login(phone);
        // The account exists on the server, but the app now starts logged out.
        LoginManager.getInstance().logout(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Logged out, the main screen shows a dialog whose get-in button starts the login
        // ModalActivity.
        ModalActivity login = open(click(ShadowDialog.getLatestDialog().findViewById(R.id.getInButton)));
        TestSupport.assertInWindow(login.findViewById(R.id.current_title));

        // A seven-digit number is refused locally: the toast is asserted with no await.
        type(login, R.id.phone_edit, "1390000");
        click(login.findViewById(R.id.getVeriCode));
        assertEquals(login.getString(R.string.phone_not_match_warning), ShadowToast.getTextOfLatestToast());
        type(login, R.id.phone_edit, phone);
        click(login.findViewById(R.id.getVeriCode));
        TestSupport.await(() -> content(login) instanceof CodeInputFragment);
        ShadowLooper.idleMainLooper();
        TextView resend = login.findViewById(R.id.findpwd_code_resend_btn);
        // idleMainLooper runs only what is due now, so the countdown has only just begun and shows
        // more than 55.
        assertTrue(secondsLeft(resend) > 55);
        // Advancing the clock 60 seconds runs the whole countdown, after which the button shows
        // the resend text.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(login.getString(R.string.code_resend_text), resend.getText().toString());
        String first = server.lastCode(phone);
        click(resend);
        // A resend counts as done once the server holds a code other than first and a fresh
        // countdown has started.
        TestSupport.await(() -> !first.equals(server.lastCode(phone)) && secondsLeft(resend) > 55);
        // A countdown never starts above 60 seconds.
        assertTrue(secondsLeft(resend) <= 60);

        // Types a code that is surely wrong: 000000, or 111111 when 000000 is the real code.
        type(login, R.id.findpwd_code_edittext, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        TestSupport.await(() -> login.getString(R.string.error_1002).equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.findpwd_code_edittext, server.lastCode(phone));
        // next waits for MainActivity to start and hands its intent to assertLoggedInAs.
        assertLoggedInAs(phone, next(login));
    }

    @Test
    public void newUserRegistersWithAnInvitationCode() {
        String phone = "13900000102";
        ModalActivity login = loginPage();
        type(login, R.id.phone_edit, phone);
        click(login.findViewById(R.id.getVeriCode));
        // An unregistered phone gets a confirm dialog. Its right button leads to the invitation
        // code page.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn));
        assertTrue(content(login) instanceof InviteCodeFragment);

        type(login, R.id.inviteLogin_codeEditTv, "ABC1234");
        click(login.findViewById(R.id.inviteLogin_codeGoBtn));
        // ABC1234 is refused locally at once. ZZZZZZZZ passes that check and is refused by the
        // server with error_1003.
        assertEquals(login.getString(R.string.incorrect_invite_code), ShadowToast.getTextOfLatestToast());
        type(login, R.id.inviteLogin_codeEditTv, "ZZZZZZZZ");
        click(login.findViewById(R.id.inviteLogin_codeGoBtn));
        TestSupport.await(() -> login.getString(R.string.error_1003).equals(ShadowToast.getTextOfLatestToast()));
        // No SMS code is sent for this phone while the invitation code is refused.
        assertTrue(server.lastCode(phone) == null);
        String invite = server.seedInviteCode();
        type(login, R.id.inviteLogin_codeEditTv, invite);
        click(login.findViewById(R.id.inviteLogin_codeGoBtn));
        TestSupport.await(() -> content(login) instanceof CodeInputFragment);
        type(login, R.id.findpwd_code_edittext, server.lastCode(phone));
        assertLoggedInAs(phone, next(login));
        // Seeding again gives a code other than the one just used.
        assertFalse(invite.equals(server.seedInviteCode()));
    }

    @Test
    public void passwordLogin() {
        String phone = "13900000103";
        TestSupport.login(phone);
        // The password is set while the session from login is still active, then the test logs
        // out.
        TestSupport.post("setpassword", java.util.Map.of("password", "secret123"), true);
        LoginManager.getInstance().logout(false);
        ModalActivity login = loginPage();
        click(login.findViewById(R.id.sign_in_pwd));
        assertTrue(content(login) instanceof SignInFragment);

        signIn(login, "1390000", "secret123");
        assertEquals(login.getString(R.string.input_phonenum), ShadowToast.getTextOfLatestToast());
        // A six-character password is refused locally with input_password. A full-length wrong one
        // reaches the server and gets wrong_phone_pwd.
        signIn(login, phone, "secret");
        assertEquals(login.getString(R.string.input_password), ShadowToast.getTextOfLatestToast());
        signIn(login, phone, "secret124");
        TestSupport.await(() -> login.getString(R.string.wrong_phone_pwd).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LoginManager.getInstance().isLoggedIn());
        signIn(login, phone, "secret123");
        assertLoggedInAs(phone, next(login));
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        String phone = "13900000106";
        TestSupport.login(phone);
        LoginManager.getInstance().logout(false);
        ModalActivity login = loginPage();
        click(login.findViewById(R.id.sign_in_pwd));
        ModalActivity find = open(click(login.findViewById(R.id.loginMain_forgetPwd_goBtn)));
        assertTrue(content(find) instanceof FindPwdPhoneFragment);

        // This number is well formed but never registered in the test, so the server's refusal
        // shows as phone_digits_err.
        type(find, R.id.phone_num_edit_txt, "13900000199");
        click(find.findViewById(R.id.go_certain_btn));
        TestSupport.await(() -> find.getString(R.string.phone_digits_err).equals(ShadowToast.getTextOfLatestToast()));
        type(find, R.id.phone_num_edit_txt, phone);
        click(find.findViewById(R.id.go_certain_btn));
        TestSupport.await(() -> content(find) instanceof VerifyCodeFragment);
        // resend waits out its minute, then sends a new code and gives the screen back
        View resend = find.findViewById(R.id.id_verifyMain_codeTimeBtn);
        assertFalse(resend.isEnabled());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(resend.isEnabled());
        click(resend);
        TestSupport.await(() -> find.findViewById(R.id.id_verifyMain_matchUtilView).getVisibility() == View.GONE);
        assertFalse(resend.isEnabled());
        type(find, R.id.id_verifyMain_codeEditView, server.lastCode(phone));
        TestSupport.await(() -> content(find) instanceof ResetPasswordFragment);

        type(find, R.id.resetPwd_setPwd_EditTv1, "newpass1");
        type(find, R.id.resetPwd_setPwd_EditTv2, "newpass2");
        click(find.findViewById(R.id.resetPwd_setLoginPwd_okBtn));
        // Mismatched passwords are caught locally, before any request.
        assertEquals(find.getString(R.string.pwdNotSame), ShadowToast.getTextOfLatestToast());
        type(find, R.id.resetPwd_setPwd_EditTv2, "newpass1");
        click(find.findViewById(R.id.resetPwd_setLoginPwd_okBtn));
        // Leaving the reset page marks success. Finishing find returns to login, still on the
        // password sign-in page.
        TestSupport.await(() -> !(content(find) instanceof ResetPasswordFragment));
        find.finish();

        signIn(login, phone, "newpass1");
        assertLoggedInAs(phone, next(login));
    }

    @Test
    public void weChatSignInLinksANewPhoneThenSignsInAgain() {
        // With the WeChat package installed, the wechat button starts WXEntryActivity.
        TestSupport.installApp("com.tencent.mm");
        String phone = "13900000104";
        ModalActivity login = loginPage();
        Intent auth = click(login.findViewById(R.id.wechat));
        assertEquals(WXEntryActivity.class.getName(), auth.getComponent().getClassName());
        // Builds the activity the click started, so the reply below has an entry to arrive at.
        Robolectric.buildActivity(WXEntryActivity.class, auth).setup();
        weChatSignsIn("wx-code-104");
        TestSupport.await(() -> content(login) instanceof PhoneRegisterFragment);

        // Next with the agreement box unticked opens WarnDialog. The test dismisses it and ticks
        // the box.
        click(login.findViewById(R.id.register2Phone_NextBtn));
        Dialog accept = ShadowDialog.getLatestDialog();
        assertTrue(accept instanceof WarnDialog);
        TestSupport.assertInWindow(accept.findViewById(R.id.error_dialog_button));
        accept.dismiss();
        ((CheckBox) login.findViewById(R.id.register2phone_doAgree)).setChecked(true);
        type(login, R.id.register2Phone_PhoneNumber, "1390000");
        click(login.findViewById(R.id.register2Phone_NextBtn));
        assertEquals(login.getString(R.string.str_IllegalPhoneNumber), ShadowToast.getTextOfLatestToast());
        type(login, R.id.register2Phone_PhoneNumber, phone);
        click(login.findViewById(R.id.register2Phone_NextBtn));
        // A phone new to the server goes through the invitation step. Compare the QQ test, whose
        // registered phone skips it.
        TestSupport.await(() -> content(login) instanceof InviteCodeFragment);
        type(login, R.id.inviteLogin_codeEditTv, server.seedInviteCode());
        click(login.findViewById(R.id.inviteLogin_codeGoBtn));
        TestSupport.await(() -> content(login) instanceof CodeInputFragment);
        type(login, R.id.findpwd_code_edittext, server.lastCode(phone));
        assertLoggedInAs(phone, next(login));
        // iIsWeChat is 1 once the account is linked to WeChat.
        assertEquals(1, LoginManager.getInstance().getUserInfo().iIsWeChat);

        LoginManager.getInstance().logout(false);
        ModalActivity again = loginPage();
        click(again.findViewById(R.id.wechat));
        weChatSignsIn("wx-code-104");
        // The same WeChat code now signs in straight to MainActivity, with no registration pages.
        assertLoggedInAs(phone, next(again));
    }

    @Test
    public void qqSignInLinksARegisteredPhone() throws Exception {
        TestSupport.installApp("com.tencent.mobileqq");
        String phone = "13900000114";
        TestSupport.login(phone);
        LoginManager.getInstance().logout(false);
        ModalActivity login = loginPage();
        Intent auth = click(login.findViewById(R.id.qq));
        assertEquals(ShareQQEntryActivity.class.getName(), auth.getComponent().getClassName());
        // setup runs the activity's create path, which sends the sign-in request the lines below
        // answer.
        ShareQQEntryActivity entry = Robolectric.buildActivity(ShareQQEntryActivity.class, auth).setup().get();
        // The QQ app's reply to the sign-in request the stand-in SDK started for result.
        Intent request = shadowOf(entry).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mobileqq", request.getPackage());
        // The reply carries the token, expiry and openid as a JSON string under the response
        // extra.
        Intent reply = new Intent().putExtra("response",
                new JSONObject().put("access_token", "qq-token-114").put("expires_in", 7776000).put("openid", "qq-114").toString());
        shadowOf(entry).receiveResult(request, Activity.RESULT_OK, reply);
        TestSupport.await(() -> content(login) instanceof PhoneRegisterFragment);

        ((CheckBox) login.findViewById(R.id.register2phone_doAgree)).setChecked(true);
        type(login, R.id.register2Phone_PhoneNumber, phone);
        click(login.findViewById(R.id.register2Phone_NextBtn));
        // The phone is already registered, so it goes straight to code entry with no invitation
        // page.
        TestSupport.await(() -> content(login) instanceof CodeInputFragment);
        type(login, R.id.findpwd_code_edittext, server.lastCode(phone));
        assertLoggedInAs(phone, next(login));
        // iIsQQ is 1 once the account is linked to QQ.
        assertEquals(1, LoginManager.getInstance().getUserInfo().iIsQQ);
    }

    @Test
    public void quickLoginDialogOnTheDetailAndAnotherUsersPage() throws Exception {
        String phone = "13900000105";
        TestSupport.login("13900000115");
        String uid = LoginManager.getInstance().getUserInfo().iUserID;
        // A second account posts a question with one opinion, so there is a detail page and a user
        // page to visit.
        String post = TestSupport.post("postnewpoticpost", java.util.Map.of("postQuestion", "Tea or coffee?",
                "countPostImg", "0", "opinionInfo", "[{\"info\":\"VGVh\",\"isEncode\":1,\"countImg\":0}]"), true);
        TestSupport.login(phone);
        // phone is registered and then logged out, so both pages offer the quick login dialog.
        LoginManager.getInstance().logout(false);
        Application app = RuntimeEnvironment.getApplication();
        ModalActivity detail = open(new Intent(app, ModalActivity.class)
                .putExtra("contentFragment", PostDetailFragment.class.getName())
                .putExtra("argument", PostDetailFragment.newArguments(new JSONObject(post).getString("iPoticPostId"), "")));
        TestSupport.await(() -> detail.findViewById(R.id.detailPage_addNewBtn) != null);
        click(detail.findViewById(R.id.detailPage_addNewBtn));
        // The quick login dialog fragment is added under the tag content2.
        assertTrue(detail.getSupportFragmentManager().findFragmentByTag("content2") instanceof PhoneLoginDialog);

        ModalActivity page = open(new Intent(app, ModalActivity.class)
                .putExtra("contentFragment", OtherUserFragment.class.getName())
                .putExtra("argument", OtherUserFragment.buildArguments(uid, "", "")));
        click(page.findViewById(R.id.otherUser_moreBtn));
        PhoneLoginDialog login = (PhoneLoginDialog) page.getSupportFragmentManager().findFragmentByTag("content2");
        // The dialog has its own window, so its views are looked up from its decor view and not
        // from page.
        View dialog = login.requireDialog().getWindow().getDecorView();
        // the code box and its resend button show only once a code was sent
        assertEquals(View.GONE, dialog.findViewById(R.id.detailLogin_codeTimeBtn).getVisibility());
        TestSupport.assertInWindow(dialog.findViewById(R.id.detailLogin_getVeriCodeBtn));

        // The View overload of type, because these fields live in the dialog window.
        type(dialog, R.id.detailLogin_phoneEditTv, "1390000");
        click(dialog.findViewById(R.id.detailLogin_getVeriCodeBtn));
        assertEquals(page.getString(R.string.phone_number_undersize), ShadowToast.getTextOfLatestToast());
        type(dialog, R.id.detailLogin_phoneEditTv, phone);
        click(dialog.findViewById(R.id.detailLogin_getVeriCodeBtn));
        TestSupport.await(() -> dialog.findViewById(R.id.detailLogin_codeEditTv).getVisibility() == View.VISIBLE);
        type(dialog, R.id.detailLogin_codeEditTv, "000000".equals(server.lastCode(phone)) ? "111111" : "000000");
        TestSupport.await(() -> page.getString(R.string.error_1002).equals(ShadowToast.getTextOfLatestToast()));
        type(dialog, R.id.detailLogin_codeEditTv, server.lastCode(phone));
        // The dialog fragment is removed once the login succeeds.
        TestSupport.await(() -> !login.isAdded());
        // The dialog starts no MainActivity, so a plain intent is built for the profile check.
        assertLoggedInAs(phone, new Intent(app, MainActivity.class));
    }

    @Test
    public void logOutFromSettings() throws Exception {
        String phone = "13900000107";
        TestSupport.login(phone);
        Application app = RuntimeEnvironment.getApplication();
        // Seeds state that logout must clear: a preference, a saved share image, a shown
        // notification and cached responses. The final asserts check each one.
        app.getSharedPreferences("HomeSearPrefer", 0).edit().putString("k", "v").commit();
        assertTrue(new File(ImageFileSaver.getInstance().getStorageDir(), "shareQQ.jpg").createNewFile());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        TestSupport.post("getmyaccount", java.util.Map.of(), true);
        assertTrue(DatabaseUtils.queryNumEntries(ResponseDbHelper.Companion.getInstance().getReadableDatabase(), "response") > 0);
        // A one-element array lets the anonymous receiver set a flag that the test reads.
        boolean[] told = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an explicit login=false sets the flag. A missing extra defaults to true and
                // leaves it false.
                told[0] = !intent.getBooleanExtra("login", true);
            }
        }, new IntentFilter("com.wt.vote.userLoginChanged"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.profileGroup));
        ModalActivity settings = open(click(main.findViewById(R.id.settingsIcon)));
        click(settings.findViewById(R.id.setting_main_log_out));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.common_alert_rightBtn));
        Intent[] started = new Intent[1];
        // The assignment in the lambda keeps the intent it polled, since getNextStartedActivity
        // consumes each one.
        TestSupport.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);

        // Logging out opens the phone login page.
        assertEquals(PhoneLoginFragment.class.getName(), started[0].getStringExtra("contentFragment"));
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(told[0]);
        assertTrue(app.getSharedPreferences("loginInfo", 0).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("HomeSearPrefer", 0).getAll().isEmpty());
        assertFalse(new File(ImageFileSaver.getInstance().getStorageDir(), "shareQQ.jpg").exists());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(0, DatabaseUtils.queryNumEntries(ResponseDbHelper.Companion.getInstance().getReadableDatabase(), "response"));
    }

    @Test
    public void anExpiredTokenAsksForANewLogin() {
        String phone = "13900000108";
        TestSupport.login(phone);
        // The session ends on the server side (as when the token expires); the app still holds the token.
        TestSupport.post("mobilelogout", java.util.Map.of(), true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        Dialog expired = ShadowDialog.getLatestDialog();
        // Start.texts collects the texts in the dialog's views, and the expiry message must be
        // among them.
        assertTrue(Start.texts(expired.getWindow().getDecorView()).contains(main.getString(R.string.invalid_token_error)));
        // The session is already dropped while the dialog is still showing.
        assertFalse(LoginManager.getInstance().isLoggedIn());

        Intent login = click(expired.findViewById(R.id.common_alert_onlyBtn));
        assertEquals(PhoneLoginFragment.class.getName(), login.getStringExtra("contentFragment"));
        // The dialog's button starts the login page and finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSuspendedAccountIsLoggedOutWithTheServersMessage() {
        String phone = "13900000109";
        TestSupport.login(phone);
        // From here the server answers this phone with code -333 and the given message, which the
        // dialog shows word for word.
        server.suspend(phone, -333, "Your account is suspended.");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof CommonAlertDialog);
        Dialog suspended = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(suspended.getWindow().getDecorView()).contains("Your account is suspended."));
        assertFalse(LoginManager.getInstance().isLoggedIn());

        Intent login = click(suspended.findViewById(R.id.common_alert_onlyBtn));
        assertEquals(PhoneLoginFragment.class.getName(), login.getStringExtra("contentFragment"));
        assertTrue(main.isFinishing());
    }

    // ---- helpers ----

    /** The phone login page, as a logged-out user reaches it from the main screen's Post button. */
    private static ModalActivity loginPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A logged-out user's Post button starts the login ModalActivity, which open builds.
        return open(click(main.findViewById(R.id.postGroup)));
    }

    /** Checks the session and that MainActivity, started with intent, shows the user on the profile tab. */
    private static void assertLoggedInAs(String phone, Intent intent) {
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertEquals(phone, LoginManager.getInstance().getUserInfo().iUserMobile);
        // Starts MainActivity with the given intent, so the check covers the screen the login flow
        // led to.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        click(main.findViewById(R.id.profileGroup));
        TextView name = main.findViewById(R.id.homeUserInfo_nameTv);
        // The profile tab must show the session's iName.
        assertEquals(LoginManager.getInstance().getUserInfo().iName, name.getText().toString());
    }

    private static void signIn(ModalActivity login, String phone, String password) {
        type(login, R.id.loginMain_account_numberEditTv, phone);
        type(login, R.id.loginMain_account_pwdEditTv, password);
        click(login.findViewById(R.id.loginMain_signIn_goBtn));
    }

    /** The WeChat app's OK answer to the sign-in request, with the code it gives for the account. */
    private static void weChatSignsIn(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        // Hands the response to TestSupport.weChatReplies. The looper is then idled so the app
        // acts on it.
        TestSupport.weChatReplies(resp);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks view as the user would, lets the main looper run, and returns the activity started, if any. */
    private static Intent click(View view) {
        // performClick returns true only when a click listener ran, so clicking a view without one
        // fails the test.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
        // Only peeks, so the intent stays queued for open or next to consume.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
        // Idling lets text watchers and the work they post run, for example auto-submitting a
        // complete code.
        ShadowLooper.idleMainLooper();
    }

    /** The seconds a resend countdown button shows, or -1 when it shows no countdown. */
    private static int secondsLeft(TextView button) {
        // Tries each count from 0 to 999 against the formatted code_resend_delay text. A button
        // whose text matches the format with 42 gives 42.
        for (int s = 0; s <= 999; s++) {
            // contentEquals compares the characters even when getText returns a styled
            // CharSequence.
            if (button.getContext().getString(R.string.code_resend_delay, s).contentEquals(button.getText())) return s;
        }
        return -1;
    }

    /** Waits until MainActivity is started, and returns its intent; other activities started meanwhile are passed over. */
    private static Intent next(Activity from) {
        Intent[] started = new Intent[1];
        // Each poll consumes one started intent, so intents for other activities are dropped until
        // one targets MainActivity.
        TestSupport.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && new ComponentName(from, MainActivity.class).equals(started[0].getComponent()));
        return started[0];
    }

    private static ModalActivity open(Intent intent) {
        // Drops the intent that click peeked, so later polls don't see it again.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ModalActivity activity = Robolectric.buildActivity(ModalActivity.class, intent).setup().get();
        // Lets the content fragment attach before the caller looks up its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static androidx.fragment.app.Fragment content(ModalActivity activity) {
        // The current page's fragment is kept under the tag newcontent.
        return activity.getSupportFragmentManager().findFragmentByTag("newcontent");
    }
}
