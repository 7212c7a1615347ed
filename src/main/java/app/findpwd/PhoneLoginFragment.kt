/*
 * Drives the phone-number login screen: it validates the typed number, asks the server for a
 * verification code, and offers WeChat and QQ sign-in as alternatives. Clicks go through onClick,
 * which starts either a server request through webUtil or an external auth flow. That auth flow
 * returns its outcome on shareReceiver, which sends a second server request. Every request reports
 * back to this same fragment through onSuccess and onError, which branch on the operation name.
 * The matchUtilView overlay is shown when a request or auth flow starts and blocks touches until
 * one of these handlers hides it.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.image.ImageLoader

import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.ui2.CommonAlertDialog
import app.ui2.WebPageFragment

import com.google.gson.Gson

import com.wt.vote.MainActivity
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.wxapi.ShareQQEntryActivity
import com.wt.vote.wxapi.WXEntryActivity

/**
 * The fragment is its own WebUtil.RequestCallback. It passes itself to every postToServer call, so
 * onSuccess must tell responses apart by the operation name string.
 */
class PhoneLoginFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {

    private val TAG = PhoneLoginFragment::class.java.simpleName

    private lateinit var rootView: View
    private lateinit var mCheckBoxBtn: CheckBox
    private lateinit var phoneEditTv: EditText
    private lateinit var matchUtilView: View
    /**
     * Set only when the verification-code button passes validation. onSuccess reads it with !!
     * when that request succeeds, so it must be set before the response arrives.
     */
    internal var phoneNumber: String? = null
    /**
     * onCreateView can run more than once for the same fragment instance, for example after
     * returning from the back stack. This flag stops shareReceiver from being registered twice,
     * and onDestroy clears it after unregistering.
     */
    private var receiverRegistered: Boolean = false

    /**
     * Holds the last WeChat auth code taken from a share broadcast, both on the "1" result and on
     * the "-2peer" result.
     */
    private var weChatCode: String? = null

