/*
 * Runs a server POST for each intent on the IntentService worker thread and reports the outcome as
 * a local broadcast. onHandleIntent turns the intent's extras into request params, takes out four
 * control extras, and passes both to WebUtil.postToServer with this service as the
 * RequestCallback. onSuccess or onError then sends an intent whose action is the fixed prefix plus
 * the api name, so a receiver listens for one API at a time. The requestParams field carries the
 * params from onHandleIntent over to onError.
 */
package com.wt.vote.apiUtil;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.Logger;

import com.wt.vote.MyApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class BackgroundWebIntentService extends IntentService implements WebUtil.RequestCallback {

    /**
     * A single WebUtil instance serves every intent that this service object handles.
     */
    public WebUtil webUtil = new WebUtil(null);
    /**
     * Rebuilt for each intent that has extras, and read back by onError so a failure broadcast can
     * include the params that were sent; it stays null until the first such intent.
     */
    public HashMap<String, String> requestParams;

    public BackgroundWebIntentService() {
        super("BackgroundWebIntentService");
    }

    @Override
    public void onSuccess(String api, String jsonStr) {
        // The action ends in the api name and the op extra repeats it, so receivers can filter by
        // API and still read which call finished.
        Intent successIntent = new Intent("com.wt.vote.intentserviceApi_" + api);
        successIntent.putExtra("success", true);
        successIntent.putExtra("op", api);
        successIntent.putExtra("jsonString", jsonStr);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(successIntent);
        Logger.debug("BackgroundWebIntentService", "LocalBroadcast op= com.wt.vote.intentserviceApi_" + api);
        Logger.debug("BackgroundWebIntentService", "finish load" + api + " success");
        Logger.debug("BackgroundWebIntentService", "finish load" + api + "_____________" + jsonStr);
    }

    @Override
    public void onError(String api, int type, int code, String jsonStr) {
        // Errors of this generic type stop here with no broadcast, so receivers for that api hear
        // nothing.
        if (type == -203)
            return;
        Intent failIntent = new Intent("com.wt.vote.intentserviceApi_" + api);
        failIntent.putExtra("op", api);
        failIntent.putExtra("success", false);
        failIntent.putExtra("genericErrorCode", type);
        failIntent.putExtra("detailErrorCode", code);
        failIntent.putExtra("errorJsonMsg", jsonStr);

        // request params as a UTF-8 url-encoded query string, empty if encoding fails
        StringBuilder argsBuilder = new StringBuilder();
        String args;
        try {
            // HashMap iteration order is unspecified, so the order of pairs in args can vary. A
            // null key or value becomes empty: {q="a b", p=null} yields "q=a+b&p=" or "p=&q=a+b".
            for (String key : requestParams.keySet()) {
                if (argsBuilder.length() > 0) {
                    argsBuilder.append("&");
                }
                String value = requestParams.get(key);
                argsBuilder.append(key != null ? URLEncoder.encode(key, "UTF-8") : "");
                argsBuilder.append("=");
                argsBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            }
            args = argsBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            args = "";
        }
        failIntent.putExtra("args", args);
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(failIntent);
        Logger.debug("BackgroundWebIntentService", "LocalBroadcast op= com.wt.vote.intentserviceApi_" + api);
        Logger.debug("BackgroundWebIntentService", "fail error load " + api + " code " + type + "detail code " + code);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Logger.info("BackgroundWebIntentService", "Received an intent: " + intent);
        Bundle ex = intent.getExtras();
        // An intent without extras is dropped: no request is made and no broadcast is sent.
        if (ex == null) {
            return;
        }

        // every extra except the control keys is sent as a request param
        requestParams = new HashMap<String, String>();
        Set<String> keys = ex.keySet();

        for (String key : keys) {
            if (key.equals("api") || key.equals("tokenReq") || key.equals("fileDataList") || key.equals("overrideToken"))
                continue;
            // Bundle.getString returns null for an extra that is not a String, so such keys are
            // added with a null value.
            requestParams.put(key, ex.getString(key));
            Logger.debug("BackgroundWebIntentService", key + "=" + ex.getString(key));
        }

        String api = intent.getExtras().getString("api");
        ArrayList fileDataList = intent.getParcelableArrayListExtra("fileDataList");
        // tokenReq defaults to true when the extra is absent; overrideToken stays null when
        // absent.
        boolean tokenReq = intent.getExtras().getBoolean("tokenReq", true);
        String overrideToken = intent.getExtras().getString("overrideToken");
        webUtil.postToServer(api, requestParams, fileDataList, true, tokenReq, this, overrideToken);



    }
}
