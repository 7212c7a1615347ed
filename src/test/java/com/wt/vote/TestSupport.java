package com.wt.vote;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import app.log.LoginManager;
import com.sina.weibo.sdk.share.ShareTransActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.wt.vote.apiUtil.WebUtil;
import com.wt.vote.wxapi.ShareWBEntryActivity;
import com.wt.vote.wxapi.WXEntryActivity;
import gateway.GatewayServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Shared by the tests: the gateway stand-in, waiting for replies, and users made through the app's own requests. */
public final class TestSupport {
    private static GatewayServer server;

    private TestSupport() {
    }

    /** The running stand-in; the app's gateway setting points at it, and the app may read the phone state. */
    public static GatewayServer server() {
        if (server == null) {
            try {
                server = GatewayServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("vote.gateway", "http://127.0.0.1:" + server.port() + "/api/gateway");
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return server;
    }

    /** Runs the main looper until done is true; fails after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Draws view's window; true once view shows a pixel of color there (each channel within 8). */
    public static boolean drawn(View view, int color) {
        View root = view.getRootView();
        if (root.getWidth() == 0 || root.getHeight() == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Rect shown = new Rect();
        if (!view.getGlobalVisibleRect(shown)) return false;
        int[] pixels = new int[shown.width() * shown.height()];
        bitmap.getPixels(pixels, 0, shown.width(), shown.left, shown.top, shown.width(), shown.height());
        for (int p : pixels) {
            if (Math.abs(Color.red(p) - Color.red(color)) <= 8 && Math.abs(Color.green(p) - Color.green(color)) <= 8
                    && Math.abs(Color.blue(p) - Color.blue(color)) <= 8) return true;
        }
        return false;
    }

    /** Fails unless view is laid out inside its window with a size (and a text, if it shows one): a placeholder that swallows a screen pushes its content out. */
    public static void assertInWindow(View view) {
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        boolean inside = view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight();
        if (!inside || view instanceof TextView && ((TextView) view).length() == 0) {
            throw new AssertionError(view.getResources().getResourceEntryName(view.getId()) + " at " + at[0] + "," + at[1] + " size "
                    + view.getWidth() + "x" + view.getHeight() + " in a " + window.getWidth() + "x" + window.getHeight() + " window");
        }
    }

    /** Posts op through the app's WebUtil; returns the reply body, or "error <code>". */
    public static String post(String op, Map<String, String> params, boolean isLogin) {
        return post(op, params, null, isLogin);
    }

    /** The same, with files sent as multipart parts. */
    public static String post(String op, Map<String, String> params, ArrayList<WebUtil.fileDataObject> files, boolean isLogin) {
        server();
        return request(op, params, files, isLogin);
    }

    /** The same, to wherever the app's gateway setting points now. */
    public static String request(String op, Map<String, String> params, ArrayList<WebUtil.fileDataObject> files, boolean isLogin) {
        String[] reply = new String[1];
        new WebUtil(null).postToServer(op, new HashMap<>(params), files, true, isLogin, new WebUtil.RequestCallback() {
            @Override
            public void onSuccess(String request, String message) {
                reply[0] = message;
            }

            @Override
            public void onError(String request, int errorCode, int httpCodeModule, String message) {
                reply[0] = "error " + errorCode;
            }
        });
        await(() -> reply[0] != null);
        return reply[0];
    }

    /** Logs in as phone (registered with the stand-in's invitation code when new) and keeps the session as the app does. */
    public static void login(String phone) {
        GatewayServer server = server();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        post("getphoneverificationcode", params, false);
        if (server.lastCode(phone) == null) {
            Map<String, String> invite = new HashMap<>();
            invite.put("phone", phone);
            invite.put("invitationCode", server.seedInviteCode());
            post("checkinvitationcode", invite, false);
            params.put("invitationCode", invite.get("invitationCode"));
        }
        params.put("verificationCode", server.lastCode(phone));
        String reply = post("checkverificationcode", params, false);
        if (!LoginManager.getInstance().saveLogin(reply)) throw new AssertionError(reply);
    }

    /** Stands in for another app on the device: the package manager lists it (WeChat's entry with its SDK level). */
    public static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Stands in for WeChat answering: its reply goes through the SDK's own channel to the app's WXEntryActivity. */
    public static WXEntryActivity weChatReplies(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        args.flags = MMessageActV2.Args.INVALID_FLAGS;
        MMessageActV2.send(app, args);
        return Robolectric.buildActivity(WXEntryActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Stands in for the Weibo app: its package (an apk holding the assets/weibo_for_sdk.json the SDK reads) answers the SDK's identity action. */
    public static void installWeibo() throws IOException {
        File apk = new File(Files.createTempDirectory("weibo").toFile(), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/weibo_for_sdk.json"));
            zip.write("{\"support_api\":10800}".getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sina.weibo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        ComponentName identity = new ComponentName(info.packageName, "com.sina.weibo.SdkIdentity");
        pm.addServiceIfNotPresent(identity);
        IntentFilter filter = new IntentFilter("com.sina.weibo.action.sdkidentity");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForService(identity, filter);
    }

    /**
     * Stands in for Weibo answering errCode (0 sent, 2 failed) to the share the app started: the app's ShareWBEntryActivity
     * and the SDK's ShareTransActivity run as Android would start them. Returns the intent Weibo got.
     */
    public static Intent weiboReplies(Intent share, int errCode) {
        ShareWBEntryActivity entry = Robolectric.buildActivity(ShareWBEntryActivity.class, share).setup().get();
        // The SDK's share needs registerApp done: its visitor login answers (offline it fails and carries on), then getAid stops throwing.
        await(() -> {
            try {
                com.sina.weibo.sdk.a.getAid();
                return true;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        // Each activity the SDK starts is started as Android would, until one is Weibo's: the latest ShareTransActivity started it.
        Intent[] toSdk = new Intent[1], toWeibo = new Intent[1];
        ShareTransActivity[] trans = new ShareTransActivity[1];
        await(() -> {
            ShadowActivity.IntentForResult next = Shadows.shadowOf(entry).getNextStartedActivityForResult();
            if (next == null || "com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY".equals(next.intent.getAction())) {
                toWeibo[0] = next == null ? null : next.intent;
                return toWeibo[0] != null;
            }
            toSdk[0] = next.intent;
            trans[0] = Robolectric.buildActivity(ShareTransActivity.class, next.intent).setup().get();
            return false;
        });
        Intent answer = new Intent().putExtra("share_back_flag", toWeibo[0].getStringExtra("share_back_flag"));
        Shadows.shadowOf(trans[0]).receiveResult(toWeibo[0], Activity.RESULT_OK, answer.putExtra("_weibo_resp_errcode", errCode));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Shadows.shadowOf(entry).receiveResult(toSdk[0], Shadows.shadowOf(trans[0]).getResultCode(), Shadows.shadowOf(trans[0]).getResultIntent());
        return toWeibo[0];
    }

    /** A new device for a test: the app's singletons (session, response cache, local broadcasts) outlive a Robolectric test. */
    public static void freshDevice() {
        LoginManager.setInstance(null);
        app.log.ResponseDbHelper.Companion.setInstance(null);
        app.log.ErrorHandler.activityProvider = null;
        try {
            java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
