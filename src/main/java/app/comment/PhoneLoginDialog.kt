/*
 * Shows a bottom-anchored dialog where the user logs in with a phone number and an SMS code.
 * Tapping get-code trims and checks the number, then posts it to the server. The reply either
 * reveals the code field with a 60-second resend countdown or offers registration. Typing six code
 * characters posts them for checking, and a saved login closes the dialog. Every request uses this
 * fragment as the WebUtil callback, which routes replies by operation name. The countdown runs on
 * a Handler against an elapsed-realtime deadline, so pausing stops the ticks and resuming
 * continues from the time left.
 */
package app.comment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.base.WebBaseFragment
import app.base.NavigationHost
import app.findpwd.LinkSpan
import app.findpwd.PhoneLoginFragment
import app.findpwd.SignInFragment
import app.invite.InviteCodeFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.ui2.CommonAlertDialog
import app.ui2.WebPageFragment
import app.util.ViewUtil
import app.util2.CommonHelper
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * 电话登入弹窗界面
 */
class PhoneLoginDialog : DialogFragment(), WebUtil.RequestCallback {
    private val logTag = PhoneLoginDialog::class.java.simpleName
    /**
     * Host used to switch fragments from the click handlers and the registration alert; it is
     * taken from the activity in onCreate.
     */
    private var navigator: NavigationHost? = null
    private lateinit var rootView: View
    private lateinit var uiUtil: ViewUtil
    private lateinit var webUtil: WebUtil
    private lateinit var phonePrefixView: TextView
    private lateinit var phoneEditText: EditText
    private lateinit var getCodeButton: Button
    private lateinit var agreementCheckBox: CheckBox
    private lateinit var codeEditText: EditText
    private lateinit var codeTimeButton: Button
    private lateinit var loadingView: View
    /**
     * Trimmed number saved once get-code validation passes; the resend, code-check and invite-code
     * paths all reuse it.
     */
    private var mobileNumber: String? = null
    /**
     * Set when ticking must end, either on pause or when the countdown expires; countdownTicker
     * reads it to decide whether to post itself again.
     */
    private var stopped = false
    /**
     * Created lazily by updateCountdown, so it stays null until a countdown first starts.
     */
    private var countdownHandler: Handler? = null
    /**
     * Countdown length in milliseconds, that is 60 seconds.
     */
    private val countdownMillis = 60000
    /**
     * Elapsed-realtime deadline of the current countdown; -1 means no countdown is running and the
     * resend button should be offered.
     */
    private var countdownEndTime = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (navigator == null) {
            // The host activity must implement NavigationHost or be null; otherwise this cast
            // throws.
            navigator = activity as NavigationHost?
        }
        // 设置为无标题
        setStyle(STYLE_NO_TITLE, R.style.DialogNoEdge)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        //隐藏软键盘
        val imm = CommonHelper.getSystemServiceFromEdit(requireContext(), "context",
            phoneEditText, "focusView", "input_method",
            "null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
                as InputMethodManager
        // Uses the phone field's window token to close any keyboard still open when the view goes
        // away.
        imm.hideSoftInputFromWindow(phoneEditText.windowToken, 0)
    }

    override fun onPause() {
        super.onPause()
        stopped = true
        // Stops the ticker while paused; countdownEndTime is kept, so onResume can restart the
        // countdown with the right remaining time.
        countdownHandler?.removeCallbacks(countdownTicker)
    }

