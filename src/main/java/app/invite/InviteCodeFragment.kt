/*
 * Shows an invite-code entry screen and sends the code, together with a phone number and register
 * id from the fragment arguments, to the server's "checkinvitationcode" endpoint. newInstance
 * packs those three values into a Bundle and onCreate reads them back with the same keys.
 * onCreateView inflates the layout, scales each view and wires clicks, the IME Go action and a
 * background touch listener. onClick checks the code's length, locks the input and shows the
 * progress bar before posting, and hands the reply to InviteCodeCallback. onResume focuses the
 * field and schedules the keyboard to appear, and onPause cancels that pending call.
 */
package app.invite

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.findpwd.SignInFragment
import com.wt.vote.R

class InviteCodeFragment : WebBaseFragment(), View.OnClickListener {
    /**
     * Read from the "getCodeType" argument; it stays 0 when no arguments are set or the key is
     * absent.
     */
    internal var getCodeType = 0
    internal var phoneNumber: String? = null
    internal var inviteCode: String? = null
    internal var registerId = 0
    private lateinit var rootView: View
    /**
     * These views are internal rather than private, so other classes in the module, such as the
     * callback built in onClick, can reach them.
     */
    internal lateinit var inviteCodeEditTv: EditText
    internal lateinit var goSignInBtn: Button
    internal lateinit var progressBar: ProgressBar
    private val tag = SignInFragment::class.java.simpleName
    /**
     * Filled from the host activity in onCreate unless something has already set it first.
     */
    internal var hostCallback: NavigationHost? = null
    /**
     * Holds the most recent keyboard runnable so that onPause can remove it from the view's queue.
     */
    private var showKeyboardRunnable: Runnable? = null
    override fun onClick(v: View) {
        when (v.id) {
            R.id.inviteLogin_codeGoBtn -> {
                rootView.clearFocus()
                // Every character up to and including a space is trimmed from both ends, so "
                // AB12CD34\n" becomes "AB12CD34", which is 8 characters long and passes the check
                // below.
                inviteCode = inviteCodeEditTv.text.toString().trim { it <= ' ' }
                // Any code shorter than 8 characters is rejected before any request is made. For
                // example, "AB12" gives a toast and the view is left unchanged.
                if (inviteCode!!.isEmpty() || inviteCode!!.length < 8) {
                    getScreenUtil().showToast(getString(R.string.incorrect_invite_code))
                    return
                }
                // The field and the button are disabled while the request runs, so the same code
                // cannot be sent twice.
                inviteCodeEditTv.isEnabled = false
                goSignInBtn.isEnabled = false
                progressBar.visibility = View.VISIBLE
                val params: MutableMap<String, String> = HashMap()
                // This throws if the fragment was created without a "phoneNumber" argument.
                params["phone"] = phoneNumber!!
                params["registerId"] = "$registerId"
                params["invitationCode"] = inviteCode!!
                getWebUtil().postToServer(
                    "checkinvitationcode",
                    params,
                    null,
                    true,
                    false,
                    InviteCodeCallback(this)
                )
            }

            R.id.go_back -> {
                // Navigation happens first; the keyboard is then hidden using the window token
                // that rootView still holds.
                hostCallback!!.goBack()
                val imm: InputMethodManager =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                return
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationHost, and it yields null when the fragment is not attached.
        if (hostCallback == null) hostCallback = activity as NavigationHost?
        if (arguments != null) {
            phoneNumber = requireArguments().getString("phoneNumber")
            getCodeType = requireArguments().getInt("getCodeType")
            registerId = requireArguments().getInt("registerId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_invite_code, container, false)
        val goBackBtn = rootView.findViewById<Button>(R.id.go_back)
        getScreenUtil().setViewSize(goBackBtn, 46, 72)
        getScreenUtil().setDrawableBackground(
            requireContext(),
            goBackBtn,
            R.drawable.go_back
        )
        getScreenUtil().setMarginsScaled(goBackBtn, 32, 32, -1, -1)
        goBackBtn.setOnClickListener(this)
        val signInTitleTv = rootView.findViewById<TextView>(R.id.sign_in_title)
        getScreenUtil().setScaledTextSize(signInTitleTv, 60f)
        getScreenUtil().setViewSize(signInTitleTv, 550, -1)
        getScreenUtil().setMarginsScaled(signInTitleTv, -1, 82, -1, 30)
        inviteCodeEditTv = rootView.findViewById(R.id.inviteLogin_codeEditTv)
        getScreenUtil().setViewSize(inviteCodeEditTv, 550, 80)
        getScreenUtil().setScaledTextSize(inviteCodeEditTv, 28f)
        getScreenUtil().setDrawableBackground(
            requireContext(),
            inviteCodeEditTv,
            R.drawable.edit_text_border
        )
        inviteCodeEditTv.setPadding(getScreenUtil().scale(15), 0, 0, 0)
        goSignInBtn = rootView.findViewById(R.id.inviteLogin_codeGoBtn)
        getScreenUtil().setViewSize(goSignInBtn, 550, 100)
        getScreenUtil().setMarginsScaled(goSignInBtn, -1, 50, -1, -1)
        getScreenUtil().setScaledTextSize(goSignInBtn, 28f)
        goSignInBtn.setOnClickListener(this)
        progressBar = rootView.findViewById(R.id.inviteLogin_code_progressbar)
        getScreenUtil().setViewSize(progressBar, 90, 90)
        // Touching the background dismisses the keyboard and drops focus (see
        // hideKeyboardListener).
        rootView.setOnTouchListener(hideKeyboardListener)
        inviteCodeEditTv.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Pressing the IME Go key runs the same path as tapping the button. Returning true
                // marks the action as handled.
                return if (actionId == EditorInfo.IME_ACTION_GO) {
                    goSignInBtn.performClick()
                    true
                } else {
                    false
                }
            }
        })
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView.clearFocus()
    }

    override fun onPause() {
        super.onPause()
        // Without this removal, a runnable posted less than 50 ms before the pause could still
        // open the keyboard, or call requireContext, after the fragment has left the foreground.
        showKeyboardRunnable?.let { inviteCodeEditTv.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        inviteCodeEditTv.requestFocus()
        val showKeyboard = Runnable {
            val imm: InputMethodManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(inviteCodeEditTv, InputMethodManager.SHOW_IMPLICIT)
        }
        showKeyboardRunnable = showKeyboard
        // The 50 ms delay lets the focus request take effect before showSoftInput runs; showing
        // the keyboard on a view that is not yet focused can have no effect.
        inviteCodeEditTv.postDelayed(showKeyboard, 50)
    }

    /**
     * The listener returns true, so it consumes every touch that reaches rootView itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val hideKeyboardListener =
        View.OnTouchListener { v, event ->
            (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(rootView.windowToken, 0)
            rootView.clearFocus()
            true
        }

    /**
     * The keyboard is hidden on every back attempt, and the method always returns false.
     */
    override fun shouldAllowBack(): Boolean {
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            rootView.windowToken,
            0
        )
        return false
    }

    companion object {
        /**
         * The Bundle keys must match the ones read in onCreate, otherwise the fragment falls back
         * to null or 0 values.
         */
        fun newInstance(
            phoneNumber: String,
            registerId: Int,
            getCodeType: Int
        ): InviteCodeFragment {
            val inviteCodeFragment =
                InviteCodeFragment()
            val bundle = Bundle()
            bundle.putString("phoneNumber", phoneNumber)
            bundle.putInt("registerId", registerId)
            bundle.putInt("getCodeType", getCodeType)
            inviteCodeFragment.arguments = bundle
            return inviteCodeFragment
        }
    }
}
