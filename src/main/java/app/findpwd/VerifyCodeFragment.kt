/*
 * Shows the screen where the user types a six-digit SMS code for a password reset and can ask for
 * a new one. The code view submits by itself once six characters are typed or the IME Go action
 * fires; submitCode trims the text, checks its length and posts checkpasswordverificationcode, and
 * a success opens ResetPasswordFragment with the same phone. A Handler-driven countdown against
 * endTime keeps the resend button disabled until the deadline passes, and a resendsms reply resets
 * endTime from the server's expiry time. matchUtilView covers the screen while a request is in
 * flight and both callbacks hide it.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextPaint
import android.text.TextWatcher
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
import app.util.TimeUtil
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.widget.SixPwdEditView

class VerifyCodeFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {
    private lateinit var rootView: View
    private lateinit var mCodeEditView: SixPwdEditView
    private lateinit var codeTimeBtn: Button
    private lateinit var naviTitleTv: TextView
    private val TAG = VerifyCodeFragment::class.java.simpleName
    private lateinit var matchUtilView: View
    private var phoneNumber: String? = null
    /**
     * Resend wait in milliseconds: 60 * 1000 = 60000, i.e. 60 seconds.
     */
    private val countdownMillis = 60 * 1000
    /**
     * Deadline on the elapsedRealtime clock; -1 means no countdown runs and the resend button is
     * enabled.
     */
    private var endTime = -1L
    private var handler: Handler? = null
    private var callback: NavigationHost? = null
    /**
     * Set in onPause and when the countdown ends, so countdownRunnable stops reposting itself.
     */
    private var countdownStopped = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            // The hosting activity must implement NavigationHost or the cast throws; callback is
            // later used with !! for back and forward navigation.
            callback = activity as NavigationHost?
        }
        val bundle = requireArguments()
        phoneNumber = bundle.getString("phone")
        // The countdown starts at creation, so the resend button begins disabled for 60 seconds.
        endTime = SystemClock.elapsedRealtime() + countdownMillis
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_verify, container, false)
        val naviLeftBtn = rootView.findViewById<Button>(R.id.id_verifyMain_naviLeftBtn)
        getScreenUtil().setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.common_blueback_white_pic)
        getScreenUtil().setViewSize(naviLeftBtn, 46, 72)
        getScreenUtil().setMarginsScaled(naviLeftBtn, 32, 32, 32, -1)
        naviLeftBtn.setOnClickListener(this)
        naviTitleTv = rootView.findViewById(R.id.id_verifyMain_naviTitleTv)
        getScreenUtil().setScaledTextSize(naviTitleTv, 60f)
        getScreenUtil().setMarginsScaled(naviTitleTv, 120, 82, 15, -1)
        mCodeEditView = rootView.findViewById(R.id.id_verifyMain_codeEditView)
        getScreenUtil().setViewSize(mCodeEditView, 480, 80)
        getScreenUtil().setMarginsScaled(mCodeEditView, -1, 32, -1, -1)
        codeTimeBtn = rootView.findViewById(R.id.id_verifyMain_codeTimeBtn)
        getScreenUtil().setScaledTextSize(codeTimeBtn, 25f)
        codeTimeBtn.setOnClickListener(this)
        matchUtilView = rootView.findViewById(R.id.id_verifyMain_matchUtilView)
        // matchUtilView consumes all touches, so making it visible blocks the screen during
        // requests.
        matchUtilView.setOnTouchListener(TouchBlocker.instance)
        // Go submits and consumes the action; any other action returns false so default handling
        // applies.
        mCodeEditView.setOnEditorActionListener(TextView.OnEditorActionListener { view, i, keyEvent ->
            val b = false
            if (i == EditorInfo.IME_ACTION_GO) {
                submitCode()
                return@OnEditorActionListener true
            }
            b
        })
        mCodeEditView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(s: Editable) {
                val code = s.toString()
                val length = code.length
                // setText(null) in the callbacks also lands here with length 0, which does not
                // submit.
                if (length >= 6) {
                    submitCode()
                }
            }
        })
        return rootView
    }

    // Consumes every touch so the views underneath can't be used while it is shown
    class TouchBlocker : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            return true
        }

        companion object {
            val instance: TouchBlocker = TouchBlocker()
        }
    }

    /**
     * Hides the keyboard, trims the entered code and posts it for checking only when at least six
     * characters remain.
     */
    private fun submitCode() {
        val inputManager = requireContext().getSystemService("input_method") as InputMethodManager
        inputManager.hideSoftInputFromWindow(rootView.windowToken, 0) //强制隐藏键盘
        rootView.clearFocus()
        val str = mCodeEditView.text.toString()
        var i = 0
        var length = str.length - 1
        var z = false
        // trim leading and trailing whitespace/control characters
        while (i <= length) {
            // z turns true at the first non-blank character from the left; after that length moves
            // leftwards past trailing blanks. Example: " 123456 " ends with i=1 and length=6, so
            // the substring is 123456.
            val c = if (!z) str[i] else str[length]
            val b = c <= ' '
            if (!z) {
                if (!b) {
                    z = true
                } else {
                    i++
                }
            } else {
                if (!b) {
                    break
                }
                length--
            }
        }
        val substring = str.subSequence(i, length + 1).toString()
        // Empty and short codes both get the same too-short message.
        if (substring.isEmpty()) {
            getScreenUtil().showToast(getString(R.string.code_too_short))
        } else if (substring.length < 6) {
            getScreenUtil().showToast(getString(R.string.code_too_short))
        } else {
            matchUtilView.visibility = View.VISIBLE
            val requestMap: MutableMap<String, String?> = HashMap()
            requestMap["mobile"] = phoneNumber
            requestMap["verificationCode"] = substring
            // The reply comes back to this fragment's onSuccess or onError.
            webUtil.postToServer("checkpasswordverificationcode", requestMap, null, true, false, this)
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.id_verifyMain_naviLeftBtn) {
            callback!!.goBack()
        } else if (id == R.id.id_verifyMain_codeTimeBtn) {
            // The code is cleared before resending; the text listener sees empty text and does not
            // submit.
            mCodeEditView.setText(null)
            matchUtilView.visibility = View.VISIBLE
            val requestMap: MutableMap<String, String?> = HashMap()
            requestMap["mobile"] = phoneNumber!!
            webUtil.postToServer("resendsms", requestMap, null, true, false, this)
        }
    }

    override fun onResume() {
        super.onResume()
        mCodeEditView.requestFocus()
        // Restarts the ticker if a deadline is set, otherwise shows the resend button enabled.
        updateCountdown()
    }

    override fun onPause() {
        super.onPause()
        val manager = requireContext().getSystemService("input_method") as InputMethodManager
        manager.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        countdownStopped = true
        // The ticker stops while paused; onResume reposts it and recomputes the seconds left from
        // endTime.
        handler?.removeCallbacks(countdownRunnable)
    }

    /**
     * With a deadline, it disables the resend button and posts the ticker, removing any pending
     * post first so only one chain of ticks runs. Without one, it enables and underlines the
     * button.
     */
    private fun updateCountdown() {
        if (endTime != -1L) {
            if (handler == null) {
                handler = Handler()
            }
            countdownStopped = false
            codeTimeBtn.isEnabled = false
            handler!!.removeCallbacks(countdownRunnable)
            handler!!.post(countdownRunnable)
        } else {
            codeTimeBtn.isEnabled = true
            codeTimeBtn.text = getString(R.string.forget_btn_code)
            val screenUtil = getScreenUtil()
            screenUtil.underlineText(codeTimeBtn)
        }
    }

    private val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            val nowTime = SystemClock.elapsedRealtime()
            // Whole seconds left, truncated: 59500 ms remaining shows 59.
            val countDown = ((endTime - nowTime) / 1000).toInt()
            // At zero or below the countdown ends: endTime goes back to -1 and the button becomes
            // usable again.
            if (countDown <= 0) {
                endTime = -1
                countdownStopped = true
                handler?.removeCallbacks(this)
                codeTimeBtn.isEnabled = true
                codeTimeBtn.text = getString(R.string.forget_btn_code)
                var screenUtil = getScreenUtil()
                screenUtil.underlineText(codeTimeBtn)
            } else {
                codeTimeBtn.text = getString(R.string.forget_btn_code_waite, countDown)
            }
            if (!countdownStopped) {
                // Ticks once a second until stopped.
                handler!!.postDelayed(this, 1000)
            }
        }
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        var jsonParser = Gson()
        if ("checkpasswordverificationcode" == aOp) {
            matchUtilView.visibility = View.GONE
            mCodeEditView.setText(null)
            // The verified phone is passed on so the reset page knows which account it is for.
            var phone = phoneNumber
            val fragment = ResetPasswordFragment()
            val arguments = Bundle()
            arguments.putString("phone", phone)
            fragment.setArguments(arguments)
            callback!!.switchFragment(fragment, true, true)
        } else if ("resendsms" == aOp) {
            var result = jsonParser.fromJson(aJSONString, ResultData.resendCodeReult::class.java)
            matchUtilView.visibility = View.GONE
            mCodeEditView.isEnabled = true
            // If parseDate returns null the wait falls back to 60 seconds. Otherwise the
            // wall-clock time left until expiry is added to elapsedRealtime, so the deadline
            // follows the monotonic clock. Example: an expiry 90 s away gives endTime = now +
            // 90000.
            var time = TimeUtil.parseDate(result.iExpiryTime, null)
            endTime =
                    if (time == null) SystemClock.elapsedRealtime() + countdownMillis else SystemClock.elapsedRealtime() + (time.time - System.currentTimeMillis())
            val paint: TextPaint = codeTimeBtn.paint
            // Copies naviTitleTv's paint flags onto the button's paint before the countdown
            // restarts.
            paint.flags = naviTitleTv.paintFlags
            updateCountdown()
        }
    }

    /**
     * Any failed request hides the blocking overlay and clears the code so the user can type
     * again.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        mCodeEditView.setText(null)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests for both operations are cancelled, so their callbacks do not touch
        // views that are being destroyed.
        webUtil.cancelRequests("checkpasswordverificationcode", "resendsms")
    }
}