    internal var navigator: NavigationHost? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is used only when nothing has set the navigator yet. Because the field is
        // internal, a caller can assign one before onCreate runs and it will be kept.
        if (navigator == null) navigator = activity as NavigationHost?
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.back -> { navigator!!.goBack() }
            R.id.phone_clear -> { phoneEditTv.setText("") }
            R.id.sign_in_pwd -> {
                val signInFragment = SignInFragment()
                navigator!!.switchFragment(signInFragment, true, true)
            }
            R.id.wechat -> {
                matchUtilView.visibility = View.VISIBLE
                // The overlay is raised before the external auth screen opens. shareReceiver later
                // either hides it or carries the flow on to server verification.
                WXEntryActivity.startShare(context, "", null, false, 2)
            }
            R.id.qq -> {
                matchUtilView.visibility = View.VISIBLE
                ShareQQEntryActivity.startShare(context, "", null, 2, -1)
            }
            R.id.getVeriCode -> {
                // 隐藏软键盘
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(phoneEditTv.windowToken, 0)
                phoneEditTv.clearFocus()

                //去掉输入框空格
                phoneNumber = (phoneEditTv.text).toString().trim { it <= ' ' }
                if (phoneNumber!!.isEmpty() || phoneNumber!!.length < 11)
                {
                    screenUtil.showToast(getString(R.string.phone_not_match_warning))
                    return
                }

                // The overlay blocks further taps while the request is in flight. The success and
                // error callbacks hide it again.
                matchUtilView.visibility = View.VISIBLE
                val attr = HashMap<String, String?>()
                attr["mobile"] = phoneNumber!!
                webUtil.postToServer("getphoneverificationcode", attr, null, true, false,this)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility", "Range")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_phone_main, container, false)

        // 当前title
        val currentTitle = rootView.findViewById<TextView>(R.id.current_title)
        screenUtil.setScaledTextSize(currentTitle, 60f)

        screenUtil.setMargins(currentTitle, 15, 200, 15, -1)

        val phoneEditHint = rootView.findViewById<View>(R.id.phone_type_hint)
        screenUtil.setViewSize(phoneEditHint, -1, 90)

        screenUtil.setMargins(phoneEditHint, -1, 32, -1, -1)

        val phoneType = rootView.findViewById<TextView>(R.id.phone_type)
        screenUtil.setScaledTextSize(phoneType, 28f)

        phoneEditTv = rootView.findViewById<EditText>(R.id.phone_edit)
        screenUtil.setScaledTextSize(phoneEditTv, 28f)
        screenUtil.setMargins(phoneEditTv, 15, -1, 15, -1)

        val phoneClear = rootView.findViewById<Button>(R.id.phone_clear)
        screenUtil.setViewSize(phoneClear, 50,50)
        phoneClear.setOnClickListener(this)

        val noteDescri = rootView.findViewById<TextView>(R.id.note_description)
        screenUtil.setScaledTextSize(noteDescri, 25f)
        screenUtil.setMargins(noteDescri, -1, 15, -1, -1)

        val getVeriCode = rootView.findViewById<Button>(R.id.getVeriCode)
        screenUtil.setViewSize(getVeriCode, -1, 90)
        screenUtil.setMargins(getVeriCode, -1, 50,-1,-1)
        getVeriCode.setOnClickListener(this)

        val signInPwd = rootView.findViewById<Button>(R.id.sign_in_pwd)
        screenUtil.setScaledTextSize(signInPwd, 28f)
        signInPwd.setOnClickListener(this)

        // The checkbox is forced checked, disabled and hidden, so the user can never change its
        // state on this screen.
        mCheckBoxBtn = rootView.findViewById(R.id.radioButton) as CheckBox
        screenUtil.setViewSize(mCheckBoxBtn, 70,70)
        mCheckBoxBtn.isChecked = true
        mCheckBoxBtn.isEnabled = false // 不能变化
        mCheckBoxBtn.visibility = View.GONE


        val serviceAgreementHint = rootView.findViewById<TextView>(R.id.service_agreement)
        screenUtil.setScaledTextSize(serviceAgreementHint, 28f)

        val spartial = screenUtil.scale(65)
        serviceAgreementHint.setMinHeight(spartial)

        // 两段协议文字可点击并着色
        val spanString = SpannableString(getString(R.string.service_agreement_hint))
        // Offsets 7–11 and 12–16 are hard-coded character positions in the string resource, so a
        // translation or reworded text must keep both agreement names at exactly these positions.
        // Each range gets a clickable span with listener type 0 or 1, plus a colour span over the
        // same range.
        spanString.setSpan(LinkSpan(AgreementLinkListener(0, this@PhoneLoginFragment)), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(LinkSpan(AgreementLinkListener(1, this@PhoneLoginFragment)), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(ForegroundColorSpan(Color.parseColor("#2780A8")), 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanString.setSpan(ForegroundColorSpan(Color.parseColor("#2780A8")), 12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        serviceAgreementHint.text = spanString
        // Without LinkMovementMethod the TextView does not route taps to the spans, and the
        // agreement links would not respond.
        serviceAgreementHint.movementMethod = LinkMovementMethod.getInstance()

        val otherMethod = rootView.findViewById<TextView>(R.id.by_other_methods)
        screenUtil.setScaledTextSize(otherMethod, 28f)
        screenUtil.setMargins(otherMethod, -1, -1, -1, 50)

        val wechatView = rootView.findViewById<TextView>(R.id.wechat)
        screenUtil.setScaledTextSize(wechatView, 28f)

        // 缩放Drawable的大小
        var drawableScale = ImageLoader.getSizedDrawable(context, R.drawable.icon_friend, screenUtil.scale(72), screenUtil.scale(72))
        screenUtil.setMargins(wechatView, -1, -1, 100, 60)
        wechatView.setCompoundDrawables(null, drawableScale, null, null)
        wechatView.setOnClickListener(this)

        val qqView = rootView.findViewById<TextView>(R.id.qq)
        screenUtil.setScaledTextSize(qqView, 28f)
        drawableScale = ImageLoader.getSizedDrawable(context, R.drawable.icon_qq, screenUtil.scale(72), screenUtil.scale(72))
        qqView.setCompoundDrawables(null, drawableScale, null, null)
        qqView.setOnClickListener(this)

        val backView = rootView.findViewById<Button>(R.id.back)
        screenUtil.setViewSize(backView, 64, 64)
        screenUtil.setDrawableBackground(requireContext(), backView,R.drawable.back)
        screenUtil.setMargins(backView, 32, 32,-1,-1)
        backView.setOnClickListener(this)

        matchUtilView = rootView.findViewById(R.id.match_utils_layout)  //获取view
        // ConsumeTouchListener returns true for every event, so while the overlay is visible, taps
        // never reach the views beneath it.
        matchUtilView.setOnTouchListener(ConsumeTouchListener())

        // Any touch-down on the background hides the keyboard. Returning false leaves the event
        // unconsumed, so child views still receive their clicks.
        rootView.setOnTouchListener(object:View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    //点击空白处，关闭软键盘
                    val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(phoneEditTv.windowToken, 0)
                }
                return false
            }})

        // Pressing Done on the keyboard simulates a click on the get-code button, so it runs the
        // same validation and request path as a tap.
        phoneEditTv.setOnEditorActionListener(DoneActionListener(getVeriCode))

        if(!receiverRegistered) {
            val  filter =  IntentFilter("com.wt.vote.share")
            // The receiver is registered with the application context through
            // LocalBroadcastManager, so it only hears in-process broadcasts with the
            // "com.wt.vote.share" action. onDestroy unregisters it.
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext()).registerReceiver(shareReceiver, filter)
            receiverRegistered = true
        }

        return rootView
    }

