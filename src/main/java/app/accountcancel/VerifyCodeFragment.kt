/*
 * Runs the screen where the user types a six-character verification code for the phone number
 * passed in the arguments. A 60-second countdown, ticked by a Handler, keeps the resend button
 * disabled until the deadline passes. Pressing Go or typing six characters posts
 * "checkinvalidverification", and success switches the host to CancelResultFragment. Tapping
 * resend posts "accountcancellation", and success restarts the countdown. While a request is in
 * flight an overlay view swallows touches, and either callback hides it again; the deadline field
 * is shared by the lifecycle callbacks and the countdown runnable.
 */
package app.accountcancel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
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
import app.util.Logger
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.widget.SixPwdEditView

class VerifyCodeFragment : WebBaseFragment(), View.OnClickListener,
    WebUtil.RequestCallback {

    /**
     * Absolute deadline in elapsedRealtime milliseconds; -1 means no countdown is running, so
     * startCountdown shows an enabled resend button instead.
     */
    private var countdownEndTime: Long = -1
    private var phoneNumber: String? = null
    private var callback: NavigationHost? = null
    private var verificationCode: String? = null
    /**
     * When true the countdown runnable stops rescheduling itself; onPause sets it, as does the
     * runnable when the countdown reaches zero.
     */
    private var paused: Boolean = false
    /**
     * Countdown length in milliseconds, i.e. 60 seconds.
     */
    private val countdownDuration: Int = 60000

    private lateinit var codeEditView: SixPwdEditView
    private lateinit var codeTimeButton: Button
    private lateinit var matchUtilView: View
    private lateinit var naviTitle: TextView
    private lateinit var rootView: View

    private val tag = VerifyCodeFragment::class.java.simpleName

    private var handler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            // The host activity must implement NavigationHost; back navigation and the result
            // screen both go through it with a non-null assertion.
            callback = activity as NavigationHost?
        }
        if (arguments != null) {
            val bundle = requireArguments()
            phoneNumber = bundle.getString("phoneNumber")
        }
        // Setting the deadline at creation makes the first onResume start counting at once;
        // created at 1000 ms elapsed, the deadline is 61000.
        countdownEndTime = SystemClock.elapsedRealtime() + countdownDuration
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_verifycode, container, false)
        val backImage = rootView.findViewById<Button>(R.id.img_back_verify_code)
        screenUtil.setDrawableBackground(requireContext(), backImage, R.drawable.common_navi_back_selector)
        screenUtil.setViewSize(backImage, 46, 72)
        screenUtil.setMarginsScaled(backImage, 32, 32, 32, -1)
        backImage.setOnClickListener(this)

        naviTitle = rootView.findViewById(R.id.common_title_txt)
        screenUtil.setScaledTextSize(naviTitle, 60f)
        screenUtil.setMarginsScaled(naviTitle, 104, 82, 15, -1)

        codeEditView = rootView.findViewById(R.id.cancel_account_verification_code)
        screenUtil.setViewSize(codeEditView, 480, 80)
        screenUtil.setMarginsScaled(codeEditView, -1, 32, -1, -1)

        codeTimeButton = rootView.findViewById(R.id.cancel_account_time_button)
        screenUtil.setScaledTextSize(codeTimeButton, 25f)
        codeTimeButton.setOnClickListener(this)

        matchUtilView = rootView.findViewById(R.id.matchUtilView)

        // swallow touches while the overlay is shown
        matchUtilView.setOnTouchListener(TouchBlocker.INSTANCE)

        codeEditView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                v: TextView?, actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // Only the Go action submits; returning false for other actions leaves them to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    submitCode(this@VerifyCodeFragment)
                    return true
                }
                return false
            }
        })

        codeEditView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val textLength = s.toString().length
                Logger.info(tag, "textLength====$textLength")
                // Every change that leaves six or more characters submits again. Clearing the
                // field in onClick or onError gives length 0 here, so it does not submit.
                if (textLength >= 6) {
                    submitCode(this@VerifyCodeFragment)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })

        return rootView
    }

    override fun onClick(v: View) {
        val viewId = v.id
        when (viewId) {
            R.id.img_back_verify_code -> {
                callback!!.goBack()
            }
            R.id.cancel_account_time_button -> {
                codeEditView.setText(null)
                matchUtilView.visibility = View.VISIBLE
                val optionParams = HashMap<String, String?>()
                optionParams["mobile"] = phoneNumber
                // The reply comes back through onSuccess or onError, tagged with the operation
                // name.
                webUtil.postToServer("accountcancellation", optionParams, null,
                    true, true, this)
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.info(tag, "onResume===")
        codeEditView.requestFocus()
        // The keyboard is requested 5 ms after focus is requested, not in the same call.
        codeEditView.postDelayed(object : Runnable {
            override fun run() {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(codeEditView, 1)
            }
        }, 5)
        // The deadline is an absolute time, so time spent paused still counts. Pausing with 40 s
        // left and resuming 15 s later shows 25.
        startCountdown()
    }

    override fun onPause() {
        super.onPause()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        paused = true
        if (handler != null) {
            // Drops the pending tick; together with paused this halts the loop until the next
            // onResume.
            handler!!.removeCallbacks(countdownRunnable)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Logger.info(tag, "onDestroyView===")
        // Drops any pending request of either operation when the views go away.
        webUtil.cancelRequests("checkinvalidverification", "accountcancellation")
    }

    private fun submitCode(verifyCodeFragment: VerifyCodeFragment) {
        val imm = requireContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        val optionParams = HashMap<String, String?>()
        val codeText = codeEditView.text.toString()
        // Trims every character at or below the space character from both ends.
        val codeText1 = codeText.trim { it <= ' ' }
        verificationCode = codeText1
        val isEmpty = TextUtils.isEmpty(verificationCode)
        // Fewer than six characters after trimming only shows a toast; no request is made and the
        // overlay stays hidden.
        if (isEmpty || verificationCode!!.length < 6) {
            screenUtil.showToast(getString(R.string.common_error_phone_no_info))
            return
        }
        matchUtilView.visibility = View.VISIBLE
        optionParams["verificationCode"] = verificationCode
        optionParams["deviceType"] = Build.MODEL
        webUtil.postToServer("checkinvalidverification", optionParams,
            null, true, true, this@VerifyCodeFragment)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        if (aOp.equals("checkinvalidverification")) {
            val cancelResultFragment = CancelResultFragment()
            callback!!.switchFragment(cancelResultFragment, true, true)
        }
        else if (aOp.equals("accountcancellation")) {
            // Resend succeeded: re-enable input, hide the overlay and start a fresh 60-second
            // deadline.
            codeEditView.isEnabled = true
            matchUtilView.visibility = View.GONE
            countdownEndTime = SystemClock.elapsedRealtime() + countdownDuration
            val paint = codeTimeButton.paint
            // Copies the title's paint flags onto the button's text paint.
            paint.flags = naviTitle.paintFlags
            startCountdown()
        }

    }

    override fun onError(aOp: String?, genericErrCode: Int, errorCode: Int, errorMsg: String?) {
        // Used for failures of either operation: hide the overlay, clear the entered code and
        // report the error codes.
        matchUtilView.visibility = View.GONE
        codeEditView.setText(null)
        ErrorHandler.showError(genericErrCode, errorMsg)
    }

    private fun startCountdown() {
        // -1 means the countdown finished or was never set, so the button becomes the enabled
        // resend action.
        if (countdownEndTime == -1L) {
            codeTimeButton.isEnabled = true
            codeTimeButton.text = getString(R.string.send_verification_code)
            screenUtil.underlineText(codeTimeButton)
            return
        }
        // The handler is created once and reused; the posted ticks run on the looper of the thread
        // that made it.
        if (handler == null) handler = Handler()
        paused = false
        codeTimeButton.isEnabled = false
        // The first tick runs right away, so the button label updates without waiting a second.
        handler!!.post(countdownRunnable)
    }

    private val countdownRunnable: Runnable = object : Runnable {
        override fun run() {
            var bCountdownFinished = false
            val curTime: Long = SystemClock.elapsedRealtime()
            val timeDiff = countdownEndTime - curTime
            // Integer division truncates: 59999 ms gives 59, and 999 ms gives 0, so the countdown
            // ends once less than a second remains.
            val timeDiffSec = (timeDiff / 1000).toInt()
            Logger.info(tag, "CountDown iCurrentReminTime==$timeDiffSec")
            // A deadline that passed during a pause gives a negative value, which also ends the
            // countdown.
            if (timeDiffSec <= 0) {
                //countdown finishes
                countdownEndTime = -1
                paused = true
                if (handler != null) {
                    handler!!.removeCallbacks(countdownRunnable)
                }
                bCountdownFinished = true
            }
            if (bCountdownFinished) {
                //show resend button
                codeTimeButton.isEnabled = true
                codeTimeButton.text = getString(R.string.send_verification_code)
                screenUtil.underlineText(codeTimeButton)
            } else {
                codeTimeButton.text =
                        getString(R.string.send_verification_code_countdown, timeDiffSec)
            }
            if (paused) return
            // Each tick schedules the next one a second later until paused is set.
            handler!!.postDelayed(this, 1000)
        }
    }

    /**
     * Returns true for every event, so the view it is attached to consumes all touches; one shared
     * instance serves every caller.
     */
    class TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }

        companion object {
            val INSTANCE: TouchBlocker = TouchBlocker()
        }
    }
}
