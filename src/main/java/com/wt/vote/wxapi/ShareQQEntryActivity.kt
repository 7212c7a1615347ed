/*
 * Runs one QQ share or QQ login and reports the result to the app through local broadcasts.
 * startShare puts the payload, a mark string and two mode ints into an intent, and onCreate reads
 * them back and builds the SDK instance held in tencent. Mode 2 checks for the QQ app and starts a
 * login. Mode 0 sends text through a chooser or an image-and-text request through the SDK, and
 * mode 1 hands off to ShareToQzoneTask on a new thread. onActivityResult routes results by request
 * code to qqAuthListener or qqShareListener, whose callbacks broadcast an outcome and finish the
 * activity.
 */
package com.wt.vote.wxapi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.share.ShareToQzoneTask
import app.util.ImageFileSaver
import app.util.Logger
import app.util.ViewUtil
import b.g.c.a
import b.g.c.c
import b.g.c.d_2
import b.g.c.e_2
import com.umeng.analytics.MobclickAgent
import com.wt.vote.R
import com.wt.vote.MyApplication
import java.io.File
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class ShareQQEntryActivity : Activity() {
    /**
     * Assigned once in onCreate. The login branch, the share call and qqAuthListener all
     * dereference it with !!, so they rely on the factory call having returned an instance.
     */
    var tencent: d_2? = null
    /**
     * Recreated in onCreate for modes 0 and 1. In mode 0 it is passed to the SDK share call;
     * ShareToQzoneTask is given only the activity reference.
     */
    var shareParams: Bundle? = null
    var handler: Handler = Handler()
    /**
     * Suffix appended to the broadcast action so a caller can listen for its own result only. When
     * it is null or empty, every callback falls back to the bare action.
     */
    var shareMark: String? = null
    var tipDialog: ViewUtil? = null
    var progressBar: ProgressBar? = null
    var logTag = "ShareQQEntryActivity"
    /**
     * Any value other than 0, 1 or 2 takes the non-login branch but matches neither inner case, so
     * it only shows the progress bar.
     */
    var shareWay = 0/*目标分享位置：1QZONE,2QQ授权 默认QQ*/
    var shareContentWay = 0/*分享内容方式：1文本 默认图文*/
    /**
     * Keys read from it are title, description, link, isFilePath, imageFilePath, iResouceId and
     * thumbnail.
     */
    var shareData: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_qq)
        // These four extra keys must match the ones written in startShare, including the
        // mixed-case shareTOWay.
        shareData = intent.getBundleExtra("shareData")
        shareMark = intent.getStringExtra("shareMark")
        shareWay = intent.getIntExtra("shareTOWay",0)
        shareContentWay = intent.getIntExtra("shareContentWay",0)
        val appContext = applicationContext
        // 创建实例并设置FileProvider的authorities
        tencent = synchronized(d_2::class.java) {
            val instance: d_2? = d_2.b("YOUR_QQ_APP_ID", appContext)
            b.g.b.d.a.f("openSDK_LOG.Tencent", "createInstance()  -- start, appId = " + "YOUR_QQ_APP_ID" + ", authorities=" + "com.wt.vote.myfileprovider")
            if (instance != null) {
                // Set only when an instance came back. The image share path later checks this
                // field and reports -19 to qqShareListener when it is empty.
                instance.c_3 = "com.wt.vote.myfileprovider"
            } else {
                b.g.b.d.a.f("openSDK_LOG.Tencent", "null == tencent set mAuthorities fail")
            }
            instance
        }
        Logger.debug(logTag, "mBroadCastMark ==$shareMark")
        tipDialog = ViewUtil(this@ShareQQEntryActivity)
        if(shareWay == 2) {
            val appInfoList: List<PackageInfo>
            // Stops at the first package whose name contains the QQ package string. Because
            // hasInstalledQQ is overwritten on each pass, only the break keeps a true value.
            appInfoList = MyApplication.instance.getPackageManager().getInstalledPackages(0)
            var hasInstalledQQ = false
            if (appInfoList != null) {
                val size = appInfoList!!.size
                for (i in 0 until size) {
                    val pn = appInfoList!!.get(i).packageName
                    hasInstalledQQ = pn.contains("com.tencent.mobileqq")
                    if (hasInstalledQQ) break
                } // end for
            }
            // Without QQ, the code broadcasts "otherinvisible" for the caller and then falls
            // through to the finish call below.
            if (!hasInstalledQQ) {
                tipDialog!!.showToast(getString(R.string.share_otherinvisible))
                var  intent : Intent;
                if (!TextUtils.isEmpty(shareMark))
                    intent = Intent("com.wt.vote.share" + shareMark);
                else
                    intent = Intent("com.wt.vote.share");
                intent.putExtra("sharesuccess", "otherinvisible");
                intent.putExtra("share_where", "shareQQ");
                LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent);
                Logger.error(logTag,"mTencent.shareToQQ isAvilible:___false")
            } else {
                val qqAuth = tencent!!.b_4
                b.g.b.d.a.f("openSDK_LOG.QQAuth", "isSessionValid(), result = " + (if (qqAuth.b_4.g()) "true" else "false"))
                // A valid session skips the login entirely and goes straight to finish, with no
                // broadcast from this activity.
                val isSessionValid:Boolean = qqAuth.b_4.g()
                b.g.b.d.a.f("openSDK_LOG.Tencent", "isSessionValid() isvalid =" + isSessionValid)
                if (!isSessionValid) {
                    // 未登录时发起授权,结果由qqAuthListener处理,此处不结束页面
                    val loginTencent = tencent!!
                    b.g.b.d.a.f("openSDK_LOG.Tencent", "login() with activity, scope is " + "get_simple_userinfo")
                    val loginAuth = loginTencent.b_4
                    b.g.b.d.a.f("openSDK_LOG.QQAuth", "login()")
                    b.g.b.d.a.f("openSDK_LOG.QQAuth", "-->login activity: " + this)
                    try {
                        // If a path comes back and the id read from that file is non-empty, static
                        // flags are set before login and the method returns. A null path, an empty
                        // id or any throw falls through to the plain login below.
                        val apkPath = b.g.b.e.j.d(this)
                        if (apkPath != null) {
                            val channelId = b.g.b.e.d_2.a(File(apkPath))
                            if (!TextUtils.isEmpty(channelId)) {
                                b.g.b.d.a.h("openSDK_LOG.QQAuth", "-->login channelId: " + channelId)
                                b.g.b.d.a.f("openSDK_LOG.QQAuth", "loginWithOEM")
                                b.g.a.c.a.d = true
                                // The isEmpty check above has already passed, so channelId is
                                // never "" here and both fields receive the id itself.
                                val channelValue = if (channelId == "") "null" else channelId
                                b.g.a.c.a.b_4 = if (channelId == "") "null" else channelId
                                b.g.a.c.a.a_4 = channelValue
                                b.g.a.c.a.c_3 = "null"
                                loginAuth.a_4.f(this, "get_simple_userinfo", qqAuthListener, false, null, false, null)
                                return
                            }
                        }
                    } catch (e: Throwable) {
                        b.g.b.d.a.d("openSDK_LOG.QQAuth", "-->login get channel id exception.", e)
                    }
                    b.g.b.d.a.b("openSDK_LOG.QQAuth", "-->login channelId is null ")
                    // The flag is cleared so the plain login does not carry over state from an
                    // earlier channel login.
                    b.g.a.c.a.d = false
                    loginAuth.a_4.f(this, "get_simple_userinfo", qqAuthListener, false, null, false, null)
                    return
                }
            }
            // Reached when QQ is missing or the session is already valid. In both cases no SDK
            // callback will come, so the activity closes here.
            finish();
        } else {
            if (handler == null)
                handler = Handler()

            shareParams = Bundle()
            // A missing shareData bundle ends the activity at once, without a broadcast or a
            // progress bar.
            if (shareData != null) {
                if (progressBar == null)
                    progressBar = findViewById(R.id.progressBar_download)
                progressBar!!.visibility = View.VISIBLE
                if (shareWay == 0) {
                    val title = this.shareData!!.getString("title")
                    val summary = this.shareData!!.getString("description")
                    val targetUrl = this.shareData!!.getString("link")

                    if (shareContentWay == 1) { //仅支持文本分享
                        val share_intent = Intent()
                        share_intent.action = Intent.ACTION_SEND
                        // Fields are joined with single spaces. For example, title "Vote",
                        // description "Join" and link "page" give "Vote Join page". A null field
                        // appears as the text null.
                        share_intent.putExtra(Intent.EXTRA_TEXT, title + " " + summary + " " + targetUrl)
                        share_intent.type = "text/plain"
                        try {
                            // Targets the QQ activity by explicit class name. If starting the
                            // chooser throws, the catch starts this explicit intent directly
                            // instead.
                            share_intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
                            val share_chooser = Intent.createChooser(share_intent, getString(R.string.sharetoqq))
                            if (share_chooser == null) {
                                finish();
                                return
                            }

                            startActivity(share_chooser)
                        } catch (e: Exception) {
                            startActivity(share_intent);
                        }
                        // The text path never goes through the SDK, so no listener callback
                        // follows and the activity finishes immediately.
                        finish();
                    } else {
                        // Image source priority is a local file path, then a resource id, then the
                        // thumbnail URL. Here -1 means no resource id was supplied.
                        val isLocalImage = this.shareData!!.getBoolean("isFilePath", false)
                        val iResouceId = this.shareData!!.getInt("iResouceId", -1)
                        var finalPic: String? = null

                        var bmp: Bitmap? = null
                        try {
                            if (isLocalImage)
                                bmp = BitmapFactory.decodeFile(this.shareData!!.getString("imageFilePath"))
                            else if (iResouceId != -1)
                                bmp = BitmapFactory.decodeResource(resources, iResouceId)
                            else {
                                val imgUrl = this.shareData!!.getString("thumbnail")

                                finalPic = imgUrl
                                // An empty or missing thumbnail falls back to the bundled default
                                // picture. A non-empty one is passed on as a URL without being
                                // downloaded.
                                if (imgUrl == null || imgUrl.isEmpty()) {
                                    bmp = BitmapFactory.decodeResource(resources, R.drawable.share_default_pic)
                                }
                            }

                            if (bmp != null) {
                                // Any decoded bitmap is written to a file, and that path replaces
                                // finalPic. The saved file is removed later by clearPrivateDir in
                                // every qqShareListener callback.
                                val file = ImageFileSaver.getInstance().saveBitmap(null, bmp, "shareQQ", 80, false)
                                finalPic = file!!.absolutePath
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.debug(logTag, "finalPic Exception ==" + e.message)
                            // A decode or save failure, including a null file from the saver, ends
                            // the activity without a broadcast.
                            finish();
                            return
                        }

                        // shareParams is filled with title, image, summary, target and app name.
                        // These keys are what the SDK share call receives.
                        shareParams!!.putString("title", title)
                        shareParams!!.putString("imageUrl", finalPic)
                        shareParams!!.putString("summary", summary)
                        shareParams!!.putString("targetUrl", targetUrl)
                        shareParams!!.putString("appName", getString(R.string.app_name))
                        shareParams!!.putInt("req_type", 1)
                        shareParams!!.putInt("cflag", 2)
                        shareParams!!.putString("share_to_qq_ark_info", "examplevendor")
                        val shareTencent = tencent!!
                        b.g.b.d.a.f("openSDK_LOG.Tencent", "shareToQQ()")
                        // 未设置authorities时先回调警告,仍继续分享
                        if (TextUtils.isEmpty(shareTencent.c_3)) {
                            qqShareListener.a(-19)
                        }
                        // The request goes out with qqShareListener as its callback. The activity
                        // stays open until that listener finishes it, after onActivityResult
                        // forwards the result.
                        b.g.a.d.c(shareTencent.b_4.b_4).g(this, shareParams, qqShareListener)
                    }
                } else if (shareWay == 1) {
                    // The Qzone request carries only text fields and no image. ShareToQzoneTask is
                    // started with this activity, and this branch does not finish it.
                    shareParams!!.putString("title", shareData!!.getString("title"))
                    shareParams!!.putString("targetUrl", shareData!!.getString("link"))
                    shareParams!!.putString("summary", shareData!!.getString("description"))
                    shareParams!!.putString("appName", getString(R.string.app_name))
                    shareParams!!.putInt("req_type", 0)
                    // Runs the task on a plain new thread, off the main thread.
                    Thread(ShareToQzoneTask(this@ShareQQEntryActivity)).start()
                }

            } else {
                finish()
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Result codes are only logged before routing; the routing itself decides which listener, if
     * any, receives the result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.debug(logTag, "onActivityResult:" + requestCode + "resultCode" + resultCode + "___" + data)
        // 10103、10104交给分享回调处理,不调用super
        if (requestCode != 10103 && requestCode != 10104) {
            // Codes 11101 and 10102 are forwarded to qqAuthListener. Every code except the two
            // share codes also reaches super.
            if (requestCode == 11101 || requestCode == 10102) {
                d_2.f(requestCode, resultCode, data, qqAuthListener)
            }
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        // Only codes 10103 and 10104 get here, and they are delivered to qqShareListener.
        d_2.f(requestCode, resultCode, data, qqShareListener)
    }

    override fun onStart() {
        super.onStart()
        // The key includes toString(), which embeds the instance hash, so each activity instance
        // gets its own flag. commit writes synchronously before onStart returns.
        val shared = getSharedPreferences("appstate", MODE_PRIVATE)
        val editor = shared.edit()
        editor.putBoolean("QQShare_active" + this.toString(), true)
        editor.commit()//提交修改
    }

    override fun onStop() {
        super.onStop()
        // Sets this instance's flag back to false under the same key that onStart wrote.
        val shared = getSharedPreferences("appstate", MODE_PRIVATE)
        val editor = shared.edit()
        editor.putBoolean("QQShare_active" + this.toString(), false)
        editor.commit()//提交修改
    }

    /**
     * Handles login results. Warning and error send sharesuccess "-1", cancel sends "0", and
     * success sends "1" with the token. Every path ends with finish.
     */
    var qqAuthListener: c = object : c {
        override fun a(code: Int) {
            val action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            intent.putExtra("sharesuccess", "-1")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            // The warning code is logged but not broadcast; callers only see "-1".
            Logger.error(logTag,"mTencent.shareToQQ onWarning:___" + code)
            finish()
        }

        override fun b(e: e_2?) {
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            intent.putExtra("sharesuccess", "-1")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            // The error detail e!!.c goes to the log only and is not put in the broadcast.
            Logger.error(logTag,"mTencent.shareToQQ onError:___" + e!!.c)
            finish()
        }

        override fun c(o: Any?) {
            Logger.info(logTag, "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime())
            val response = o as JSONObject
            try {
                // getString throws JSONException when a key is missing. That exception, like an
                // empty value, ends in a(-1), which broadcasts failure and finishes.
                val token = response.getString("access_token")
                val expires = response.getString("expires_in")
                val openId = response.getString("openid")
                if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
                    val activity = this@ShareQQEntryActivity
                    val sessionTencent = activity.tencent
                    activity.applicationContext
                    sessionTencent!!.e()
                    var action: String
                    if (!TextUtils.isEmpty(shareMark))
                        action = "com.wt.vote.share" + shareMark
                    else
                        action = "com.wt.vote.share"
                    val intent = Intent(action)
                    // The access token travels to the caller as authReqCode, next to sharesuccess
                    // "1".
                    intent.putExtra("authReqCode", token)
                    intent.putExtra("share_where", "shareQQ")
                    intent.putExtra("sharesuccess", "1")
                    LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
                    finish()
                    Logger.debug(logTag,"______resp_____ERR_OK___")
                } else {
                    a(-1)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                a(-1)
            }
        }

        override fun onCancel() {
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            intent.putExtra("sharesuccess", "0")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            Logger.error(logTag,"mTencent.shareToQQ onCancel:___" + action)
            finish()
        }

    }

    /**
     * Handles share results. Each callback first clears the saver's private directory, which holds
     * the thumbnail saved in onCreate, then broadcasts and finishes.
     */
    var qqShareListener: a = object : a() {
        override fun a(code: Int) {
            // Only -19 shows the toast asking the user to grant QQ read access to the shared file.
            // onCreate raises this code itself when c_3 is empty, and the share request is still
            // sent after it.
            if(code == -19)
                ViewUtil(this@ShareQQEntryActivity).showToast("onWarning: 请授权手Q访问分享的文件的读取权限!")
            val saver = ImageFileSaver.getInstance()
            MyApplication.instance
            saver.clearPrivateDir()
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            // A warning is reported the same way as an error, with sharesuccess "-1".
            intent.putExtra("sharesuccess", "-1")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            Logger.error(logTag,"mTencent.shareToQQ_onError____" + action)
            finish()
        }

        override fun b(e: e_2?) {
            val saver = ImageFileSaver.getInstance()
            MyApplication.instance
            saver.clearPrivateDir()
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            intent.putExtra("sharesuccess", "-1")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            Logger.error(logTag,"mTencent.shareToQQ_onError____" + action)
            finish()
        }

        override fun c(o: Any?) {
            val map = HashMap<String, String>()
            map.put("type", "shareQQ")
            // The analytics event is sent only on successful completion, tagged with type
            // "shareQQ".
            MobclickAgent.onEvent(MyApplication.instance.getAppContext(), "new_shareSuccessfull", map)
            val saver = ImageFileSaver.getInstance()
            MyApplication.instance
            saver.clearPrivateDir()
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            intent.putExtra("sharesuccess", "1")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            Logger.info(logTag,"mTencent.shareToQQ_onComplete____" + o +"____"+ action)
            finish()
        }

        override fun onCancel() {
            val saver = ImageFileSaver.getInstance()
            MyApplication.instance
            saver.clearPrivateDir()
            var action: String
            if (!TextUtils.isEmpty(shareMark))
                action = "com.wt.vote.share" + shareMark
            else
                action = "com.wt.vote.share"
            val intent = Intent(action)
            // A cancelled share reports "0", which keeps it apart from the "-1" failures above.
            intent.putExtra("sharesuccess", "0")
            intent.putExtra("share_where", "shareQQ")
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
            Logger.error(logTag,"mTencent.shareToQQ onCancel:___" + action)
            finish()
        }

    }

    companion object {

        @JvmField
        val defaultCode = 0

        @JvmStatic
        fun startShare(context: Context?, shareMark: String?, shareData: Bundle?, shareWay: Int, shareConWay: Int) {
            if (context == null) return

            val intent = Intent(context, ShareQQEntryActivity::class.java)
            // shareData may be null. onCreate then finishes immediately in every mode except 2,
            // which never reads it.
            intent.putExtra("shareData", shareData)
            intent.putExtra("shareMark", shareMark)
            intent.putExtra("shareTOWay", shareWay)
            intent.putExtra("shareContentWay", shareConWay)
            context.startActivity(intent)
            MobclickAgent.onEvent(MyApplication.instance.getAppContext(), "new_share_toQQ")
        }
    }

}