    class ConsumeTouchListener : View.OnTouchListener  {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * type selects which agreement page opens: 0 for the service terms and 1 for the privacy
     * terms. Any other value throws when clicked.
     */
    class AgreementLinkListener(private val type: Int, private val fragment: PhoneLoginFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (type) {
                0 -> {
                    val intent = Intent()
                    intent.setClass(fragment.requireActivity(), ModalActivity::class.java)
                    // Get your fragment to display
                    intent.putExtra("contentFragment", WebPageFragment::class.qualifiedName)
                    // ModalActivity receives the fragment's qualified class name under
                    // "contentFragment" and a WebPageFragment.newInstance result under "argument".
                    // The page title comes from a string resource matching the chosen agreement.
                    intent.putExtra("argument", WebPageFragment.newInstance(fragment.getString(R.string.btn_agreement_service), "http://www.votesite.example/terms/user.htm"))
                    fragment.startActivity(intent)
                }
                1 -> {
                    val intent = Intent()
                    intent.setClass(fragment.requireActivity(), ModalActivity::class.java)
                    // Get your fragment to display
                    intent.putExtra("contentFragment", WebPageFragment::class.qualifiedName)
                    intent.putExtra("argument", WebPageFragment.newInstance(fragment.getString(R.string.btn_agreement_private), "http://www.votesite.example/terms/privacy.htm"))
                    fragment.startActivity(intent)
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Returns true only for IME_ACTION_DONE, which consumes the action after clicking the button.
     * Other actions return false so the default editor handling still runs.
     */
    class DoneActionListener(private val button: Button) : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                button.performClick()
                return true
            }
            return false
        }
    }

