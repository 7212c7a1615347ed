/*
 * Collects a six-character verification code for a phone number, posts it to the server with the
 * device model, registerId and invitation code, and on success saves the login and replaces the
 * host activity with MainActivity. A resend button stays disabled during a countdown: a Handler
 * re-posts countDownRunnable once a second, checking it against expireTime, a deadline on the
 * elapsedRealtime clock. The countdown starts in onResume, stops in onPause and restarts when a
 * resend reply carries a new expiry. While a request is pending, matchUtilView covers the screen
 * and swallows touches, and either callback hides it again. onDestroyView cancels all four request
 * operations this fragment issues.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.util.TimeUtil
import com.google.gson.Gson
import com.wt.vote.MainActivity
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.widget.SixPwdEditView

class CodeInputFragment: WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback{
    private var phoneNumber: String? = null//手机号
    private var verificationCode: String? = null//用户输入的验证码
    private lateinit var rootView: View
    private lateinit var codeTimeBtn: Button
    private lateinit var naviTitleTv: TextView
    private lateinit var matchUtilView: View
    private var callback: NavigationHost? = null//Fragment交互接口
    private lateinit var mCodeEditView: SixPwdEditView
    private var handler: Handler? = null
    private var countDownStopped = false
    private val TAG = CodeInputFragment::class.java.simpleName
    /**
     * Deadline in elapsedRealtime milliseconds; -1 means no countdown is running and resending is
     * allowed.
     */
    private var expireTime: Long = -1//绝对到期时间
    /**
     * Used only when registerId is not -1: 2 selects the verifywechatphone resend, any other value
     * selects verifyqqphone.
     */
    private var getCodeType: Int = 0
    /**
     * A value of -1 makes a resend use the plain resendsms operation.
     */
    private var registerId = DEFAULT_CODE
    private var inviteCode: String? = ""
    private val countDownDuration = 60000//重新发送倒数毫秒数

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (callback == null) {
            callback = activity as NavigationHost?
        }
        if (arguments != null) {
            phoneNumber = requireArguments().getString("phoneNumber")
            getCodeType = requireArguments().getInt("getCodeType")
            registerId = requireArguments().getInt("registerId")
            inviteCode = requireArguments().getString("inviteCode")
        }
        // Treats a code as just sent when the fragment is created, so the first onResume shows
        // about 60 seconds before a resend is possible.
        expireTime = SystemClock.elapsedRealtime() + countDownDuration//默认宣布倒数开始
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_findpwd_inputcode, container, false).also {
                rootView = it
                val naviLeftBtn = rootView.findViewById<Button>(R.id.findpwd_navi_submit_btn)
                screenUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.icon_arrow_back)
                screenUtil.setViewSize(naviLeftBtn, 46, 72)
                screenUtil.setMarginsScaled(naviLeftBtn, 32, 32, 32, -1)
                naviLeftBtn.setOnClickListener(this)
                naviTitleTv = rootView.findViewById<TextView>(R.id.findpwd_navi_title)
                screenUtil.setScaledTextSize(naviTitleTv, 60f)
                screenUtil.setMarginsScaled(naviTitleTv, 104, 82, 15, -1)
                mCodeEditView = rootView.findViewById<SixPwdEditView>(R.id.findpwd_code_edittext)
                screenUtil.setViewSize(mCodeEditView, 480, 80)
                screenUtil.setMarginsScaled(mCodeEditView, -1, 32, -1, -1)
                codeTimeBtn = rootView.findViewById<Button>(R.id.findpwd_code_resend_btn)
                screenUtil.setScaledTextSize(codeTimeBtn, 25f)
                codeTimeBtn.setOnClickListener(this)
                matchUtilView = rootView.findViewById<View>(R.id.findpwd_inputcode_matchutil)
                matchUtilView.setOnTouchListener(TouchBlockListener())

                // Lets the keyboard's Go action submit the code, and reports any other action as
                // unhandled.
                mCodeEditView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            submitCode()//用户点Go后提交
                            return true
                        }
                        return false
                    }
                })
                mCodeEditView.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable) {
                        val textLength = editable.toString().length
                        // Submits as soon as six characters are present. Clearing the field with
                        // setText(null) gives length 0, so it never triggers a submit.
                        if (textLength >= 6) {
                            submitCode()
                        }
                    }

                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    }
                })//用户每填一个字就检查一次，有6个字了就去提交
            }

    /**
     * Hides the keyboard, trims the entered text and either shows a toast for a code shorter than
     * six characters or posts it as checkverificationcode. The reply comes back through onSuccess
     * or onError.
     */
    private fun submitCode() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//用户填完后，收起键盘
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        verificationCode = mCodeEditView.text.toString().trim { it <= ' ' }
        if (verificationCode!!.isEmpty() || verificationCode!!.length < 6) {
            //无效的验证码
            screenUtil.showToast(getString(R.string.alert_invalid_phone_code))
        } else {//合法验证码，送到服务端

            // The overlay blocks further taps until onSuccess or onError hides it.
            matchUtilView.visibility = View.VISIBLE
            val map = HashMap<String, String?>()
            map.put("mobile", phoneNumber)
            map.put("verificationCode", verificationCode)
            map.put("deviceType", Build.MODEL)
            map.put("registerId", registerId.toString())
            map.put("invitationCode", inviteCode)
            webUtil.postToServer("checkverificationcode", map, null, true, false, this)
        }

    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility = View.GONE
        val gson = Gson()
        if (aOp == "checkverificationcode") {
            // MainActivity is started only when saveLogin returns true. Finishing the current
            // activity afterwards keeps Back from returning to this screen. If it returns false,
            // only the overlay is hidden.
            val isSuccess = LoginManager.instance!!.saveLogin(aJSONString!!)
            if (isSuccess) {
                val intent = Intent()
                intent.setClass(requireActivity(), MainActivity::class.java)
                startActivity(intent)
                requireActivity().finish()
            }
        } else if (aOp == "verifywechatphone" || aOp == "resendsms" || aOp == "verifyqqphone") {
            val result = gson.fromJson(aJSONString, ResultData.resendCodeReult::class.java)
            // Lets the user type again after a resend.
            mCodeEditView.isEnabled = true
            val expireDate = TimeUtil.parseDate(result.iExpiryTime, null)
            // Turns the server's wall-clock expiry into an elapsedRealtime deadline. For example,
            // an expiry 45 s after System.currentTimeMillis() gives elapsedRealtime() + 45000, so
            // later changes to the device clock do not shift the countdown. An expiry that cannot
            // be parsed falls back to 60 s.
            expireTime = if (expireDate == null) SystemClock.elapsedRealtime() + countDownDuration else SystemClock.elapsedRealtime() + (expireDate.time - System.currentTimeMillis())
            codeTimeBtn.paint.flags = naviTitleTv.paintFlags
            startCountDown()
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // Clearing the field makes the user retype the code after any failed request.
        mCodeEditView.setText(null)//有错立刻清空编辑框
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webUtil.cancelRequests("checkverificationcode", "resendsms", "verifywechatphone", "verifyqqphone")
    }

    override fun onClick(view: View) {
        val id = view.id
        when (id) {
            // Back delegates navigation to the host activity, which onCreate cast to
            // NavigationHost.
            R.id.findpwd_navi_submit_btn -> callback!!.goBack()
            R.id.findpwd_code_resend_btn -> {
                mCodeEditView.setText(null)
                // Covers the screen so the resend cannot be tapped again while the request is in
                // flight.
                matchUtilView.visibility = View.VISIBLE//遮挡防止重发
                val map = HashMap<String, String?>()
                map.put("mobile", phoneNumber)
                val url_resend: String
                // Example: registerId -1 posts resendsms with only the mobile number. registerId 5
                // with getCodeType 2 posts verifywechatphone with the mobile number, registerId
                // and device model.
                if (registerId == -1) {
                    url_resend = "resendsms"
                } else {
                    map.put("registerId", "" + registerId)
                    map.put("deviceType", Build.MODEL)
                    url_resend = if (getCodeType == 2) "verifywechatphone" else "verifyqqphone"
                }

                webUtil.postToServer(url_resend, map, null, true, false, this)
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Focus goes to the code field first, and the keyboard is shown in a callback posted 5 ms
        // later on that view.
        mCodeEditView.requestFocus();//请求编辑框获取焦点，这样就可以唤起键盘
        mCodeEditView.postDelayed({
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(mCodeEditView, InputMethodManager.SHOW_IMPLICIT)
        }, 5)
        // Because expireTime is absolute, time spent paused still counts, so resuming shows the
        // time that is really left.
        startCountDown()
    }

    override fun onPause() {
        super.onPause()

        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager//收起键盘
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        // The flag stops a tick that is already running from re-posting itself, and
        // removeCallbacks drops a tick that is still queued.
        countDownStopped = true//停止handler提交
        handler?.removeCallbacks(countDownRunnable)
    }

    private fun startCountDown() {
        // With no deadline, the button is restored straight away and no Handler work is started.
        if (expireTime == -1L) {
            codeTimeBtn.isEnabled = true//直接让它允许点击来重新发送验证码
            codeTimeBtn.text = getString(R.string.code_resend_text)//回到未发送时的文字
            screenUtil.underlineText(codeTimeBtn)
        } else {
            if (handler == null) {
                handler = Handler()
            }
            countDownStopped = false
            codeTimeBtn.isEnabled = false
            // Removing before posting keeps a repeated call from starting a second chain of ticks
            // on the same Handler.
            handler!!.removeCallbacks(countDownRunnable)
            handler!!.post(countDownRunnable)
        }
    }

    private val countDownRunnable = object : Runnable {
        override fun run() {
            val currentTime = SystemClock.elapsedRealtime()
            // Integer division truncates toward zero. For example, 59500 ms left shows 59, and 800
            // ms left gives 0, which ends the countdown up to a second early.
            val iCurrentReminTime = ((expireTime - currentTime) / 1000).toInt()
            if (iCurrentReminTime <= 0) {
                // Resetting to -1 makes a later startCountDown, such as on the next onResume,
                // enable the button instead of counting again.
                expireTime = -1
                countDownStopped = true
                handler?.removeCallbacks(this)
                codeTimeBtn.isEnabled = true//允许点击来重新发送验证码
                codeTimeBtn.text = getString(R.string.code_resend_text)//回到未发送时的文字
                screenUtil.underlineText(codeTimeBtn)
            } else {
                codeTimeBtn.text = getString(R.string.code_resend_delay, iCurrentReminTime)
            }
            // Re-posts itself every 1000 ms until the deadline passes or onPause sets the flag.
            if (!countDownStopped) {
                handler!!.postDelayed(this, (1 * 1000).toLong())
            }
        }
    }

    //全覆盖视图，点它没有反应
    private class TouchBlockListener : View.OnTouchListener {
        /**
         * Returning true consumes every touch, so views under the overlay receive none while it is
         * visible.
         */
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            return true
        }
    }

    companion object {
        /**
         * Default registerId when no argument is given. Because it is not -1, a resend then takes
         * the verifywechatphone or verifyqqphone path.
         */
        const val DEFAULT_CODE = 0

        @JvmStatic
        fun newInstance(phoneNumber: String?, registerId: Int, inviteCode: String?, codeType: Int): CodeInputFragment {
            val codeFrag = CodeInputFragment()
            val args = Bundle()
            args.putString("phoneNumber", phoneNumber)
            args.putInt("registerId", registerId)
            args.putString("inviteCode", inviteCode)
            args.putInt("getCodeType", codeType)
            codeFrag.arguments = args
            return codeFrag
        }
    }
}
