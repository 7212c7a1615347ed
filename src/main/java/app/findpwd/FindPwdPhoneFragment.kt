/*
 * Collects a phone number, asks the server for a verification code and, on success, opens
 * VerifyCodeFragment with that number in its arguments. onCreateView inflates and scales the
 * layout and wires the click, editor-action and touch listeners. onClick checks the input and
 * posts the "getphoneverificationcode" request with this fragment as the callback, so the reply
 * comes back through onSuccess or onError. While the request is pending, the field and confirm
 * button are unclickable and a touch-blocking overlay is shown. onError restores them, and
 * onDestroyView cancels the request under the same op name.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener
import androidx.fragment.app.Fragment
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil

class FindPwdPhoneFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {
    /**
     * Set in onClick just before the request is posted, so onSuccess forwards exactly the number
     * that was submitted.
     */
    var phoneNumber: String? = null
    /**
     * Taken from the host activity in onCreate; the cast throws if an attached activity does not
     * implement NavigationHost.
     */
    private var navigator: NavigationHost? = null

    private lateinit var phoneNumberEditTv: EditText
    private lateinit var rootView: View
    private lateinit var goCertainBtn: Button
    /**
     * Loading overlay, visible only between posting the request and its onSuccess or onError
     * reply.
     */
    private lateinit var matchUtilView: View

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        Gson()
        when {
            // Only this op is handled; a reply for any other op, or a null op (Kotlin's null-safe
            // equals returns false), does nothing.
            aOp.equals("getphoneverificationcode") -> {
                matchUtilView.visibility = View.GONE
                val fragment: Fragment = VerifyCodeFragment()
                val bundle = Bundle()
                // The next screen receives the number under the key "phone".
                bundle.putString("phone", phoneNumber)
                fragment.arguments = bundle
                navigator!!.switchFragment(fragment, true, true)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.return_btn -> {
                navigator!!.goBack()
            }
            R.id.clear_button -> {
                phoneNumberEditTv.setText("")
            }
            R.id.go_certain_btn -> {
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(rootView.windowToken, 0)
                // Hides the keyboard and drops focus before the number is read and validated.
                rootView.clearFocus()
                // Trims control characters and spaces (anything <= ' ')
                phoneNumber = phoneNumberEditTv.text.toString().trim { it <= ' ' }
                // Only length is checked after trimming, for example "  13800138000 " becomes 11
                // characters and passes, while a 10-character entry shows the toast and sends
                // nothing.
                if (phoneNumber!!.isEmpty() || phoneNumber!!.length < 11) {
                    screenUtil.showToast(getString(R.string.confirmNumberAgain))
                    return
                }
                // Disabling clicks stops a second submission while the first is pending; the IME
                // Go handler also checks goCertainBtn.isClickable.
                phoneNumberEditTv.isClickable = false
                goCertainBtn.isClickable = false
                matchUtilView.visibility = View.VISIBLE
                val map = HashMap<String, String>()
                map["mobile"] = phoneNumber!!
                map["isRetrieve"] = "1"
                // The op string is the tag used to route the reply to onSuccess or onError and to
                // cancel in onDestroyView.
                webUtil.postToServer("getphoneverificationcode", map, null, true, false, this)
            }
        }
    }

    // Swallows all touches so the views underneath the loading overlay stay inactive
    object BlockTouchListener : View.OnTouchListener {
        /**
         * Returning true consumes every touch event, so nothing reaches the views below.
         */
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * Hides the keyboard when the fragment leaves the foreground so it does not stay open over the
     * next screen.
     */
    override fun onPause() {
        super.onPause()
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
    }

    /**
     * Undoes the lock from onClick so the user can correct the number and retry.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        goCertainBtn.isClickable = true
        phoneNumberEditTv.isClickable = true
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps an existing navigator and only looks it up when none is set.
        if (navigator == null) {
            navigator = activity as NavigationHost?
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_check_phonenumber_login, container, false)
        val backBtn = rootView.findViewById<Button>(R.id.return_btn)
        screenUtil.setViewSize(backBtn, 64, 64)
        screenUtil.setDrawableBackground(requireContext(), backBtn, R.drawable.icon_return)
        screenUtil.setMarginsScaled(backBtn, 32, 32, -1, -1)

        backBtn.setOnClickListener(this)
        val loginTv = rootView.findViewById<TextView>(R.id.forget_pwd_txt)
        screenUtil.setScaledTextSize(loginTv, 60f)
        screenUtil.setMarginsScaled(loginTv, 80, 90, 80, -1)
        val cue = rootView.findViewById<TextView>(R.id.cue_tv)
        screenUtil.setScaledTextSize(cue, 25f)
        screenUtil.setMarginsScaled(cue, 80, 50, 80, -1)
        val phoneNumberContainer = rootView.findViewById<View>(R.id.phone_edit_text_container)
        screenUtil.setViewSize(phoneNumberContainer, ViewGroup.LayoutParams.MATCH_PARENT, 90)
        screenUtil.setMarginsScaled(phoneNumberContainer, 80, 32, 80, -1)
        val prefix = rootView.findViewById<TextView>(R.id.phone_num_prefix)
        screenUtil.setScaledTextSize(prefix, 28f)
        phoneNumberEditTv = rootView.findViewById(R.id.phone_num_edit_txt)
        screenUtil.setScaledTextSize(phoneNumberEditTv, 28f)
        screenUtil.setMarginsScaled(phoneNumberEditTv, 15, -1, 15, -1)
        val clearBtn = rootView.findViewById<Button>(R.id.clear_button)
        screenUtil.setViewSize(clearBtn, 50, 50)
        clearBtn.setOnClickListener(this)
        goCertainBtn = rootView.findViewById<Button>(R.id.go_certain_btn)
        screenUtil.setViewSize(goCertainBtn, ViewGroup.LayoutParams.MATCH_PARENT, 100)
        screenUtil.setMarginsScaled(goCertainBtn, 80, 100, 80, -1)
        screenUtil.setScaledTextSize(goCertainBtn, 28f)
        goCertainBtn.setOnClickListener(this)
        // The keyboard's Go action goes through the confirm button, so it gets the same validation
        // and the same guard against double submission.
        phoneNumberEditTv.setOnEditorActionListener(OnEditorActionListener { _, i, _ ->
            if (i == EditorInfo.IME_ACTION_GO) {
                if (goCertainBtn.isClickable) goCertainBtn.performClick()
                return@OnEditorActionListener true
            }
            false
        })
        matchUtilView = rootView.findViewById(R.id.match_get_phone_util_view)
        // The overlay consumes touches, so while it is visible the form underneath cannot be used.
        matchUtilView.setOnTouchListener(BlockTouchListener)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending verification-code request once the view, which onSuccess and onError
        // modify, is gone.
        webUtil.cancelRequests("getphoneverificationcode")
    }

    override fun onResume() {
        super.onResume()
    }
}
