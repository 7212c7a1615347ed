/*
 * A settings screen that shows the signed-in user's masked mobile number and a password row, and
 * lets the user bind or unbind WeChat and QQ. Tapping a toggle for an unbound account launches
 * that platform's share/auth activity. Its result comes back as a local broadcast on
 * "com.wt.vote.share", and the receiver turns it into a bindwechat or bindqq server post. Server
 * replies arrive through onSuccess or onError. onSuccess updates LoginManager, re-reads its user
 * info into loginInfo and redraws the matching row. A full-screen touch-blocking overlay is shown
 * while an operation is pending and is hidden again by the server callbacks and by most share
 * results.
 */
package app.avatar

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.util.ElevationHelper
import com.google.gson.Gson
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.wxapi.ShareQQEntryActivity
import com.wt.vote.wxapi.WXEntryActivity

/**
 * Implements RequestCallback so that every postToServer call below passes this fragment and gets
 * its reply through onSuccess or onError, keyed by the operation name.
 */
class SetAccountPage : WebBaseFragment(), WebUtil.RequestCallback {

    private val logTag = SetAccountPage::class.java.simpleName
    private lateinit var rootView: View
    private lateinit var wxDescriTv: TextView
    private lateinit var wxToggleBtn: Button
    private lateinit var qqDescriTv: TextView
    private lateinit var qqToggleBtn: Button
    private lateinit var matchUtilView: View
    /**
     * Snapshot of LoginManager's user info, taken in onViewCreated and replaced after each
     * successful bind or unbind; the toggle handlers decide bind versus unbind from it, so it must
     * be current.
     */
    private lateinit var loginInfo: ContentData.LoginUserInfo
    /**
     * Keeps the share receiver from being registered twice if onViewCreated runs again for the
     * same fragment, and makes onDestroy unregister it only when it was registered.
     */
    private var mRegistered = false
    /**
     * Last WeChat auth code taken from a share broadcast; it is set just before bindWeChat sends
     * it to the server.
     */
    private var authReqCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only filled in when unset; the cast throws if the host activity is not a NavigationHost,
        // while a null activity leaves navigator null and the later navigator!! calls would throw.
        if (this.navigator == null) {
            this.navigator = this.activity as NavigationHost?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        //jsut inflate
        this.rootView = inflater.inflate(R.layout.activity_account_main, container, false)
        return this.rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val useScreenUtil = this.getScreenUtil()
        //fragment-header ---------------------------------------------
        val naviToolbar: Toolbar = this.rootView.findViewById(R.id.setAccount_naviToolbar)
        useScreenUtil.setViewSize(naviToolbar, -1, 110)
        val useElevationHelper = ElevationHelper(this.screenWidth)
        useElevationHelper.applyElevationAlt(naviToolbar)
        val naviTitleTv: TextView = this.rootView.findViewById(R.id.setAccount_naviTitleTv)
        useScreenUtil.setScaledTextSize(naviTitleTv, 36.0f)
        val mainIcon: Button = this.rootView.findViewById(R.id.setAccount_naviLeftBtn)
        useScreenUtil.setDrawableBackground(this.requireContext(), mainIcon, R.drawable.module_comm_back)
        useScreenUtil.setViewSize(mainIcon, 46, 72)
        useScreenUtil.setMarginsScaled(mainIcon, 32, -1, 32, -1)
        mainIcon.setOnClickListener(this.clickListener)
        //phone area ---------------------------------------------------
        val phoneBtnView: View = this.rootView.findViewById(R.id.setAccount_phoneBtnView)
        useScreenUtil.setViewSize(phoneBtnView, -1, 100)
        useScreenUtil.setMarginsScaled(phoneBtnView, -1, 2, -1, -1)
        phoneBtnView.setOnClickListener(this.clickListener)

        val phoneDescriTv: TextView = this.rootView.findViewById(R.id.setAccount_phoneDescriTv)
        useScreenUtil.setScaledTextSize(phoneDescriTv, 28.0f)
        useScreenUtil.setMarginsScaled(phoneDescriTv, 32, -1, -1, -1)

        val phoneNextIcon: ImageView = this.rootView.findViewById(R.id.setAccount_phoneNextIcon)
        useScreenUtil.setMarginsScaled(phoneNextIcon, 15, -1, 32, -1)
        useScreenUtil.setViewSize(phoneNextIcon, 46, 46)

        val phoneShowTv: TextView = this.rootView.findViewById(R.id.setAccount_phoneShowTv)
        useScreenUtil.setScaledTextSize(phoneShowTv, 28.0f)
        //pwd area -----------------------------------------------------
        val pwdBtnView: View = this.rootView.findViewById(R.id.setAccount_pwdBtnView)
        useScreenUtil.setViewSize(pwdBtnView, -1, 100)
        useScreenUtil.setMarginsScaled(pwdBtnView, -1, 2, -1, -1)
        pwdBtnView.setOnClickListener(this.clickListener)

        val pwdDescriTv: TextView = this.rootView.findViewById(R.id.setAccount_pwdDescriTv)
        useScreenUtil.setScaledTextSize(pwdDescriTv, 28.0f)
        useScreenUtil.setMarginsScaled(pwdDescriTv, 32, -1, -1, -1)

        val pwdNextIcon: ImageView = this.rootView.findViewById(R.id.setAccount_pwdNextIcon)
        useScreenUtil.setMarginsScaled(pwdNextIcon, -1, -1, 32, -1)
        useScreenUtil.setViewSize(pwdNextIcon, 46, 46)
        //3rd-part-level ---------------------------------------------
        val thirdDescriTv: TextView = this.rootView.findViewById(R.id.setAccount_thirdDescriTv)
        useScreenUtil.setScaledTextSize(thirdDescriTv, 28.0f)
        useScreenUtil.setViewSize(thirdDescriTv, -1, 100)
        useScreenUtil.setPaddingScaled(thirdDescriTv, 32, 30, 32, -1)
        useScreenUtil.setMarginsScaled(thirdDescriTv, -1, 3, -1, -1)
        //4WeChat-item
        val descriChildView = this.rootView.findViewById<View>(R.id.setAccount_wxLayout)
        useScreenUtil.setPaddingScaled(descriChildView, 32, -1, 32, -1)
        descriChildView.setMinimumHeight(useScreenUtil.scale(100))
        this.wxDescriTv = this.rootView.findViewById(R.id.setAccount_wxDescriTv)
        useScreenUtil.setScaledTextSize(this.wxDescriTv, 28.0f)
        this.wxToggleBtn = this.rootView.findViewById(R.id.setAccount_wxToggleBtn)
        useScreenUtil.setViewSize(this.wxToggleBtn, 92, 39)
        //4QQ--item
        val itemView = this.rootView.findViewById<View>(R.id.setAccount_qqLayout)
        useScreenUtil.setPaddingScaled(itemView, 32, -1, 32, -1)
        itemView.setMinimumHeight(useScreenUtil.scale(110))
        this.qqDescriTv = this.rootView.findViewById(R.id.setAccount_qqDescriTv)
        useScreenUtil.setScaledTextSize(this.qqDescriTv, 28.0f)
        this.qqToggleBtn = this.rootView.findViewById(R.id.setAccount_qqToggleBtn)
        useScreenUtil.setViewSize(this.qqToggleBtn, 92, 39)

        // The overlay consumes every touch while visible, so the toggles and rows beneath it
        // cannot be tapped again while a request or auth flow is pending.
        this.matchUtilView = this.rootView.findViewById(R.id.setAccount_matchUtilView)
        this.matchUtilView.setOnTouchListener(TouchBlocker)

        var showPhoneNumVal = ""
        // Both LoginManager.instance and its userInfo must be non-null when the view is created;
        // the !! operators throw otherwise.
        this.loginInfo = LoginManager.instance!!.userInfo!!
        if (this.loginInfo.iUserMobile.isNullOrEmpty()) {
            showPhoneNumVal = "********"
        } else {
            val mobileNum = this.loginInfo.iUserMobile
            showPhoneNumVal = mobileNum
            val len = mobileNum.length
            // Only numbers of 11 or more characters are masked, e.g. "12345678901" becomes
            // "123******8901"; shorter numbers are shown unmasked, and a null or empty number
            // shows eight asterisks.
            if (len >= 11) {
                // keep the first three and the last four digits
                val fpart = mobileNum.substring(0, 3)
                val lpart = mobileNum.substring(len - 4, len)
                showPhoneNumVal = fpart + "******" + lpart
            }
        }
        phoneShowTv.setText(showPhoneNumVal)

        this.wxToggleBtn.setOnClickListener(this.clickListener)
        this.qqToggleBtn.setOnClickListener(this.clickListener)

        // Both rows are drawn from loginInfo, which must already be assigned above; the refresh
        // methods read it directly.
        this.refreshWeChatState()
        this.refreshQqState()

        if (!this.mRegistered) {
            val intentFilter = IntentFilter("com.wt.vote.share")
            // Registered on the application context's LocalBroadcastManager, so only broadcasts
            // sent in-process through the same manager reach the receiver.
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                    .registerReceiver(this.shareResultReceiver, intentFilter)
            this.mRegistered = true
        }
    }

