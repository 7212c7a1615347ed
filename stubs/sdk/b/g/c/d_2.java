// Stand-in for the QQ Open SDK (not served on Maven Central): its entry object, under the
// shrunk name the app calls. Login and share hand off to the QQ app, which a host stands in for.
package b.g.c;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import appbase.global.AppGlobals;
import org.json.JSONException;
import org.json.JSONObject;

public class d_2 {
    private static d_2 instance;

    public final Auth b_4;
    /** FileProvider authorities through which QQ reads shared files. */
    public String c_3;

    private d_2(String appId, Context context) {
        b_4 = new Auth(new Token(appId, context.getPackageName()));
    }

    /** The instance for appId, made on first use. */
    public static synchronized d_2 b(String appId, Context context) {
        AppGlobals.init(context.getApplicationContext());
        if (instance == null || !instance.b_4.b_4.appId.equals(appId)) {
            instance = new d_2(appId, context);
        }
        return instance;
    }

    /** The instance {@link #b} made for appId, or null. */
    public static synchronized d_2 getInstance(String appId) {
        return instance != null && instance.b_4.b_4.appId.equals(appId) ? instance : null;
    }

    public Auth getAuth() {
        return b_4;
    }

    /** Ends the session once the app has taken a login's token, so the next login asks QQ again. */
    public void e() {
        b_4.b_4.setSession(new JSONObject());
    }

    /**
     * Reads QQ's reply to a login or share started for result: RESULT_OK with an
     * "error_code" extra is an error, otherwise the "response" extra (JSON) is the result;
     * any other result code is a cancel. A login response also sets the session.
     */
    public static void f(int requestCode, int resultCode, Intent data, c listener) {
        if (listener == null) {
            return;
        }
        if (data == null || resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return;
        }
        int code = data.getIntExtra("error_code", 0);
        if (code != 0) {
            listener.b(new e_2(code, data.getStringExtra("error_msg"), data.getStringExtra("error_detail")));
            return;
        }
        String response = data.getStringExtra("response");
        JSONObject json;
        try {
            json = new JSONObject(response != null ? response : "{}");
        } catch (JSONException e) {
            listener.b(new e_2(-4, "response is not JSON", response));
            return;
        }
        synchronized (d_2.class) {
            if (instance != null && json.has("access_token")) {
                instance.b_4.b_4.setSession(json);
            }
        }
        listener.c(json);
    }

    public static class Auth {
        public final Login a_4;
        public final Token b_4;

        Auth(Token token) {
            b_4 = token;
            a_4 = new Login(token);
        }

        public Token getQqToken() {
            return b_4;
        }
    }

    public static class Token {
        public final String appId;
        public final String packageName;
        private String accessToken;
        private String openId;
        private long expiresAt;

        Token(String appId, String packageName) {
            this.appId = appId;
            this.packageName = packageName;
        }

        public String getOpenId() {
            return openId;
        }

        /** Whether a login gave a token that has not expired. */
        public boolean g() {
            return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
        }

        void setSession(JSONObject json) {
            accessToken = json.optString("access_token", null);
            openId = json.optString("openid", null);
            expiresAt = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
        }
    }

    public static class Login {
        private final Token token;

        Login(Token token) {
            this.token = token;
        }

        /** Asks QQ to sign in with scope; the reply comes to onActivityResult as 11101. */
        public void f(Activity activity, String scope, c listener, boolean unused1, Object unused2,
                      boolean unused3, Object unused4) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqapi://auth/login?client_id=" + token.appId + "&scope=" + scope));
            intent.setPackage("com.tencent.mobileqq");
            intent.putExtra("pkg_name", activity.getPackageName());
            try {
                activity.startActivityForResult(intent, 11101);
            } catch (ActivityNotFoundException e) {
                listener.b(new e_2(-1, "QQ is not installed", null));
            }
        }
    }
}
