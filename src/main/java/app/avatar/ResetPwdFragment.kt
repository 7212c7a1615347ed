/*
 * Shows a two-field password form, checks the entries locally and posts the chosen password to the
 * server under the "setpassword" operation. onCreateView inflates and scales the layout and wires
 * up the fields, the submit button and the scroll view. onClick validates the entries, locks the
 * form and calls webUtil.postToServer with this fragment as the callback. onError unlocks the form
 * and shows the error, while onSuccess records that the account now has a password and finishes
 * the activity. The isRegister flag, read in onCreate, adds a request parameter and decides
 * whether back navigation finishes the activity or asks the NavigationHost to go back.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.util.ElevationHelper
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil

class ResetPwdFragment : WebBaseFragment(), OnClickListener, WebUtil.RequestCallback {

    /**
     * Filled from the activity in onCreate only while still null, so a host assigned earlier is
     * kept; shouldAllowBack dereferences it with !! whenever isRegister is false.
     */
    var host: NavigationHost? = null
    var isRegister: Boolean = false //true if using to for account register
    /**
     * Assigned only after both fields pass validation in onClick; reading it earlier throws
     * because it is lateinit.
     */
    lateinit var password: String

    lateinit var rootView: View
    lateinit var pwdEditTv1: EditText
    lateinit var pwdEditTv2: EditText
    lateinit var goCertainBtn: Button
    lateinit var progressbar: ProgressBar
    private val scrUtil get() = screenUtil

    /**
     * Index 0 belongs to the first field and index 1 to the second; any other index throws as soon
     * as an editor action arrives.
     */
    class EditorActionListener(private val index: Int, private val fragment: ResetPwdFragment) :
        TextView.OnEditorActionListener {

        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (index) {
                0 -> if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    fragment.pwdEditTv2.requestFocus()
                    return true
                }
                1 -> if (actionId == EditorInfo.IME_ACTION_GO) {
                    // The button is checked for clickability so that pressing Go while a request
                    // is in flight does not send it a second time.
                    if (fragment.goCertainBtn.isClickable) fragment.goCertainBtn.performClick()
                    return true
                }
                else -> throw NullPointerException()
            }
            // Returning false for any other action lets the keyboard's default handling run.
            return false
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_pwd_reset, container, false)

        //navi bar toolbar
        val naviToolbar=rootView.findViewById<Toolbar>(R.id.resetPwd_navi_toolbar)
        scrUtil.setViewSize(naviToolbar, LayoutParams.MATCH_PARENT, 110)//set header height
        ElevationHelper(screenWidth).applyElevationAlt(naviToolbar)

        //navi bar title
        val naviTitleTv=rootView.findViewById<TextView>(R.id.naviTitleTv)
        scrUtil.setScaledTextSize(naviTitleTv, 36f)
        naviTitleTv.text=getString(R.string.reset_password)

        //navi left button
        val naviLeftBtn=rootView.findViewById<Button>(R.id.naviLeftBtn)
        scrUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.arrow_back_a)
        scrUtil.setViewSize(naviLeftBtn, 46, 72)
        scrUtil.setMarginsScaled(naviLeftBtn, 32, -1, 32, -1)
        naviLeftBtn.setOnClickListener(this)

        //body view
        val itemMinHeight = scrUtil.scale(100)
        // These are scaled here because minHeight, setPadding and the second argument of
        // setMargins take the results as they are.
        val buttonMarginTop = scrUtil.scale(120)
        val bodyLTextMarginL = scrUtil.scale(30)
        val middleMarginTop = scrUtil.scale(25)
        val mainView=rootView.findViewById<View>(R.id.bodyFrameLyt)
        scrUtil.setViewSize(mainView, 550, LayoutParams.MATCH_PARENT)

        //prompt-1
        val pwdDescriTv1=rootView.findViewById<TextView>(R.id.pwdDescriTv1)
        scrUtil.setScaledTextSize(pwdDescriTv1, 28f)
        pwdDescriTv1.minHeight=itemMinHeight
        scrUtil.setMargins(
            pwdDescriTv1, LayoutParams.MATCH_PARENT, buttonMarginTop,
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        //password-1
        pwdEditTv1=rootView.findViewById(R.id.resetPwd_setPwd_EditTv1)
        scrUtil.setViewSize(pwdEditTv1, LayoutParams.MATCH_PARENT, 80)
        scrUtil.setScaledTextSize(pwdEditTv1, 28f)
        pwdEditTv1.setBackgroundResource(R.drawable.socialbox)
        pwdEditTv1.setPadding(bodyLTextMarginL, 0, 0, 0)

        //prompt-2
        val pwdDescriTv2=rootView.findViewById<TextView>(R.id.pwdDescriTv2)
        scrUtil.setScaledTextSize(pwdDescriTv2, 28f)
        pwdDescriTv2.minHeight=itemMinHeight
        scrUtil.setMargins(
            pwdDescriTv2, LayoutParams.MATCH_PARENT, middleMarginTop,
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )

        //password-2
        pwdEditTv2=rootView.findViewById(R.id.resetPwd_setPwd_EditTv2)
        scrUtil.setViewSize(pwdEditTv2, LayoutParams.MATCH_PARENT, 80)
        scrUtil.setScaledTextSize(pwdEditTv2, 28f)
        pwdEditTv2.setBackgroundResource(R.drawable.socialbox)
        pwdEditTv2.setPadding(bodyLTextMarginL, 0, 0, 0)

        //submit button
        goCertainBtn=rootView.findViewById(R.id.resetPwd_setLoginPwd_okBtn)
        scrUtil.setViewSize(goCertainBtn, LayoutParams.MATCH_PARENT, 100)
        scrUtil.setMargins(
            goCertainBtn, LayoutParams.MATCH_PARENT, buttonMarginTop,
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        )
        goCertainBtn.setBackgroundResource(R.drawable.btnprofile)
        scrUtil.setScaledTextSize(goCertainBtn, 28f)
        goCertainBtn.setOnClickListener(this)

        progressbar=rootView.findViewById(R.id.resetPwd_setLoginPwd_progressbar)
        scrUtil.setViewSize(progressbar, 80, 80)

        // set EditText triggers
        pwdEditTv1.setOnEditorActionListener(EditorActionListener(0, this))
        // With the second field reporting Go, the password can be submitted from the keyboard
        // without touching the button.
        pwdEditTv2.setOnEditorActionListener(EditorActionListener(1, this))

        //scroll view
        val scrollLyt = rootView.findViewById<ScrollView>(R.id.scrollLyt)//make onTouch works whole page
        // Any press inside the scroll view hides the keyboard, and returning false still lets
        // scrolling and child views receive the touch.
        scrollLyt.setOnTouchListener(object : OnTouchListener {

            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(rootView.windowToken, 0);
                }
                return false
            }
        })

        return rootView
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.naviLeftBtn -> {
                shouldAllowBack()
            }
            R.id.resetPwd_setLoginPwd_okBtn -> { //reset password
                //close keyboard and clear focus
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                // Clearing focus after hiding the keyboard keeps a field from holding focus while
                // the form is locked.
                rootView.clearFocus()

                // The trim drops leading and trailing characters up to and including space, so "
                // abcdefgh " becomes "abcdefgh", whose 8 characters pass, while a 7-character
                // entry shows invalpw.
                val p1 = pwdEditTv1.text.toString().trim { it <= ' ' }
                if (p1.isNullOrEmpty() || p1.length < 8) {
                    scrUtil.showToast(
                        getString(R.string.invalpw)
                    )
                    return
                }

                val p2 = pwdEditTv2.text.toString().trim { it <= ' ' }
                // Both values are compared after trimming, so entries that differ only in
                // surrounding spaces still count as matching.
                if (p2.isNullOrEmpty() || p1 != p2) {
                    scrUtil.showToast(
                        getString(R.string.incorrect_password)
                    )
                    return
                }

                password = p2

                //turn UI elements to nonclickable
                pwdEditTv1.isClickable = false
                pwdEditTv2.isClickable = false
                goCertainBtn.isClickable = false
                // The form stays locked until onError unlocks it; onSuccess never unlocks it,
                // because it finishes the activity.
                progressbar.visibility = View.VISIBLE

                //send reset password req
                val params = HashMap<String, String>()
                params["password"] = password
                // Without isRegister the key is left out of the request entirely rather than sent
                // as "0".
                if (isRegister) {
                    params["isRegister"] = "1";
                }
                // The operation name "setpassword" is also matched in onSuccess and cancelled in
                // onDestroyView, so all three must use the same string.
                webUtil.postToServer("setpassword", params, null, true, true, this)
            }
        }
    }

    /**
     * Unlocks every control that onClick disabled, then passes the error code and message to
     * ErrorHandler.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        // turn UI elements to clickable
        progressbar.visibility = View.GONE
        goCertainBtn.isClickable = true
        pwdEditTv1.isClickable = true
        pwdEditTv2.isClickable = true

        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        when {
            // The name is compared ignoring case, and a success for any other operation is
            // ignored.
            aOp.equals("setpassword", true) -> {
                // the account has a password now, so settings offers changing it next time
                MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit().putInt("iHadLoginPwd", 1).apply()
                // The in-memory user flag is set alongside the stored preference; the !! calls
                // throw if no LoginManager instance or user is present.
                LoginManager.instance!!.userInfo!!.iHadLoginPwd = 1
                requireActivity().finish()
            }
        }
    }

    /**
     * Always returns true: during registration it closes the whole activity, otherwise it steps
     * back through the host.
     */
    override fun shouldAllowBack(): Boolean {
        if (isRegister) {
            requireActivity().finish()
        } else {
            host!!.goBack()
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (host == null) {
            // The cast throws if the activity is not null and does not implement NavigationHost.
            host = activity as NavigationHost?
        }

        if (arguments != null) {
            // getBoolean returns false when the key is missing, so a fragment created without this
            // argument behaves as the reset flow.
            isRegister = requireArguments().getBoolean("isRegisterCode")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any pending request under the operation name that onClick posts.
        webUtil.cancelRequests("setpassword")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()

        // close keyboard
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden and focus cleared whenever the fragment pauses, so neither
        // carries over when it resumes.
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
    }
}