    /**
     * Hides the overlay for any failed operation, so the screen becomes usable again whatever
     * request failed.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        this.matchUtilView.setVisibility(View.GONE)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Sends the code under "weChatCode"; the reply comes back to onSuccess with aOp "bindwechat".
     */
    private fun bindWeChat(authReqCode: String) {
        this.matchUtilView.setVisibility(View.VISIBLE)
        val params = HashMap<String, String>()
        params.put("weChatCode", authReqCode)
        this.getWebUtil().postToServer("bindwechat", params,
                null, true, true, this)
    }

    /**
     * Operation names are compared case-insensitively. Any operation other than the four bind and
     * unbind ones returns early and leaves loginInfo and both rows untouched.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val gsonParser = Gson()
        val assignObj: ContentData.LoginUserInfo
        if (aOp.equals("bindwechat", true)) {
            this.matchUtilView.setVisibility(View.GONE)
            val respObj = gsonParser.fromJson(aJSONString,
                    ResultData.bindCodeResult::class.java)
            // The bind reply supplies the display name stored with bound state 1; an unbind stores
            // state 0 and an empty name.
            LoginManager.instance!!.updateWeChatInfo(1, respObj.iWeChatName)
        } else if (aOp.equals("unbindwechat", true)) {
            this.matchUtilView.setVisibility(View.GONE)
            LoginManager.instance!!.updateWeChatInfo(0, "")
        } else if (aOp.equals("bindqq", true)) {
            this.matchUtilView.setVisibility(View.GONE)
            val respObj = gsonParser.fromJson(aJSONString,
                    ResultData.bindCodeResult::class.java)
            LoginManager.instance!!.updateQQInfo(1, respObj.iQQName)
        } else if (aOp.equals("unbindqq", true)) {
            this.matchUtilView.setVisibility(View.GONE)
            LoginManager.instance!!.updateQQInfo(0, "")
        } else {
            return
        }
        // Re-read after the LoginManager update so that loginInfo, and the next toggle decision,
        // reflect the new binding.
        assignObj = LoginManager.instance!!.userInfo!!
        this.loginInfo = assignObj
        if (aOp.equals("bindwechat", true) || aOp.equals("unbindwechat", true)) {
            this.refreshWeChatState()
        } else {
            this.refreshQqState()
        }
    }


    /**
     * Returning true marks every touch event as handled, which is what lets the overlay block
     * input to views underneath it.
     */
    private object TouchBlocker: View.OnTouchListener {

        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            return true
        }

    }


    /**
     * Row taps set setBooLean together with a target fragment, which is then opened through
     * switchFragment with that flag passed for both boolean arguments; the back button and the
     * toggles never navigate.
     */
    private val clickListener = View.OnClickListener { view ->
        var uFragment: Fragment? = null
        var setBooLean = false
        when (view.id) {
            R.id.setAccount_naviLeftBtn -> {
                this.navigator!!.goBack()
            }
            R.id.setAccount_phoneBtnView -> {
                setBooLean = true
                uFragment = ModifyPhoneFragment()
            }
            R.id.setAccount_pwdBtnView -> {
                setBooLean = true
                // Users with a login password (iHadLoginPwd == 1) go to the modify screen; others
                // get the reset screen, with isRegisterCode set to false.
                if (this.getLoginInfo().iHadLoginPwd == 1) {
                    uFragment = ModifyPwdFragment()
                } else {
                    uFragment = ResetPwdFragment()
                    val tmpBundle = Bundle()
                    tmpBundle.putBoolean("isRegisterCode", false)
                    uFragment.setArguments(tmpBundle)
                }
            }
            R.id.setAccount_wxToggleBtn -> {
                // A bound account (state 1) is unbound directly with an empty parameter map; any
                // other state starts the WeChat auth flow, whose result arrives later through
                // shareResultReceiver.
                if (this.getLoginInfo().iIsWeChat == 1) {
                    this.matchUtilView.setVisibility(View.VISIBLE)
                    val params = HashMap<String, String>()
                    this.getWebUtil().postToServer("unbindwechat", params,
                            null, true, true, this)
                }  else {
                    //hidden again by the share result receiver
                    this.matchUtilView.setVisibility(View.VISIBLE)
                    WXEntryActivity.startShare(this.context, "", null, false, 2)
                }
            }
            R.id.setAccount_qqToggleBtn -> {
                // Same pattern as WeChat: state 1 posts unbindqq, anything else launches the QQ
                // activity and waits for its broadcast.
                if (this.getLoginInfo().iIsQQ == 1) {
                    this.matchUtilView.setVisibility(View.VISIBLE)
                    val params = HashMap<String, String>()
                    this.getWebUtil().postToServer("unbindqq", params,
                            null, true, true, this)
                }  else {
                    this.matchUtilView.setVisibility(View.VISIBLE)
                    ShareQQEntryActivity.startShare(this.context, "",
                            null, 2, -1)
                }
            }
        }
        if (setBooLean) {
            this.navigator!!.switchFragment(uFragment, setBooLean, setBooLean)
        }
    }


    /**
     * Reads the extras "sharesuccess", "share_where" and "authReqCode". A broadcast without
     * "sharesuccess" is ignored and leaves the overlay as it was.
     */
    private val shareResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var displayMessage = ""
            var resultVal = intent!!.getStringExtra("sharesuccess")
            if (resultVal != null) {
                val shareWhere = intent.getStringExtra("share_where")

                var scanResponse = intent!!.getStringExtra("authReqCode")
                // Result "1" is a success. For WeChat the code is sent at once, and a missing code
                // throws at the !!. Any other source is treated as QQ and the code is posted as
                // the "accessToken" of bindqq.
                if (resultVal!!.equals("1", true)) {
                    if (shareWhere == "shareWechat") {
                        this@SetAccountPage.authReqCode = scanResponse
                        this@SetAccountPage.bindWeChat(this@SetAccountPage.authReqCode!!)
                    } else {
                        if (scanResponse == null) {
                            scanResponse = ""
                        }
                        // A missing QQ token is turned into an empty string, and an empty token
                        // returns here without posting anything.
                        if (TextUtils.isEmpty(scanResponse)) {
                            return;
                        }
                        this@SetAccountPage.matchUtilView.setVisibility(View.VISIBLE)
                        val params = HashMap<String, String>()
                        params.put("accessToken", scanResponse!!)
                        this@SetAccountPage.getWebUtil().postToServer("bindqq", params,
                                null, true, true, this@SetAccountPage)
                    }
                } else if (resultVal!!.equals("0", true)) {
                    // Result "0" shows the refusal text for QQ and the cancel text for WeChat,
                    // then hides the overlay.
                    displayMessage = if (shareWhere != "shareWechat")
                        this@SetAccountPage.getString(R.string.contact_refuse) else
                        this@SetAccountPage.getString(R.string.share_canceled)
                    this@SetAccountPage.getScreenUtil().showToast(displayMessage)
                    this@SetAccountPage.matchUtilView.setVisibility(View.GONE)
                } else if (resultVal!!.equals("-1", true)) {
                    // Result "-1" shows the overflow text for QQ and the cancel text for WeChat,
                    // then hides the overlay.
                    displayMessage = if (shareWhere != "shareWechat")
                        this@SetAccountPage.getString(R.string.contact_overflow) else
                        this@SetAccountPage.getString(R.string.share_canceled)
                    this@SetAccountPage.getScreenUtil().showToast(displayMessage)
                    this@SetAccountPage.matchUtilView.setVisibility(View.GONE)
                } else if (resultVal!!.equals("-2peer", true)) {
                    this@SetAccountPage.authReqCode = scanResponse
                    this@SetAccountPage.bindWeChat(this@SetAccountPage.authReqCode!!)
                } else {
                    this@SetAccountPage.matchUtilView.setVisibility(View.GONE)
                }
            }
        }
    }

    /**
     * Assigned in onCreate from the host activity and used by the click listener for back and
     * forward navigation.
     */
    private var navigator: NavigationHost? = null

    private fun getLoginInfo(): ContentData.LoginUserInfo = this.loginInfo
    /**
     * A bound account (iIsWeChat == 1) shows its name in the formatted text with the
     * comm_mainbg_btn background; any other value shows the unbound text and the
     * comm_mainbg_btnhide background.
     */
    private fun refreshWeChatState(): Unit {
        var drawableId = 0
        if (this.loginInfo.iIsWeChat == 1) {
            this.wxDescriTv.setText(this.getString(R.string.wxbind_display,
                    this.loginInfo.iWeChatName))
            drawableId = R.drawable.comm_mainbg_btn
        } else {
            this.wxDescriTv.setText(this.getString(R.string.wxbind_hide))
            drawableId = R.drawable.comm_mainbg_btnhide
        }
        this.wxToggleBtn.setBackgroundResource(drawableId)
    }

    /**
     * Mirrors refreshWeChatState for QQ, driven by iIsQQ and iQQName.
     */
    private fun refreshQqState(): Unit {
        var drawableId = 0
        if (this.loginInfo.iIsQQ== 1) {
            this.qqDescriTv.setText(this.getString(R.string.qqbind_display,
                    this.loginInfo.iQQName))
            drawableId = R.drawable.comm_mainbg_btn
        } else {
            this.qqDescriTv.setText(this.getString(R.string.qqbind_hide))
            drawableId = R.drawable.comm_mainbg_btnhide
        }
        this.qqToggleBtn.setBackgroundResource(drawableId)
    }

    override fun onDestroy() {
        super.onDestroy()
        //cancel at last
        this.getWebUtil().cancelRequests("unbindwechat", "unbindqq")
        if (this.mRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance
                    .getAppContext()).unregisterReceiver(this.shareResultReceiver)
            this.mRegistered = false
        }
    }

}
