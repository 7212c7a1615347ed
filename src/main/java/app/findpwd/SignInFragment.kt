/*
 * Shows a phone-and-password sign-in screen and sends the entered credentials to the server.
 * onCreateView inflates the layout, sizes each view through getScreenUtil(), and wires the back,
 * sign-in and forgot-password controls to onClick. It also sets keyboard actions that move focus
 * from the phone field to the password field, and from the password field to a sign-in click.
 * onClick checks the trimmed inputs, locks the form, shows the progress bar and posts the fields
 * with a LoginCallback built from this fragment. The keyboard is hidden and focus dropped on
 * sign-in, on taps outside the inputs and in onPause.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity

class SignInFragment : WebBaseFragment(), View.OnClickListener {
    /**
     * Set in onCreate from the host activity; the back branch of onClick dereferences it with !!,
     * so it must be non-null by the time that button is tapped.
     */
    private var loginCallback: NavigationHost? = null
    private lateinit var rootView: View
    /**
     * These lateinit views are assigned only in onCreateView; reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    internal lateinit var phoneNumEditTv: EditText
    internal lateinit var pwdEditTv: EditText
    internal lateinit var goSignInBtn: Button
    internal lateinit var forgetPwdBtn: TextView
    internal lateinit var progressbar: ProgressBar
    private var phoneNum: String? = null
    private var password: String? = null
    private val tag = SignInFragment::class.java.simpleName

    // Tapping outside the inputs hides the soft keyboard and drops focus
    @SuppressLint("ClickableViewAccessibility")
    private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
        // Returning true marks each touch that reaches the root view as handled.
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            val inputMethodManager = run {
                var localService = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The cast throws if the service returned is not an InputMethodManager.
                localService = localService as InputMethodManager
                localService
            }
            inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
            rootView.clearFocus()
            return true
        }
    }

    override fun onClick(v: View) {
        val intent: Intent
        when (v.id) {
            R.id.mainBackButton -> {
                // Throws NullPointerException if onCreate obtained no NavigationHost.
                loginCallback!!.goBack()
            }
            R.id.loginMain_forgetPwd_goBtn -> {
                intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                // ModalActivity receives the fully qualified name of FindPwdPhoneFragment under
                // the "contentFragment" extra.
                intent.putExtra("contentFragment", FindPwdPhoneFragment::class.qualifiedName)
                startActivity(intent)
            }
            R.id.loginMain_signIn_goBtn -> {
                val inputMethodManager = run {
                    var localService = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    localService = localService as InputMethodManager
                    localService
                }
                inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
                rootView.clearFocus()
                // trim with it <= ' ' strips leading and trailing spaces and control characters,
                // so " 1234567890 " becomes ten characters.
                phoneNum = phoneNumEditTv.getText().toString().trim { it <= ' ' }
                var viewUtil: ViewUtil
                // The length test alone covers the empty case. Any trimmed number under 11
                // characters, like the ten-character example, gets the input_phonenum message, and
                // the password is not read at all.
                if ((if (phoneNum!!.length == 0) 1 else 0) != 0 || phoneNum!!.length < 11) {
                    viewUtil = getScreenUtil()
                    viewUtil.showToast(getString(R.string.input_phonenum))
                } else {
                    password = pwdEditTv.getText().toString().trim { it <= ' ' }
                    // The password follows the same pattern: fewer than 8 trimmed characters, for
                    // instance "abc1234" with 7, stops here with the input_password message and
                    // nothing is sent.
                    if ((if (password!!.length == 0) 1 else 0) != 0 || password!!.length < 8) {
                        viewUtil = getScreenUtil()
                        viewUtil.showToast(getString(R.string.input_password))
                    } else {
                        // While the request runs, both fields and both buttons are disabled, so
                        // the form cannot be edited or tapped again.
                        phoneNumEditTv.setEnabled(false)
                        pwdEditTv.setEnabled(false)
                        goSignInBtn.setEnabled(false)
                        forgetPwdBtn.setEnabled(false)
                        // 0 is View.VISIBLE.
                        progressbar.setVisibility(0)
                        val params = java.util.HashMap<String, String>()
                        params["mobile"] = phoneNum!!
                        params["password"] = password!!
                        // Build.MODEL is the device's model string.
                        params["deviceType"] = android.os.Build.MODEL
                        val iParser = LoginCallback(this)
                        webUtil.postToServer("passwordlogin", params, null, true, false, iParser)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The as cast throws ClassCastException if the host activity does not implement
        // NavigationHost. The null check keeps any value that is already set.
        if (loginCallback == null) loginCallback = activity as NavigationHost?
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_login_pwd_main, container, false)
        // Computed once from scale(30) and reused as the left padding for both edit texts.
        val smallPaddingSize = getScreenUtil().scale(30)
        var tempBtn = rootView.findViewById<Button>(R.id.mainBackButton)
        getScreenUtil().setViewSize(tempBtn, 46, 72)
        getScreenUtil().setDrawableBackground(requireContext(), tempBtn, R.drawable.icon_back)
        getScreenUtil().setMarginsScaled(tempBtn, 32, 32, -1, -1)
        tempBtn.setOnClickListener(this)

        var tempTv = rootView.findViewById<TextView>(R.id.pwdLoginTitleTv)
        getScreenUtil().setScaledTextSize(tempTv, 60f)
        getScreenUtil().setViewSize(tempTv, 550, -1)
        getScreenUtil().setMarginsScaled(tempTv, -1, 82, -1, -1)
        tempTv = rootView.findViewById(R.id.phoneNumTitleTv)
        getScreenUtil().setScaledTextSize(tempTv, 28f)
        getScreenUtil().setViewSize(tempTv, 550, -1)
        getScreenUtil().setMarginsScaled(tempTv, -1, 32, -1, -1)
        phoneNumEditTv = rootView.findViewById(R.id.loginMain_account_numberEditTv)
        getScreenUtil().setViewSize(phoneNumEditTv, 550, 80)
        getScreenUtil().setScaledTextSize(phoneNumEditTv, 28f)
        getScreenUtil().setDrawableBackground(requireContext(), phoneNumEditTv,
            R.drawable.shape_white_rounded)
        phoneNumEditTv.setPadding(smallPaddingSize, 0, 0, 0)
        tempTv = rootView.findViewById(R.id.pwdTitleTv)
        getScreenUtil().setScaledTextSize(tempTv, 28f)
        getScreenUtil().setViewSize(tempTv, 550, -1)
        getScreenUtil().setMarginsScaled(tempTv, -1, 20, -1, -1)
        pwdEditTv = rootView.findViewById(R.id.loginMain_account_pwdEditTv)
        getScreenUtil().setViewSize(pwdEditTv, 550, 80)
        getScreenUtil().setScaledTextSize(pwdEditTv, 28f)
        getScreenUtil().setDrawableBackground(requireContext(), pwdEditTv,
            R.drawable.shape_white_rounded)
        pwdEditTv.setPadding(smallPaddingSize, 0, 0, 0)
        goSignInBtn = rootView.findViewById(R.id.loginMain_signIn_goBtn)
        getScreenUtil().setViewSize(goSignInBtn, 550, 100)
        getScreenUtil().setMarginsScaled(goSignInBtn, -1, 60, -1, 20)
        getScreenUtil().setScaledTextSize(goSignInBtn, 28f)
        goSignInBtn.setOnClickListener(this)
        forgetPwdBtn = rootView.findViewById(R.id.loginMain_forgetPwd_goBtn)
        getScreenUtil().setViewSize(forgetPwdBtn, -1, 100)
        forgetPwdBtn.setMinWidth(getScreenUtil().scale(180))
        getScreenUtil().setScaledTextSize(forgetPwdBtn, 28f)
        getScreenUtil().underlineText(forgetPwdBtn)
        forgetPwdBtn.setOnClickListener(this)
        progressbar = rootView.findViewById(R.id.loginPwd_main_progressbar)
        getScreenUtil().setViewSize(progressbar, 90, 90)
        // Only the root view gets this listener; touches that the inputs and buttons consume are
        // handled by those views and do not reach it.
        rootView.setOnTouchListener(touchListener)
        phoneNumEditTv.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(text: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val isHandled: Boolean
                if (actionId != 5) { // EditorInfo.IME_ACTION_NEXT
                    isHandled = false
                } else {
                    pwdEditTv.requestFocus()
                    isHandled = true
                }
                return isHandled
            }
        })
        pwdEditTv.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(text: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                val isHandled: Boolean
                if (actionId != 2) { // EditorInfo.IME_ACTION_GO
                    isHandled = false
                } else {
                    // performClick routes the GO action through onClick, so the keyboard path gets
                    // the same validation and request as a tap on the button.
                    goSignInBtn.performClick()
                    isHandled = true
                }
                return isHandled
            }
        })
        return rootView
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Hides the keyboard whenever the fragment leaves the foreground, for example after the
     * forgot-password activity starts on top of it.
     */
    override fun onPause() {
        super.onPause()
        val inputMethodManager = run {
            var localService = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            localService = localService as InputMethodManager
            localService
        }
        inputMethodManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
    }
}
