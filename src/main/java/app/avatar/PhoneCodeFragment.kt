/*
 * Runs the verification-code step of a phone number change: the user types a six-character code
 * into SixPwdEditView, it is sent as "checknewphonesms", and on success the user is logged out and
 * LogoutPage is shown. A resend button posts "changephonenumber" with the old and new numbers from
 * the fragment arguments, and it stays disabled while a countdown to the code's expiry runs. The
 * countdown is a Runnable reposted every second on a Handler and timed with elapsedRealtime
 * against expireTime; onResume starts it, onPause stops it, and a resend reply moves expireTime.
 * While a request is out, a touch-blocking overlay covers the screen, and both server callbacks
 * hide it again.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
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
import app.log.LoginManager
import app.util.TimeUtil
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.widget.SixPwdEditView

class PhoneCodeFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {

    private lateinit var titleView: TextView
    private lateinit var codeEditView: SixPwdEditView
    private lateinit var codeTimeButton: Button
    private lateinit var matchUtilView: View

    private var oldPhone: String? = null
    private var newPhone: String? = null
    private var callback: NavigationHost? = null
    private lateinit var rootView: View
    private lateinit var code: String

    /**
     * Created in startCountdown and stays null until the first countdown with a pending expiry.
     */
    private var handler: Handler? = null
    /**
     * While true, the runnable stops reposting itself; it is set on pause and on expiry and
     * cleared by startCountdown.
     */
    private var stopped = false

    private val tag = PhoneCodeFragment::class.java.simpleName
    private val countdownMillis = 60 * 1000
    /**
     * Expiry time on the elapsedRealtime clock in milliseconds; -1 means no code is pending and
     * the resend button is active.
     */
    private var expireTime = -1L

    private val countdownRunnable = object : Runnable {
        override fun run() {
            val currentTime = SystemClock.elapsedRealtime()
            // Integer division drops the fraction, so 59400 ms left shows 59, and anything under
            // one second left counts as expired.
            val timeRemaining = ((expireTime - currentTime) / 1000).toInt()
            if (timeRemaining <= 0) {
                expireTime = -1L
                stopped = true
                handler?.removeCallbacks(this)
                codeTimeButton.isEnabled = true
                codeTimeButton.text = getString(R.string.hq)
                screenUtil.underlineText(codeTimeButton)
            } else {
                codeTimeButton.text = getString(R.string.code_num, timeRemaining)
            }
            // After expiry stopped is true, so the chain of ticks ends; otherwise the next tick is
            // queued one second later.
            if (!stopped) {
                handler!!.postDelayed(this, 1000)
            }
        }
    }


    /**
     * Consumes every touch, so while the overlay is visible, taps do not reach the views beneath
     * it.
     */
    private object TouchBlocker : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private fun submitCode() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()

        // trim drops leading and trailing characters up to the space character; anything shorter
        // than six characters is rejected with a toast and nothing is sent.
        code = codeEditView.text.toString().trim { it <= ' ' }
        if (code.isEmpty() || code.length < 6) {
            screenUtil.showToast(getString(R.string.code))
            return
        } else {
            matchUtilView.visibility = View.VISIBLE
            val map = HashMap<String, String>()
            map["verificationCode"] = code
            webUtil.postToServer("checknewphonesms", map, null, true, true, this)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending requests for both operations are cancelled when the layout is destroyed.
        webUtil.cancelRequests("checknewphonesms", "changephonenumber")
    }

    override fun onPause() {
        super.onPause()
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
        // Paired with removeCallbacks, this drops any queued tick and stops new ones; onResume
        // restarts from the same expireTime.
        stopped = true
        handler?.removeCallbacks(countdownRunnable)
    }

    override fun onResume() {
        super.onResume()
        codeEditView.requestFocus()
        startCountdown()
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // Clearing the input also fires afterTextChanged, but with length 0 it does not submit
        // again.
        codeEditView.setText(null)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /** start countdown timer to expiration, or show the resend button if nothing is pending */
    private fun startCountdown() {
        if (expireTime == -1L) {
            codeTimeButton.isEnabled = true
            codeTimeButton.text = getString(R.string.hq)
            screenUtil.underlineText(codeTimeButton)
            return
        }

        if (handler == null) {
            handler = Handler()
        }
        stopped = false
        codeTimeButton.isEnabled = false
        // Removing any queued tick before posting keeps a single chain of ticks running when
        // startCountdown is called again, as after a resend while the fragment is resumed.
        handler?.removeCallbacks(countdownRunnable)
        handler?.post(countdownRunnable)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility = View.GONE
        val jsonParser = Gson()
        when (aOp) {
            "checknewphonesms" -> {
                LoginManager.instance!!.logout(false)
                val fragment = LogoutPage()
                callback!!.switchFragment(fragment, true, true)
            }
            "changephonenumber" -> {
                val reult = jsonParser.fromJson(aJSONString, ResultData.resendCodeReult::class.java)
                codeEditView.isEnabled = true
                val date = TimeUtil.parseDate(reult.iExpiryTime, null)
                // the countdown runs on elapsedRealtime, so convert the wall-clock expiry
                expireTime = date?.let { SystemClock.elapsedRealtime() + (it.time - System.currentTimeMillis()) }
                        ?: (countdownMillis + SystemClock.elapsedRealtime())

                // The button's text paint flags are replaced with the title's before the countdown
                // starts.
                codeTimeButton.paint.flags = titleView.paintFlags
                startCountdown()
            }
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.next_layout ->
                callback!!.goBack()
            R.id.time_btn -> {
                // The input is cleared and the overlay shown before the resend request goes out;
                // the overlay is hidden again in onSuccess or onError.
                codeEditView.setText(null)
                matchUtilView.visibility = View.VISIBLE
                val map = HashMap<String, String>()
                map["oldPhoneNumber"] = oldPhone!!
                map["newPhoneNumber"] = newPhone!!
                webUtil.postToServer("changephonenumber", map, null, true, false, this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An already set host is kept; otherwise the activity is cast, which throws if it is not a
        // NavigationHost.
        callback = if (callback == null) activity as NavigationHost? else callback
        // Get back argument
        if (arguments != null) {
            oldPhone = requireArguments().getString("oldPhone")
            newPhone = requireArguments().getString("newPhone")
        }
        // by default - expireTime will be in 60 seconds
        expireTime = countdownMillis + SystemClock.elapsedRealtime()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_phonecode, container, false)

        val nextLayout = rootView.findViewById<Button>(R.id.next_layout)
        screenUtil.setDrawableBackground(requireContext(), nextLayout, R.drawable.select_about_back)
        screenUtil.setViewSize(nextLayout, 46, 72)
        screenUtil.setMarginsScaled(nextLayout, 32, 32, 32, -1)
        nextLayout.setOnClickListener(this)

        titleView = rootView.findViewById(R.id.title)
        screenUtil.setScaledTextSize(titleView, 60f)
        screenUtil.setMarginsScaled(titleView, 104, 82, 15, -1)

        codeEditView = rootView.findViewById(R.id.pwd_edit_view)
        screenUtil.setViewSize(codeEditView, 480, 80)
        screenUtil.setMarginsScaled(codeEditView, -1, 32, -1, -1)

        codeTimeButton = rootView.findViewById(R.id.time_btn)
        screenUtil.setScaledTextSize(codeTimeButton, 25f)
        codeTimeButton.setOnClickListener(this)

        matchUtilView = rootView.findViewById(R.id.match_util_layout)
        matchUtilView.setOnTouchListener(TouchBlocker)


        // IME_ACTION_GO submits whatever has been typed, so a code shorter than six characters
        // gets the toast here.
        codeEditView.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                submitCode()
                true
            } else {
                false
            }
        }

        codeEditView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Reaching six characters submits at once, with no button press needed.
            override fun afterTextChanged(s: Editable) {
                val codeLength = s.toString().length
                if (codeLength >= 6) {
                    submitCode()
                }
            }
        })
        return rootView
    }
}