    /**
     * Dispatches on the "sharesuccess" extra, compared case-insensitively. "share_where" picks the
     * platform, and only the exact value "shareWechat" counts as WeChat; everything else takes the
     * QQ branch.
     */
    val shareReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, i: Intent) {
            // A broadcast without "sharesuccess" is ignored entirely, and the overlay keeps its
            // current visibility.
            val current = i.getStringExtra("sharesuccess") ?: return
            val type = i.getStringExtra("share_where")
            when {
                current.equals("1", true) -> {
                    val authCode = i.getStringExtra("authReqCode")
                    // On success the "authReqCode" extra is used as a WeChat code or as a QQ
                    // access token, depending on the platform. A null code becomes an empty string
                    // for QQ, and requestQQVerify then sends nothing.
                    if (type != "shareWechat") {
                        requestQQVerify(authCode ?: "")
                    } else {
                        weChatCode = authCode
                        requestWeChatVerify(weChatCode)
                    }
                }
                current.equals("0", true) -> {
                    if (type == "shareWechat")
                        screenUtil.showToast(getString(R.string.share_cancel))
                    else
                        screenUtil.showToast(getString(R.string.share_error))
                    matchUtilView.visibility = View.GONE
                }
                // "0" and "-1" both hide the overlay. WeChat shows the same cancel toast for
                // either value, while QQ shows an error toast for "0" and a reject toast for "-1".
                current.equals("-1", true) -> {
                    if (type == "shareWechat")
                        screenUtil.showToast(getString(R.string.share_cancel))
                    else
                        screenUtil.showToast(getString(R.string.share_reject))
                    matchUtilView.visibility = View.GONE
                }
                // "-2peer" takes the WeChat verification path whatever "share_where" says.
                current.equals("-2peer", true) -> {
                    weChatCode = i.getStringExtra("authReqCode")
                    requestWeChatVerify(weChatCode)
                }
                else -> {
                    // Any other result value only lowers the overlay, with no message.
                    matchUtilView.visibility = View.GONE
                }
            }
        }

        private fun requestQQVerify(accessToken: String) {
            // An empty or null token returns before any request is made.
            if (TextUtils.isEmpty(accessToken)) return
            val attr = HashMap<String, String?>()
            attr["accessToken"] = accessToken
            attr["deviceType"] = Build.MODEL
            webUtil.postToServer("verifyqqtoken", attr, null, true, false ,this@PhoneLoginFragment)
        }

        // Unlike the QQ path, this posts even when the code is null. The null value goes into the
        // map as is.
        private fun requestWeChatVerify(weChatCode: String?) {
            val attr = HashMap<String, String?>()
            attr["weChatCode"] = weChatCode
            attr["deviceType"] = Build.MODEL
            webUtil.postToServer("verifywechatcode", attr, null, true, false ,this@PhoneLoginFragment)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests for all three operations are cancelled, so their callbacks do not touch
        // views that no longer exist.
        webUtil.cancelRequests("getphoneverificationcode" ,"verifywechatcode", "verifyqqtoken")
    }

