package com.wt.vote.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.share.ShareWeiboRunnable;
import app.util.ViewUtil;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.wt.vote.MyApplication;

/**
 * 微博分享: a single-use activity. ShareWeiboRunnable builds and sends the message off the main
 * thread; Weibo's reply comes back to onActivityResult and is broadcast as
 * "com.wt.vote.share" + shareMark with "sharesuccess" ("1", "0", "-1") and "share_where".
 */
public class ShareWBEntryActivity extends Activity implements WbShareCallback {
    public String logTag = "ShareWBEntryActivity";
    public Bundle shareParams;
    /**
     * 0 shares an image with a web page, 1 shares text only.
     */
    public int shareType;
    /**
     * 1 shares only through the installed Weibo app.
     */
    public int clientOnlyMode;
    public String shareMark;
    public Handler handler;
    public IWBAPI weiboApi;
    public ViewUtil viewUtil;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        shareParams = getIntent().getBundleExtra("shareData");
        shareMark = getIntent().getStringExtra("shareMark");
        shareType = getIntent().getIntExtra("shareType", 0);
        // Nothing to share: close at once without a broadcast.
        if (shareParams == null) {
            finish();
            return;
        }
        viewUtil = new ViewUtil(this);
        weiboApi = WBAPIFactory.createWBAPI(this);
        weiboApi.registerApp(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "YOUR_WEIBO_REDIRECT_URL", ""));
        handler = new Handler();
        new Thread(new ShareWeiboRunnable(this)).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        weiboApi.doResultIntent(data, this);
    }

    @Override
    public void onComplete() {
        sendResult("1");
    }

    @Override
    public void onError(UiError error) {
        sendResult("-1");
    }

    @Override
    public void onCancel() {
        sendResult("0");
    }

    private void sendResult(String result) {
        Intent intent = new Intent(TextUtils.isEmpty(shareMark) ? "com.wt.vote.share" : "com.wt.vote.share" + shareMark);
        intent.putExtra("sharesuccess", result);
        intent.putExtra("share_where", "shareSina");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        finish();
    }

    /**
     * @param shareMark suffix of the broadcast action the result is sent under
     * @param shareType 0 image with web page, 1 text only
     */
    public static void startShare(Context context, String shareMark, Bundle shareData, int shareType) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ShareWBEntryActivity.class);
        intent.putExtra("shareData", shareData);
        intent.putExtra("shareMark", shareMark);
        intent.putExtra("shareType", shareType);
        context.startActivity(intent);
    }
}