    @SuppressLint("ClickableViewAccessibility", "InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        uiUtil = ViewUtil(context)
        webUtil = WebUtil(null)
        // DialogFragment creates its dialog in onCreateDialog before onCreateView, so it is
        // present here.
        val rootDialog = dialog!!
        rootDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rootDialog.setCanceledOnTouchOutside(true)
        isCancelable = true
        // 允许取消弹窗
        dialog?.setCancelable(true)
        // Kept in rootView so submitVerificationCode can take its window token and clear focus;
        // the view returned below is the inner root panel.
        rootView = inflater.inflate(R.layout.phone_login_dialog, null)

        // 背景主布局
        var rootPanel = rootView.findViewById<View>(R.id.root)
        // 标题BORD
        var viewEle = rootPanel.findViewById<View>(R.id.titleBodrder)
        uiUtil.setViewSize(viewEle, 720, 80)
        // 标题文字
        var textViewEle = rootPanel.findViewById<TextView>(R.id.title)
        uiUtil.setScaledTextSize(textViewEle, 60f)
        uiUtil.setMarginsScaled(textViewEle, 15, 100, 15, -1)
        // 电话输入项目
        viewEle = rootPanel.findViewById(R.id.phoneEdit)
        uiUtil.setViewSize(viewEle, -1, 90)
        uiUtil.setMarginsScaled(viewEle, -1, 32, -1, -1)
        // 电话区号
        phonePrefixView = rootPanel.findViewById(R.id.detailLogin_86Tv)
        uiUtil.setScaledTextSize(phonePrefixView, 28f)
        // 电话号码
        phoneEditText = rootPanel.findViewById(R.id.detailLogin_phoneEditTv)
        uiUtil.setScaledTextSize(phoneEditText, 28f)
        uiUtil.setMarginsScaled(phoneEditText, 15, -1, 15, -1)
        // 清除编辑框
        var clearButtonEle = rootPanel.findViewById<Button>(R.id.clearBtn)
        uiUtil.setViewSize(clearButtonEle, 50, 50)
        clearButtonEle.setOnClickListener(clickListener)
        // 获取验证码按钮
        getCodeButton = rootPanel.findViewById(R.id.detailLogin_getVeriCodeBtn)
        uiUtil.setViewSize(getCodeButton, -1, 90)
        uiUtil.setMarginsScaled(getCodeButton, -1, 50, -1, -1)
        getCodeButton.setOnClickListener(clickListener)
        // 倒计时按钮
        codeTimeButton = rootPanel.findViewById(R.id.detailLogin_codeTimeBtn)
        uiUtil.setScaledTextSize(codeTimeButton, 28f)
        codeTimeButton.setOnClickListener(clickListener)
        // 验证码输入框
        codeEditText = rootPanel.findViewById(R.id.detailLogin_codeEditTv)
        uiUtil.setScaledTextSize(codeEditText, 28f)
        uiUtil.setViewSize(codeEditText, -1, 80)
        uiUtil.setPaddingScaled(codeEditText, 15, 5, 200, 5)
        uiUtil.setMarginsScaled(codeEditText, -1, 32, 15, -1)
        // 触发键盘尾部事件
        codeEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // Inside this lambda, this still refers to the dialog fragment, so the same entry
                // point as the text watcher is used.
                submitVerificationCode(this)
                true
            } else {
                false
            }
        }
        // 验证码输入框行动
        codeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val textLength = s.toString().length
                // Submits automatically once six characters are typed. The raw length counts
                // spaces, but submitVerificationCode trims and checks again.
                if (textLength >= 6) {
                    submitVerificationCode(this@PhoneLoginDialog)
                }
            }
        })
        // 切换密码登入按钮
        val pwdButtonEle = rootPanel.findViewById<Button>(R.id.loginWithPwd)
        uiUtil.setScaledTextSize(pwdButtonEle, 28f)
        pwdButtonEle.setOnClickListener(clickListener)
        // 同意清单
        agreementCheckBox = rootPanel.findViewById(R.id.detailLogin_agreenCheckBtn)
        uiUtil.setViewSize(agreementCheckBox, 70, 70)
        agreementCheckBox.visibility = View.GONE
        // 同意内容文字
        textViewEle = rootPanel.findViewById(R.id.terms)
        uiUtil.setScaledTextSize(textViewEle, 28f)
        textViewEle.minHeight = uiUtil.scale(65)
        val str = SpannableString(getString(R.string.phoneagreenment_word))
        // Characters 7 to 10 and 12 to 15 of the agreement string become links that open the two
        // terms pages; the same ranges are coloured below.
        str.setSpan(LinkSpan(TermsLinkListener(0, this)),
            7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        str.setSpan(LinkSpan(TermsLinkListener(1, this)),
            12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        str.setSpan(ForegroundColorSpan(Color.parseColor("#2780A8")),
            7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        str.setSpan(ForegroundColorSpan(Color.parseColor("#2780A8")),
            12, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textViewEle.text = str
        // Needed so taps on the LinkSpan ranges are delivered as clicks instead of being ignored
        // by the TextView.
        textViewEle.movementMethod = LinkMovementMethod.getInstance()
        // 其他登录方式
        textViewEle = rootPanel.findViewById(R.id.logininByOther)
        uiUtil.setScaledTextSize(textViewEle, 28f)
        uiUtil.setMarginsScaled(textViewEle, -1, 32, 32, -1)
        textViewEle.setOnClickListener(clickListener)
        // 返回按钮
        clearButtonEle = rootPanel.findViewById(R.id.backBtn)
        uiUtil.setViewSize(clearButtonEle, 64, 64)
        uiUtil.setDrawableBackground(requireContext(), clearButtonEle,
            R.drawable.lock_btn)
        uiUtil.setMarginsScaled(clearButtonEle, 32, 32, -1, -1)
        clearButtonEle.setOnClickListener(clickListener)
        // 加载界面
        loadingView = rootPanel.findViewById(R.id.detailLogin_matchUtilView)
        // Consumes every touch on the loading view, so taps cannot reach views behind it while a
        // request is pending.
        loadingView.setOnTouchListener(TouchConsumer)
        // 手指触摸背景时触发事件
        rootPanel.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.hideSoftInputFromWindow(phoneEditText.windowToken, 0)
            }
            // Returns false so the touch still reaches child views after the keyboard is hidden.
            false
        }
        // 触发键盘尾部事件
        phoneEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Pressing Done on the keyboard runs the same validation and request as tapping
                // the get-code button.
                getCodeButton.performClick()
                true
            } else {
                false
            }
        }
        return rootPanel
    }

    /**
     * 点击事件监听器
     */
    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            // 返回按钮
            R.id.backBtn -> {
                dismiss()
                // 切换登陆按钮
            }R.id.logininByOther -> {
                var f: WebBaseFragment = PhoneLoginFragment()
                // 切换到登录页面
                navigator!!.switchFragment(f, true, true)
                dismiss()
                // 清除编辑框
            }R.id.clearBtn -> {
                phoneEditText.setText("")
                // 获取验证码按钮
            }R.id.detailLogin_getVeriCodeBtn -> {
                // 清除焦点
                phoneEditText.clearFocus()
                // 获取用户输入的数据
                val inputNumber = phoneEditText.text.toString()
                // The loop drops leading and trailing characters with code 32 or lower. For "  138
                // ", st moves to 2, et falls from 5 to 4, and "138" remains. Input that is empty
                // or all spaces ends with st > et, which gives an empty string.
                var st = 0
                var et = inputNumber.length - 1
                // 清除字符前后两端的空字符
                var bStart = false
                while (et >= st) {
                    val isSpace = inputNumber[if (bStart) et else st].toInt() <= 32
                    if (bStart) {
                        if (!isSpace) break
                        et--
                    } else {
                        if (!isSpace) {
                              bStart = true
                        } else {
                            st++
                        }
                    }
                }
                this@PhoneLoginDialog.mobileNumber = inputNumber.subSequence(st, et + 1)
                    .toString()     // 弹出错误提示
                // Any trimmed number shorter than 11 characters, including an empty one, shows a
                // toast and sends nothing.
                if (this.mobileNumber!!.isEmpty() || mobileNumber!!.length < 11) {
                    uiUtil.showToast(getString(R.string.phone_number_undersize))
                    return@OnClickListener
                }
                // The value returned by the helper is used as the request parameter map, and the
                // mobile number is added to it.
                val params = CommonHelper.setViewVisibility(loadingView, View.VISIBLE)
                params["mobile"] = this@PhoneLoginDialog.mobileNumber!!.toString()
                webUtil.postToServer("getphoneverificationcode", params, null, true,
                    false, this@PhoneLoginDialog)
                // 倒计时按钮项目
            }R.id.detailLogin_codeTimeBtn -> {
                // Clears the old code before asking for a new SMS; an empty field stays below the
                // auto-submit length.
                codeEditText.setText(null)
                val params = CommonHelper.setViewVisibility(loadingView, View.VISIBLE)
                params["mobile"] = this@PhoneLoginDialog.mobileNumber
                webUtil.postToServer("resendsms", params, null, true, false,
                    this@PhoneLoginDialog)
                // 切换密码登入按钮
            }R.id.loginWithPwd -> {
                var f: WebBaseFragment = SignInFragment()
                // 切换到密码登录页面
                navigator!!.switchFragment(f, true, true)
                dismiss()
            }

        }
    }

    class TouchConsumer {
        /**
         * The companion object is the listener itself, so the class name can be passed directly to
         * setOnTouchListener; returning true marks each touch as handled.
         */
        companion object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return true
            }
        }
    }

    /**
     * 点击触发内部类
     */
    class TermsLinkListener(private val type: Int, private val dialog: PhoneLoginDialog
    ) : View.OnClickListener {
        /**
         * Type 0 opens the user terms page and type 1 the privacy page, each in ModalActivity.
         * Each gets the fragment class name and an argument built from a title string and a page
         * address.
         */
        override fun onClick(v: View?) {
            when (type) {
                0 -> {
                    val intent = Intent()
                    intent.setClass(dialog.requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment",
                        WebPageFragment::class.qualifiedName)
                    intent.putExtra("argument",
                        WebPageFragment.newInstance(dialog.getString(R.string.terms_user),
                            "http://www.app-host.example/terms/user.htm"))
                    dialog.startActivity(intent)
                }
                1 -> {
                    val intent = Intent()
                    intent.setClass(dialog.requireActivity(), ModalActivity::class.java)

                    intent.putExtra("contentFragment",
                        WebPageFragment::class.qualifiedName)
                    intent.putExtra("argument",
                        WebPageFragment.newInstance(dialog.getString(R.string.terms_privacy),
                            "http://www.app-host.example/terms/privacy.htm"))
                    dialog.startActivity(intent)
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * 提交验证码
     */
    private fun submitVerificationCode(dialog: PhoneLoginDialog) {
        // Hides the keyboard and clears focus before validating, so the field loses focus whether
        // the call came from the IME action or the text watcher.
        val imm = CommonHelper.getSystemServiceChecked(dialog.requireContext(), "context",
            dialog.rootView, "focusView", "input_method",
            "null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
                as InputMethodManager
        imm.hideSoftInputFromWindow(dialog.rootView.windowToken, 0)
        dialog.rootView.clearFocus()
        var st = 0
        var et = dialog.codeEditText.text.toString().length - 1
        var bStart = false
        val code = dialog.codeEditText.text.toString()
        while (et >= st) {
            val isSpace = code[if (bStart) et else st].toInt() <= 32
            if (bStart) {
                if (!isSpace) break
                et--
            } else {
                if (!isSpace) {
                    bStart = true
                } else {
                    st++
                }
            }
        }
        val strCode = code.subSequence(st, et + 1).toString()
        // Rejects codes under six characters after trimming. Otherwise the field is disabled so
        // further edits cannot resubmit while the check is pending; onError re-enables it.
        if (strCode.isEmpty() || strCode.length < 6) {
            dialog.uiUtil.showToast(dialog.getString(R.string.please_input_validation_code))
        } else {
            dialog.codeEditText.isEnabled = false
            val params = CommonHelper.setViewVisibility(dialog.loadingView, View.VISIBLE)
            params["mobile"] = dialog.mobileNumber
            params["verificationCode"] = strCode
            params["deviceType"] = Build.MODEL
            // The request also sends the device model and a fixed registerId of "-1" along with
            // the mobile number and code.
            params["registerId"] = "-1"
            dialog.webUtil.postToServer("checkverificationcode", params, null, true,
                false, dialog)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), theme)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * 请求成功后回复
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val parser = Gson()
        // Hidden on every successful reply, whichever operation it answers.
        loadingView.visibility = View.GONE
        if (aOp.equals("getphoneverificationcode")) {
            loadingView.visibility = View.GONE
            val result: ResultData.getPhoneCodeResult = parser.fromJson(aJSONString,
                ResultData.getPhoneCodeResult::class.java)
            // An iIsRegister of 1 swaps the get-code button for the countdown button and code
            // field. The deadline is set 60 s ahead, and the countdown button's paint flags are
            // reset to those of the prefix label.
            if (result.iIsRegister == 1) {
                getCodeButton.visibility = View.GONE
                codeTimeButton.visibility = View.VISIBLE
                codeEditText.visibility = View.VISIBLE
                countdownEndTime = SystemClock.elapsedRealtime() + countdownMillis
                val paint = codeTimeButton.paint
                paint.flags = phonePrefixView.paintFlags
                updateCountdown()
                codeEditText.requestFocus()
            } else {
                // For any other value, an alert offers registration. Confirming opens the
                // invite-code page for the saved number and closes this dialog, while cancelling
                // does nothing.
                val dlg = CommonAlertDialog(requireContext(), false,
                    null, getString(R.string.login_sign_alertTitle),
                    getString(R.string.immediate_registration),
                    getString(R.string.certain))
                dlg.listener = object : CommonAlertDialog.AlertClickListener {
                    override fun onConfirm() {
                        var f: InviteCodeFragment = InviteCodeFragment.newInstance(
                            mobileNumber!!, -1, 1)
                        // 切换到邀请码页面
                        navigator!!.switchFragment(f, true, true)
                        dismiss()
                    }

                    override fun onCancel() {
                    }
                }
                dlg.show()
            }
        } else if (aOp.equals("checkverificationcode")) {
            // The dialog closes only if LoginManager reports that the login reply was saved;
            // otherwise it stays open with the code field disabled.
            if (LoginManager.instance!!.saveLogin(aJSONString!!)) {
                dismiss()
            }
        } else if (aOp.equals("resendsms")) {
            // A resent SMS re-enables code entry and restarts the full 60-second countdown.
            codeEditText.isEnabled = true
            countdownEndTime = SystemClock.elapsedRealtime() + countdownMillis
            val paint = codeTimeButton.paint
            paint.flags = phonePrefixView.paintFlags
            updateCountdown()
        }
    }

    /**
     * 请求失败触发回复
     */
    override fun onError(
        aOp: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?
    ) {
        loadingView.visibility = View.GONE
        // Clearing the field empties it without auto-submitting, since the watcher needs six
        // characters. Re-enabling it lets the user enter a code again after any failed request.
        codeEditText.setText(null)
        codeEditText.isEnabled = true
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    private val countdownTicker: Runnable = object : Runnable {
        override fun run() {
            val currentRealtime = SystemClock.elapsedRealtime()
            // Remaining whole seconds are truncated: 59,400 ms left shows 59, and anything under
            // 1,000 ms counts as 0 and ends the countdown.
            val iCurrentReminTime = ((countdownEndTime - currentRealtime) / 1000).toInt()
            // At zero the deadline resets to -1 and stopped is set, so the check below skips
            // reposting and the button switches to the enabled resend text.
            if (iCurrentReminTime <= 0) {
                // stop countdown
                countdownEndTime = -1
                stopped = true
                countdownHandler?.removeCallbacks(this)

                // Change to re-send
                codeTimeButton.isEnabled = true
                codeTimeButton.text = getString(R.string.send_again)
                uiUtil.underlineText(codeTimeButton)
            } else {
                codeTimeButton.text = getString(R.string.send_again_time, iCurrentReminTime)
            }
            if (stopped) {
                return
            }
            // Schedules the next tick one second later; a pause clears this through
            // removeCallbacks in onPause.
            countdownHandler!!.postDelayed(this, 1000)
        }
    }

    /**
     * 更新计时器
     */
    fun updateCountdown() {
        // With no deadline the button shows the enabled resend text. Otherwise ticking restarts
        // from the stored deadline, so time spent paused still counts down.
        if (countdownEndTime == -1L) {
            codeTimeButton.isEnabled = true
            codeTimeButton.text = getString(R.string.send_again)
            uiUtil.underlineText(codeTimeButton)
        } else {
            if (countdownHandler == null) {
                countdownHandler = Handler()
            }
            codeTimeButton.isEnabled = false
            stopped = false
            // Removing first keeps only one ticker queued even if this runs several times, for
            // example from onResume and onSuccess.
            countdownHandler!!.removeCallbacks(countdownTicker)
            countdownHandler!!.post(countdownTicker)
        }
    }

    override fun onResume() {
        super.onResume()
        var window = dialog!!.window
        if (window != null) {
            window.decorView.setPadding(0, 0, 0, 0)
            // Clears the decor padding and places the window at the bottom of the screen.
            window.setGravity(Gravity.BOTTOM)
        }
        // Restarts or restores the countdown display after a pause.
        updateCountdown()
    }
}