    override fun onDestroy() {
        super.onDestroy()

        // This uses phoneEditTv's window token after onDestroyView has already run, relying on the
        // lateinit field still holding the old view.
        val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(phoneEditTv.windowToken, 0)

        if(receiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext()).unregisterReceiver(shareReceiver)

            receiverRegistered = false
        }
    }

    /**
     * Each branch parses aJSONString with Gson into the result class for that operation. The
     * branches then either move to the next screen inside the navigator or leave for MainActivity.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val jsonParser = Gson()
        if  (aOp == "getphoneverificationcode"){
            matchUtilView.visibility = View.GONE

            val responseData = jsonParser.fromJson(
                aJSONString,
                ResultData.getPhoneCodeResult::class.java)

            // iIsRegister == 1 moves on to CodeInputFragment. Any other value shows the login
            // alert dialog instead.
            if (responseData.iIsRegister == 1) {
                val phoneNumberNew: String = phoneNumber!!
                val phoneLoginFragment = CodeInputFragment()
                //传递值
                val bundle = Bundle()
                bundle.putString("phoneNumber", phoneNumberNew)
                // The code-input screen always receives registerId -1, an empty invite code and
                // getCodeType 0 from this flow. Only the phone number changes.
                bundle.putInt("registerId", -1)
                bundle.putString("inviteCode", "")
                bundle.putInt("getCodeType", 0)
                phoneLoginFragment.arguments = bundle

                navigator!!.switchFragment(phoneLoginFragment, true, true)

            } else {
                CommonAlertDialog(requireContext(),
                                false,
                                null,
                                getString(R.string.login_sign_alertTitle),
                                getString(R.string.button_ok),
                                getString(R.string.certain)
                                ).apply {
                        // PageLoadCallback is built with this fragment and the fixed arguments
                        // true, false, -1.
                        listener = PageLoadCallback(this@PhoneLoginFragment,true,false,-1 )
                    }.show()
            }
        } else if (aOp == "verifywechatcode") {
            val responseData = jsonParser.fromJson(
                aJSONString,
                ResultData.verifyWxCodeResult::class.java)

            if (responseData.iIsRegister == 1) {
                // A registered WeChat user only reaches MainActivity if saveLogin accepts the raw
                // JSON. The host activity is then finished, so back does not return here.
                if (LoginManager.instance!!.saveLogin(aJSONString!!)) {
                    val intent = Intent ()
                    intent.setClass(requireActivity(), MainActivity::class.java)
                    startActivity(intent)
                    requireActivity().finish()
                } else {
                    // create phone register fragment
                    val registerId = responseData.iRegisterId

                    val phoneLoginFragment = PhoneRegisterFragment()
                    //传递值
                    val bundle = Bundle()
                    bundle.putInt("registerId", registerId)
                    bundle.putBoolean("isWeChat", true)
                    phoneLoginFragment.arguments = bundle

                    navigator!!.switchFragment(phoneLoginFragment, true, true)
                }
            } else {

                // create phone register fragment
                val registerId = responseData.iRegisterId

                val phoneLoginFragment = PhoneRegisterFragment()
                //传递值
                val bundle = Bundle()
                bundle.putInt("registerId", registerId)
                bundle.putBoolean("isWeChat", true)
                phoneLoginFragment.arguments = bundle

                navigator!!.switchFragment(phoneLoginFragment, true, true)
            }
        } else if (aOp == "verifyqqtoken") {
            // The QQ response is parsed with the same verifyWxCodeResult class as WeChat. It
            // follows the same login-or-register logic.
            val responseData = jsonParser.fromJson(
                aJSONString,
                ResultData.verifyWxCodeResult::class.java)

            if (responseData.iIsRegister == 1) {
                if (LoginManager.instance!!.saveLogin(aJSONString!!)) {
                    val intent = Intent ()
                    intent.setClass(requireActivity(), MainActivity::class.java)
                    startActivity(intent)
                    requireActivity().finish()
                } else {
                    // create phone register fragment
                    val registerId = responseData.iRegisterId

                    val phoneLoginFragment = PhoneRegisterFragment()
                    //传递值
                    val bundle = Bundle()
                    bundle.putInt("registerId", registerId)
                    // isWeChat = false is the only difference from the WeChat branch, and it tells
                    // PhoneRegisterFragment the account came from QQ.
                    bundle.putBoolean("isWeChat", false)
                    phoneLoginFragment.arguments = bundle

                    navigator!!.switchFragment(phoneLoginFragment, true, true)
                }
            } else {
                // create phone register fragment
                val registerId = responseData.iRegisterId
                val phoneLoginFragment = PhoneRegisterFragment()
                //传递值
                val bundle = Bundle()
                bundle.putInt("registerId", registerId)
                bundle.putBoolean("isWeChat", false)
                phoneLoginFragment.arguments = bundle

                navigator!!.switchFragment(phoneLoginFragment, true, true)
            }
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        // Every failed operation lowers the overlay so the screen becomes usable again. Message
        // display is left to ErrorHandler using the generic code and error JSON; detailErrorCode
        // and aOp are not used.
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun shouldAllowBack(): Boolean {
        // Back is handled here by navigating with the host's goBack, and returning true reports it
        // as handled.
        navigator!!.goBack()
        return true
    }

}
