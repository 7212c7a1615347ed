/*
 * Hosts one content fragment at a time inside a modal screen and shares content to WeChat from it.
 * onCreate picks the first fragment from the launch intent's extras, or restores the one saved by
 * onSaveInstanceState. switchFragment, onBackPressed and onSaveInstanceState all find that
 * fragment through the shared tag "newcontent". share stores the payload in fields and starts
 * shareRunnable on a worker thread, which builds the WeChat request from those fields. While the
 * activity exists it stays in the main activity's modalActivities list, and while it is resumed it
 * is ErrorHandler's activity provider.
 */
package com.wt.vote.rootContainer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.Fragment
import app.BaseActivity
import app.log.ErrorHandler
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.util.BitmapCompressor
import app.util.ViewUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.wt.vote.MyApplication
import com.wt.vote.R
import java.net.URL

class ModalActivity : BaseActivity(), NavigationHost {
    /**
     * Returns the back-stack count from before any pop. With 0 entries, the activity handles back
     * itself, which normally finishes it. With 2 entries, one entry is popped and 2 is returned.
     */
    override fun goBack(): Int {
        val remainingChild = supportFragmentManager.backStackEntryCount
        if (remainingChild == 0) {
            super.onBackPressed()
        } else {
            supportFragmentManager.popBackStack()
        }
        return remainingChild
    }

