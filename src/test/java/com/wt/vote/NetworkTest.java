/*
 * Drives the app's network layer end to end under Robolectric, against a local test server reached
 * through TestSupport. It covers a login and list fetch, a mapped verification-code error and a
 * gateway HTTP failure, and error codes turned into toasts or a session-ending dialog. It also
 * covers an expired token seen by the background service and offline reads served from a cache.
 * notifyVote sends one sendvotenotify request through BackgroundWebIntentService, and the token
 * test counts the local broadcasts that the service sends back.
 */
package com.wt.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.findpwd.PhoneLoginFragment;
import app.log.ErrorHandler;
import app.log.LoginManager;
import com.wt.vote.apiUtil.BackgroundWebIntentService;
import com.wt.vote.apiUtil.WebUtil;
import device.Start;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshDevice() {
        TestSupport.freshDevice();
    }

    @Test
    public void aNewUserLogsInReadsAListAndGetsAMappedErrorForAWrongCode() {
        String phone = "13800000001";
        TestSupport.login(phone);
        assertTrue(LoginManager.getInstance().isLoggedIn());
        assertTrue(TestSupport.post("gethelplist", new HashMap<>(), true).contains("How do I cancel my account?"));

        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        TestSupport.post("getphoneverificationcode", params, false);
        // Chooses a code that cannot match the one the server last sent to this phone: "111111"
        // when that code is "000000", otherwise "000000", so the check is bound to fail.
        params.put("verificationCode", "000000".equals(TestSupport.server().lastCode(phone)) ? "111111" : "000000");
        assertEquals("error -1002", TestSupport.post("checkverificationcode", params, false));

        // a gateway that answers with an HTTP error still answers the caller, with the silent error
        System.setProperty("vote.gateway", "http://127.0.0.1:" + TestSupport.server().port() + "/elsewhere");
        assertEquals("error -1111111", TestSupport.request("gethelplist", new HashMap<>(), null, true));
    }

    @Test
    public void errorCodesMapToMessagesAndAnUnknownAccountEndsTheSession() {
        ErrorHandler.showError(-4001, "");
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.error_4001), ShadowToast.getTextOfLatestToast());
        ErrorHandler.showError(-77, "");
        ErrorHandler.showError(-203, "");
        ShadowLooper.idleMainLooper();
        assertEquals("UnKnownErrorCode-77", ShadowToast.getTextOfLatestToast());
        // Three calls but only two toasts, with -77 the latest, so -203 shows no toast while -4001
        // and an unknown code do; an unknown code's text is "UnKnownErrorCode" followed by the
        // code.
        assertEquals(2, ShadowToast.shownToastCount());

        TestSupport.login("13800000002");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog's text is taken from the iMsg_zh field of the JSON passed as the second
        // argument, and the login is already cleared before the dialog is closed.
        ErrorHandler.showError(-333, "{\"iStatus\":-333,\"iMsg_zh\":\"This account is closed\"}");
        assertFalse(LoginManager.getInstance().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(dialog.getWindow().getDecorView()).contains("This account is closed"));
        // Tapping the dialog's only button opens the phone-login page in a new activity and
        // finishes main.
        dialog.findViewById(R.id.common_alert_onlyBtn).performClick();
        assertEquals(PhoneLoginFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("contentFragment"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void anExpiredTokenEndsTheSessionAndTheServiceStaysSilentOnIt() {
        // Collects each intent sent on the service's local broadcast action, so the test can count
        // the service's answers.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.wt.vote.intentserviceApi_sendvotenotify"));
        TestSupport.login("13800000006");
        // Keeps the first user's token, which is later handed to the service as the override.
        String otherToken = LoginManager.getInstance().getUserInfo().iLoginToken;
        TestSupport.login("13800000003");
        // With a valid stored token the service broadcasts its result, and the test expects
        // genericErrorCode -8 in it.
        notifyVote("0", null);
        TestSupport.await(() -> broadcasts.size() == 1);
        assertEquals(-8, broadcasts.get(0).getIntExtra("genericErrorCode", 0));

        // the session ends on the server (as after a login elsewhere); the app still holds the old token
        TestSupport.post("mobilelogout", new HashMap<>(), true);
        // a token handed to the service stands in for the stored one
        notifyVote("0", otherToken);
        TestSupport.await(() -> broadcasts.size() == 2);
        // The stored token is now the logged-out one: the service ends the login and sends no
        // third broadcast, which the size check after the await confirms.
        notifyVote("0", null);
        TestSupport.await(() -> !LoginManager.getInstance().isLoggedIn());
        assertEquals(2, broadcasts.size());

        TestSupport.login("13800000003");
        TestSupport.post("mobilelogout", new HashMap<>(), true);
        // Launching MainActivity after a server-side logout brings up the invalid-token dialog,
        // whose button leads to the phone-login page.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.await(() -> !LoginManager.getInstance().isLoggedIn());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.invalid_token_error)));
        dialog.findViewById(R.id.common_alert_onlyBtn).performClick();
        assertEquals(PhoneLoginFragment.class.getName(), shadowOf(main).getNextStartedActivity().getStringExtra("contentFragment"));
    }

    @Test
    public void offlineACachedOperationIsServedFromTheCache() {
        TestSupport.login("13800000004");
        String online = TestSupport.post("gethelplist", new HashMap<>(), true);
        // Clearing the active network info makes the device look offline; gethelplist then returns
        // the same text as online, while the two other operations return "error -201".
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(online, TestSupport.post("gethelplist", new HashMap<>(), true));
        assertEquals("error -201", TestSupport.post("getmyaccount", new HashMap<>(), true));
        assertEquals("error -201", TestSupport.post("getnotifireddot", new HashMap<>(), true));
    }

    private void notifyVote(String answerId, String overrideToken) {
        Intent intent = new Intent(app, BackgroundWebIntentService.class);
        // Only a non-null override is put into the intent.
        if (overrideToken != null) intent.putExtra("overrideToken", overrideToken);
        intent.putExtra("api", "sendvotenotify");
        intent.putExtra("answerId", answerId);
        intent.putExtra("tokenReq", true);
        // onHandleIntent is called directly on the service built by Robolectric; callers then
        // await the broadcast or the logout it leads to.
        Robolectric.buildService(BackgroundWebIntentService.class, intent).create().get().onHandleIntent(intent);
    }
}
