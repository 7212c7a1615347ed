/*
 * Handles the outcome of one OkHttp call for WebUtil. OkHttp invokes onFailure or onResponse on
 * its own thread, and every outcome is then posted to webUtil.mainHandler, so the RequestCallback
 * listener always runs on that handler's thread. A successful HTTP body is parsed as JSON and
 * routed by its iStatus field. Status 0 goes to onSuccess keyed by callId, and other statuses go
 * to onError keyed by requestTag with a pair of codes. Status -203 may also log the user out and
 * notify webUtil.listener.
 */
package app.log;

import app.util.Logger;
import app.util2.CommonHelper;

import com.wt.vote.apiUtil.WebUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class WebCallback implements Callback {

    /**
     * All six values are fixed per request at construction; requestTag also decides caching and
     * logout handling in onResponse.
     */
    public final WebUtil webUtil;
    public final String url;
    public final WebUtil.RequestCallback listener;
    public final String requestTag;
    public final String callId;
    public final String expiredFlag;

    @Override
    public void onFailure(@NotNull final Call call, @NotNull final IOException exception) {
        Logger.info("webUtil", CommonHelper.newBuilder("PostToServer onFailure=").append(url).append(" error ").append(exception.getMessage()).toString());
        webUtil.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A SocketTimeoutException, or a cause of one, becomes -100. Any other failure becomes
                // -1111111, which ErrorHandler shows nothing for.
                if (exception instanceof SocketTimeoutException || exception.getCause() instanceof SocketTimeoutException) {
                    listener.onError(requestTag, -100, 0, "");
                } else {
                    listener.onError(requestTag, -1111111, 0, "");
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {
        Logger.debug("webUtil", "onResponse====" + response);
        if (response.isSuccessful()) {
            Logger.info("webUtil", CommonHelper.newBuilder("PostToServer onSuccess=").append(url).toString());

            // The body is read here, on OkHttp's thread, before posting. string() reads and closes
            // it, so only this copy is used afterwards.
            final String body = response.body().string();
            webUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callResult = body;
                        if (callResult != null) {
                            // A leading U+FEFF byte-order mark is dropped for parsing only;
                            // caching and onSuccess still receive the original body.
                            if (callResult.startsWith("\uFEFF")) {
                                Logger.debug("webUtil", " callResult.startsWith(\"\uFEFF\")");
                                callResult = callResult.substring(1);
                            }
                        }
                        JSONObject jsonObject;

                        // Unparsable text and a missing or non-integer iStatus both report -100
                        // with detail -999.
                        try {
                            jsonObject = new JSONObject(callResult);
                        } catch (Exception e) {
                            Logger.error("webUtil", "jsonObject Exception ===" + e);
                            e.printStackTrace();
                            listener.onError(requestTag, -100, -999, "");
                            return;
                        }
                        int status = 0;
                        try {
                            status = jsonObject.getInt("iStatus");
                        } catch (Exception e) {
                            Logger.error("webUtil", "status Exception ===" + e);
                            e.printStackTrace();
                            listener.onError(requestTag, -100, -999, "");
                            return;
                        }
                        Logger.info("webUtil", "status=" + status);
                        if (status == 0) {
                            // Only tags outside WebUtil.apiEndpoints are cached. Caching happens
                            // even when the client proves unavailable below, and in that case no
                            // callback fires at all.
                            if (!WebUtil.apiEndpoints.contains(requestTag)) {
                                WebUtil.cacheResponse(webUtil, url, body);
                            }

                            if (webUtil.isClientUnavailable()) {
                                Logger.debug("webUtil", "checkWebUtil()=====" + webUtil.isClientUnavailable());
                                return;
                            }

                            listener.onSuccess(callId, body);
                        } else if (status == -1 || status == -2) {
                            listener.onError(requestTag, -100, status, body);
                        } else if (status == -666) {
                            listener.onError(requestTag, status, 0, body);
                        } else if (status == -888) {
                            listener.onError(requestTag, status, 0, body);
                        } else {
                            // For logout requests, a -203 reply is delivered through onSuccess
                            // rather than as an error.
                            if (status == -203) {
                                if (requestTag.contains("mobilelogout") || requestTag.contains("resto_logout")) {
                                    listener.onSuccess(callId, body);
                                } else {
                                    // Logout and the expiry hook run only when expiredFlag is "1"
                                    // and a user is logged in. The error is always reported first,
                                    // and webUtil.listener.onComplete is called afterwards if it
                                    // is set.
                                    boolean showExpiredDialog = false;
                                    if (expiredFlag.equals("1") && LoginManager.getInstance().isLoggedIn()) {
                                        LoginManager.getInstance().logout(false);
                                        showExpiredDialog = true;
                                    } else {
                                        showExpiredDialog = false;
                                    }
                                    listener.onError(requestTag, status, 0, body);
                                    if (showExpiredDialog) {
                                        Logger.info("webUtil", "showExpiredToken ===" + requestTag);
                                        WebUtil.SimpleCallback cb = webUtil.listener;
                                        if (cb != null) {
                                            cb.onComplete();
                                        }
                                    }
                                }
                            } else {
                                listener.onError(requestTag, status, 0, body);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("webUtil", CommonHelper.newBuilder("-100 middle exception: ").append(e.getMessage()).toString());
                        e.printStackTrace();
                        listener.onError(requestTag, -100, -999, "");
                    }
                }
            });
        } else {
            // Responses outside 200–299 are closed without reading the body and report -1111111.
            response.close();
            webUtil.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(requestTag, -1111111, 0, "");
                }
            });
        }
    }

    public WebCallback(WebUtil webUtil, String url, WebUtil.RequestCallback listener, String requestTag, String callId, String expiredFlag) {
        this.webUtil = webUtil;
        this.url = url;
        this.listener = listener;
        this.requestTag = requestTag;
        this.callId = callId;
        this.expiredFlag = expiredFlag;
    }
}
