/*
 * Runs a WeChat share or login request on a worker thread and reports the result to the rest of
 * the app through a local broadcast. startShare sets the static broadcast action and launches the
 * activity with the scene and content-way extras. onCreate shows a spinner, checks that WeChat is
 * installed and supports the requested scene, then starts shareTask. shareTask builds an auth,
 * text or webpage request depending on shareContentWay. WeChat's reply comes back through
 * handleIntent into onResp, which maps the error code to the "sharesuccess" extra. The Bitmap and
 * progress dialog are released in onDestroy.
 */
package com.wt.vote.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.share.DismissDialogRunnable;
import app.share.ProgressKeyListener;
import app.util.BitmapCompressor;
import app.util.Logger;
import app.util.ViewUtil;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wt.vote.MyApplication;
import com.wt.vote.R;

import java.io.InputStream;
import java.net.URL;

/**
 * 微信分享功能
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public String logTag = "weChat";

    public Bundle shareBundle;
    public Bitmap thumbBitmap;
    /**
     * Read from the "weichat" extra; any value other than 1 sends to a chat session instead of the
     * timeline.
     */
    public int weChatTimeline;//1 表示分享到朋友圈
    /**
     * Read from the "shareContentWay" extra: 2 sends a login authorization request, 1 sends plain
     * text, and any other value sends a webpage with a thumbnail.
     */
    public int shareContentWay ;
    public ViewUtil toast;
    /**
     * Static, so a value set by startShare stays in effect for every later instance until
     * startShare is called again; all broadcasts from this class use it as their action.
     */
    public static String shareAction="com.wt.vote.share";
    public IWXAPI wxApi;
    public Handler handler;
    public ProgressDialog progressDialog;

    //----------------分享执行线程----------------
    public Runnable shareTask = new Runnable() {
        public void run() {
            // Prepares a Looper for this worker thread so that code needing one on the current
            // thread, such as the toast shown on failure, can run here.
            Looper.prepare();
            if (shareContentWay ==2){
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state value is the fixed prefix followed by the current time in
                // milliseconds, so each request carries a different value.
                req.state = new StringBuilder("jijianapp_wechat_code").append(System.currentTimeMillis()).toString();
                wxApi.sendReq(req);
            } else if (shareContentWay ==1){
                if (shareBundle != null) {
                    // Joins title, description and link with single spaces; a missing key yields
                    // the text "null" in that slot.
                    String text=shareBundle.getString("title") + " " + shareBundle.getString("description") + " "
                            + shareBundle.getString("link");
                    WXTextObject textObject = new WXTextObject();
                    textObject.text = text;

                    // 用WXTextObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage();
                    msg.mediaObject = textObject;
                    msg.description = text;

                    // 构造一个Req
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "text"+ System.currentTimeMillis();
                    req.message = msg;
                    // The same timeline choice decides the scene here and in the webpage branch
                    // below.
                    req.scene =  weChatTimeline == 1 ? SendMessageToWX.Req.WXSceneTimeline
                            : SendMessageToWX.Req.WXSceneSession;
                    boolean sent = wxApi.sendReq(req);
                    Logger.log(logTag,"____sendReq______"+sent);
                    finish();
                }
            } else {
                if (shareBundle != null) {

                    String title = shareBundle.getString("title");
                    String content = shareBundle.getString("description");

                    String linkOfView = shareBundle.getString("link");

                    String imageUrl = shareBundle.getString("thumbnail");
                    boolean isFilePath = shareBundle.getBoolean("isFilePath",false);
                    int iResouceId=shareBundle.getInt("iResouceId",-1);
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = linkOfView;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    // For the timeline, the description is folded into the title.
                    if (weChatTimeline == 1) {
                        msg.title = title + "  " + content;
                    } else {
                        msg.title = title;
                    }
                    msg.description = content;
                    Logger.log(logTag,"____imageUrl______"+imageUrl);
                    Logger.log(logTag,"____isFilePath_____"+isFilePath );
                    Logger.log(logTag,"____iResouceId_____"+iResouceId );
                    Logger.log(logTag,"____link_____"+linkOfView);
                    try {
                        Bitmap imageThumb = null;
                        // The thumbnail source is picked in this order: a file path when
                        // isFilePath is set, a resource id other than -1, a non-empty URL, and
                        // finally the app icon.
                        if (isFilePath) {
                            String imageFilePath=shareBundle.getString("imageFilePath");
                            imageThumb = BitmapFactory.decodeFile(imageFilePath);
                        } else {
                            if (iResouceId != -1) {
                                imageThumb = BitmapFactory.decodeResource(getResources(), iResouceId);
                            } else if (imageUrl != null && !imageUrl.isEmpty()) {
                                URL url = new URL(imageUrl);
                                // Opens a network stream, which is one reason this task runs off
                                // the main thread.
                                InputStream is = url.openStream();
                                imageThumb = BitmapFactory.decodeStream(is);
                            } else {
                                imageThumb = BitmapFactory.decodeResource(getResources(), R.mipmap.app_icon);
                            }
                        }
                        // The result is kept in the field so that onDestroy can recycle it.
                        thumbBitmap = BitmapCompressor.getInstance().compressBitmap(imageThumb, 32.0);
                        msg.setThumbImage(thumbBitmap);
                        // 构造一个Req
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = "webpage" + System.currentTimeMillis();
                        req.message = msg;
                        req.scene =  weChatTimeline == 1 ? SendMessageToWX.Req.WXSceneTimeline
                                : SendMessageToWX.Req.WXSceneSession;
                        // 调用api接口发送数据到微信
                        boolean sent = wxApi.sendReq(req);
                        Logger.log(logTag,"____sendReq______"+sent);
                    }catch (Exception e){
                        Logger.log(logTag,"____e______"+e);
                        toast.showToast(getString(R.string.shareErr));
                        e.printStackTrace();
                    }
                    finish();
                }
            }
            Message message = handler.obtainMessage();
            boolean sent=handler.sendMessage(message);
            Logger.log(logTag,"____bl______"+sent);

            finish();
        }
    };


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.wt_wxentry);

        toast = new ViewUtil(WXEntryActivity.this);
        // 创建进度加载提示框
        if(null==progressDialog) {
            // Not cancelable, so Back cannot close it; key handling is delegated to
            // ProgressKeyListener.
            progressDialog = new ProgressDialog(this,R.style.dialog);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        }
        progressDialog.setOnKeyListener(new ProgressKeyListener(WXEntryActivity.this));
        progressDialog.show();

        if (getIntent() != null) {
            // The shared content comes in as a Bundle under "share"; the scene and content way
            // default to 0 when absent.
            shareBundle = getIntent().getBundleExtra("share");
            weChatTimeline = getIntent().getIntExtra("weichat", 0);
            shareContentWay = getIntent().getIntExtra("shareContentWay",0);
        }
        Logger.log(logTag,"mBroadCastMark =="+shareAction);
        wxApi = WXAPIFactory.createWXAPI(WXEntryActivity.this, "YOUR_WECHAT_APP_ID", false);
        // When WeChat is missing, the result is broadcast right away with sharesuccess "-2peer",
        // and the activity finishes without starting shareTask.
        if(!wxApi.isWXAppInstalled()){//未安装微信
            toast.showToast(getString(R.string.not_installed_weChatApp));
            runOnUiThread(new DismissDialogRunnable(WXEntryActivity.this));
            Intent intent=new Intent(shareAction);
            intent.putExtra("sharesuccess", "-2peer");
            intent.putExtra("share_where", "shareWechat");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext()).sendBroadcast(intent);
            finish();
            return;
        } else {
            int wxSdkVersion = wxApi.getWXAppSupportAPI();
            // The supported API level must be strictly greater than the constant for a timeline
            // share; otherwise the hex level is shown and only the dialog is dismissed, with no
            // finish and no request.
            if (wxSdkVersion <= TIMELINE_SUPPORTED_VERSION&&weChatTimeline==1) {//微信版本不支持分享到朋友圈
                String version=Integer.toHexString(wxSdkVersion);
                String msg = "wxSdkVersion = " + version + "\n" + "timeline not supported";
                toast.showToast(msg);
                runOnUiThread(new DismissDialogRunnable(WXEntryActivity.this));
            } else {
                // Processes the launching intent so that a result carried by it is delivered to
                // onReq or onResp.
                wxApi.handleIntent(this.getIntent(), this);
                if (null == handler) {
                    // Created here on the main thread, so it is bound to the main Looper rather
                    // than the worker thread's.
                    handler = new Handler();
                }
                // 在子线程中执行分享任务
                new Thread(shareTask).start();
            }
        }
    }

    // IWXAPIEventHandler 回调
    @Override
    public void onReq(BaseReq baseReq) {
        Logger.log(logTag,"__________onReq");
        baseReq.getType();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.log(logTag,"onResp mBroadCastMark =="+shareAction);
        Intent intent=new Intent(shareAction);
        // ERR_OK maps to "-2peer", while denied and all other codes map to "-1".
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only login responses carry a code, which is forwarded as "authReqCode".
                if(resp instanceof SendAuth.Resp){
                    SendAuth.Resp sendAuthResp=(SendAuth.Resp)resp;
                    String code=sendAuthResp.code;
                    Logger.log(logTag,"onResp code received");
                    intent.putExtra("authReqCode", code);
                }
                intent.putExtra("sharesuccess", "-2peer");
                Logger.log(logTag,"______resp_____ERR_OK___");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                intent.putExtra("sharesuccess","-1");
                Logger.log(logTag,"______resp____DENIED___");
                break;
            default:
                intent.putExtra("sharesuccess", "-1");
                Logger.log(logTag,"______resp____FAILED___");
                break;
        }
        intent.putExtra("share_where", "shareWechat");

        // A local broadcast reaches only receivers in this app that are registered for the current
        // shareAction.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log(logTag,"onNewIntent mBroadCastMark =="+shareAction);
        // Replaces the stored intent so that later getIntent calls see the new one, then lets the
        // SDK dispatch its result to onResp.
        this.setIntent(intent);
        wxApi.handleIntent(intent, this);
        Logger.log(logTag,"__________onNewIntent");
    }
    @Override
    public void onDestroy() {
        // Dismisses the dialog so it is not left attached to the destroyed window.
        if(null!=progressDialog){
            progressDialog.dismiss();
        }
        super.onDestroy();
        // Recycles the thumbnail that shareTask created; the field is cleared so it is not reused.
        if(null != thumbBitmap){
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }





    //-------------公有方法-----------------
    /**
     * 从别的地方启动分享模块
     * @param context 启动用的上下文
     * @param share_action 拼接到广播 action 后的标记
     * @param intent_share_data 分享数据
     * @param timeline 是否分享到朋友圈
     * @param shareContentWay 分享方式
     */
    public static void startShare(Context context,String share_action, Bundle intent_share_data, boolean timeline ,int shareContentWay ) {
        // A null context launches nothing and leaves shareAction unchanged.
        if (null == context) {
            return;
        }

        // A non-empty marker is appended to the base action, so receivers must register for the
        // suffixed string. For example, "A" gives "com.wt.vote.shareA".
        if(!TextUtils.isEmpty(share_action)){
            shareAction="com.wt.vote.share" + share_action;
        } else {
            shareAction = "com.wt.vote.share";
        }
        Intent intent = new Intent(context, WXEntryActivity.class);
        intent.putExtra("share", (Bundle) null);
        intent.putExtra("weichat", timeline ? 1 : 0);
        intent.putExtra("shareContentWay",shareContentWay);
        context.startActivity(intent);
    }


    //--------------常量----------------------
    /**
     * 微信支持分享朋友圈功能的版本
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;


}