    override fun switchFragment(aNewFragment: Fragment?, isAddToBackStack: Boolean, iNeedAnimation: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (iNeedAnimation) {
            // The four animations apply to enter, exit, pop enter and pop exit, in that order.
            transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_enter, R.anim.pop_exit)
        }
        // The tag "newcontent" is how onBackPressed and onSaveInstanceState find the current page.
        transaction.replace(R.id.fragment_holder, aNewFragment!!, "newcontent")
        if (isAddToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val mBundle = intent.extras
        if (mBundle != null) {
            if (mBundle.getBoolean("isAbsoluteFullScreen", false)) {
                // A window feature must be requested before setContentView, so this block has to
                // run first.
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                val decorView = window.decorView
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }
        setContentView(R.layout.activity_modal)

        if (null != savedInstanceState) {
            val transaction = supportFragmentManager.beginTransaction()
            // The key "myfragment" is the one onSaveInstanceState writes.
            val currentFragment = supportFragmentManager.getFragment(savedInstanceState, "myfragment") ?: return
            transaction.replace(R.id.fragment_holder, currentFragment, "newcontent")
            transaction.commit()
        } else if (mBundle != null) {
            try {
                val transaction = supportFragmentManager.beginTransaction()
                var myFragment: Fragment? = null
                if (mBundle.getBoolean("isConfigurePage", false)) {
                    // Reads the static configureFragment, so the caller must set it before
                    // starting this activity with isConfigurePage.
                    myFragment = configureFragment!!
                } else {
                    val className = mBundle.getString("contentFragment")
                    val containerBundle = mBundle.getBundle("argument")
                    // Creates the fragment by reflection from the class name in "contentFragment",
                    // using its no-argument constructor. The "argument" bundle becomes its
                    // arguments.
                    val freshFragment = Class.forName(className!!).newInstance()
                    myFragment = freshFragment as Fragment?
                    myFragment!!.arguments = containerBundle
                }
                if (mBundle.getBoolean("isCommitNow", false)) {
                    // commitNow attaches the fragment synchronously, before onCreate returns;
                    // commit only schedules it.
                    transaction.replace(R.id.fragment_holder, myFragment, "newcontent").commitNow()
                } else {
                    transaction.replace(R.id.fragment_holder, myFragment, "newcontent").commit()
                }

            } catch (ignored: Exception) {
                // the content fragment could not be created or shown
            }

        }
        // Registers this instance in the main activity's modalActivities list; onDestroy removes
        // it.
        val mainActivity = MyApplication.instance.mainActivity
        mainActivity?.modalActivities?.add(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        val mainActivity = MyApplication.instance.mainActivity
        mainActivity?.modalActivities?.remove(this)
        // Frees the thumbnail bitmap that shareRunnable made for the last webpage share.
        if (thumbBitmap != null) {
            thumbBitmap!!.recycle()
            thumbBitmap = null
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including the one in share, see the newest
        // intent.
        setIntent(intent)
        wxApi!!.handleIntent(intent, wxEventHandler)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fList = supportFragmentManager.fragments
        // Every attached fragment receives the result, not just the current one. Each call is
        // wrapped so that an exception in one fragment does not stop delivery to the rest.
        for (f in fList) {
            try {
                f.onActivityResult(requestCode, resultCode, data)
            } catch (ignored: Exception) {
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val fList = supportFragmentManager.fragments
        // Permission results are forwarded to every fragment in the same way as activity results.
        for (f in fList) {
            try {
                f.onRequestPermissionsResult(requestCode, permissions, grantResults)
            } catch (ignored: Exception) {
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the tagged page under "myfragment" before super runs, so onCreate can put it back
        // after recreation.
        val myfragment = supportFragmentManager.findFragmentByTag("newcontent")
        if (myfragment != null) {
            supportFragmentManager.putFragment(outState, "myfragment", myfragment)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentByTag("newcontent")
        // the current page may consume the back press itself
        if (fragment is WebBaseFragment && fragment.shouldAllowBack()) {
            return
        }
        // Reached when the current page is not a WebBaseFragment or declines the back press.
        goBack()
    }

    private val activityProvider = object : ErrorHandler.ActivityProvider {
        override fun getActivity(): Activity? =
            this@ModalActivity
    }

    public override fun onStart() {
        super.onStart()
        // The key ends with toString(), which differs per instance, so each started modal has its
        // own flag. The flag is present only between onStart and onStop.
        getSharedPreferences("appstate", Activity.MODE_PRIVATE)
            .edit()
            .putBoolean("Modal_active_mark" + toString(), true)
            .apply()
    }

    public override fun onStop() {
        super.onStop()
        getSharedPreferences("appstate", Activity.MODE_PRIVATE)
            .edit()
            .remove("Modal_active_mark" + toString())
            .apply()
    }

    public override fun onPause() {
        super.onPause()
        // ErrorHandler points at this activity only while it is resumed.
        ErrorHandler.activityProvider = null
    }

    public override fun onResume() {
        super.onResume()
        ErrorHandler.activityProvider = activityProvider
    }

    private var wxApi: IWXAPI? = null

    /**
     * 1 means WeChat Timeline and 0 means a chat session, as set in share.
     */
    private var shareScene: Int = 0

    private var shareHandler: Handler? = null
    private var thumbBitmap: Bitmap? = null
    private var shareData: Bundle? = null
    private var toaster: ViewUtil? = null
    private val timelineMinSdkVersion = 553779201
    /**
     * 1 sends plain text; any other value sends a webpage card with a thumbnail.
     */
    private var shareContentWay = 1
    private val wxEventHandler = object : IWXAPIEventHandler {
        override fun onReq(req: BaseReq) {
            when (req.type) {
            }
        }

        override fun onResp(resp: BaseResp) {
            val result: String
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> result = "______resp_____ERR_OK___"
                BaseResp.ErrCode.ERR_AUTH_DENIED -> result = "______resp____DENIED___"
                else -> result = "______resp____FAILED___"
            }
        }
    }

    /**
     * The parameter shareData shadows the field of the same name, so it is stored through
     * this.shareData. The WeChat API and the toast helper are created on first use and then
     * reused.
     */
    fun share(shareData: Bundle, shareMark: String, iIsToCircle: Boolean, shareContentWay: Int) {
        this.shareContentWay = shareContentWay
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        }
        if (toaster == null) {
            toaster = ViewUtil(this)
        }

        // If WeChat is not installed, the method shows a toast and returns before any field except
        // shareContentWay has changed.
        if (wxApi?.isWXAppInstalled == false) {
            toaster!!.showToast(getString(R.string.uninstalled_wechat))
            return
        } else {
            this.shareData = shareData
            this.shareScene = if (iIsToCircle) 1 else 0
            // WeChat answers WXEntryActivity, which broadcasts the result to the page under this mark
            com.wt.vote.wxapi.WXEntryActivity.shareAction = "com.wt.vote.share$shareMark"
            val wxSdkVersion = wxApi!!.wxAppSupportAPI
            // A Timeline share is refused when WeChat's reported API level is at or below
            // timelineMinSdkVersion. The toast shows the reported level in hex. Chat-session
            // shares skip this check.
            if (wxSdkVersion <= timelineMinSdkVersion && shareScene == 1) {
                toaster!!.showToast(
                    "wxSdkVersion = " + Integer.toHexString(wxSdkVersion) + "\n" + "timeline not supported"
                )
                return
            }
            wxApi!!.handleIntent(this.intent, wxEventHandler)

            if (shareHandler == null) {
                // A Handler created with no argument binds to the Looper of the calling thread.
                shareHandler = Handler()
            }
            // shareRunnable reads shareContentWay, shareData and shareScene from fields, so these
            // must be set before the thread starts.
            Thread(shareRunnable).start()
        }

    }

    // Builds and sends the WeChat message off the main thread, since the thumbnail may be downloaded
    private val shareRunnable = Runnable {
        // Android requires a prepared Looper on a thread before code running on it creates a
        // Handler or Toast.
        Looper.prepare()
        if (shareContentWay == 1) {
            if (shareData != null) {
                val title = shareData!!.getString("title")
                val description = shareData!!.getString("description")
                val url = shareData!!.getString("link")
                // Title, description and link are joined by single spaces. For example, "A", "B"
                // and "x.com" give "A B x.com".
                val content = "$title $description $url"
                val textObject = WXTextObject()
                textObject.text = content
                val msg = WXMediaMessage()
                msg.mediaObject = textObject
                msg.description = content

                val req = SendMessageToWX.Req()
                // The current time in milliseconds gives each request its own transaction string.
                req.transaction = "text" + System.currentTimeMillis()
                req.message = msg
                req.scene = if (shareScene == 1)
                    SendMessageToWX.Req.WXSceneTimeline
                else
                    SendMessageToWX.Req.WXSceneSession

                wxApi!!.sendReq(req)
            }
        } else {
            if (shareData != null) {
                val title = shareData!!.getString("title")
                val description = shareData!!.getString("description")
                val url = shareData!!.getString("link")
                val imageUrl = shareData!!.getString("thumbnail")
                val isFilePath = shareData!!.getBoolean("isFilePath", false)
                val iResouceId = shareData!!.getInt("iResouceId", -1)

                val webpage = WXWebpageObject()
                webpage.webpageUrl = url
                val msg = WXMediaMessage(webpage)
                // For Timeline, the description is appended to the title after two spaces; chat
                // sessions get the title alone.
                msg.title = if (shareScene == 1)
                    "$title  $description"
                else
                    title
                msg.description = description

                try {
                    var bitmap: Bitmap? = null
                    // The thumbnail comes from the first source that applies: a file path, a
                    // resource id other than -1, a non-empty thumbnail URL, and finally the app
                    // logo.
                    if (isFilePath) {
                        bitmap = BitmapFactory.decodeFile(shareData!!.getString("imageFilePath"))
                    } else if (iResouceId != -1) {
                        bitmap = BitmapFactory.decodeResource(
                            this@ModalActivity.resources,
                            iResouceId
                        )
                    } else {
                        if (imageUrl != null && imageUrl.length != 0) {
                            val url1 = URL(imageUrl)
                            // Downloads the image on this worker thread; use closes the stream
                            // even if decoding fails.
                            bitmap = url1.openStream().use { BitmapFactory.decodeStream(it) }
                        } else {
                            bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_logo)
                        }
                    }
                    // The compressed result is kept in thumbBitmap so that onDestroy can recycle
                    // it.
                    thumbBitmap = BitmapCompressor.getInstance().compressBitmap(bitmap, 32.0)
                    msg.setThumbImage(thumbBitmap)

                    val req = SendMessageToWX.Req()
                    req.transaction = "webpage" + System.currentTimeMillis()
                    req.message = msg
                    req.scene =
                        if (shareScene == 1)
                            SendMessageToWX.Req.WXSceneTimeline
                        else
                            SendMessageToWX.Req.WXSceneSession

                    wxApi!!.sendReq(req)
                } catch (e: Exception) {
                    // Any failure while loading the image or building the request shows a toast,
                    // and no request is sent.
                    toaster!!.showToast(getString(R.string.share_failed))
                    e.printStackTrace()
                }

            }
        }
        val msg = shareHandler!!.obtainMessage()
        shareHandler!!.sendMessage(msg)
    }

    companion object {
        /**
         * Read by onCreate only when the intent extra isConfigurePage is true.
         */
        var configureFragment:Fragment? = null
    }
}
