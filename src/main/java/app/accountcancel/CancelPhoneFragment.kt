/*
 * Runs the second cancellation step: it collects a phone number, posts it under the
 * "accountcancellation" operation and, on success, opens VerifyCodeFragment with that number. The
 * get-code button hides the keyboard, checks the input length, shows the matchUtil overlay and
 * sends the request with this fragment as callback. onSuccess and onError both hide the overlay
 * again, and onError hands the codes and message to ErrorHandler. The keyboard is raised in
 * onResume and hidden on outside touches, on a code request and in onDestroy. The pending request
 * is cancelled by operation name in onDestroyView.
 */
package app.accountcancel

import android.annotation.SuppressLint
import android.content.Context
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
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.util.ElevationHelper
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil

class CancelPhoneFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {
    var host: NavigationHost? = null
    lateinit var rootView: View
    lateinit var phoneEdit: EditText
    /**
     * Overlay shown while the request is pending; TouchConsumer returns true for every touch on
     * it, so taps over it are consumed.
     */
    lateinit var matchUtil: View
    /**
     * Holds the trimmed input captured when the request was sent. onSuccess forwards this value,
     * not whatever the edit field holds by then.
     */
    var phoneNumber: String? = null
    private val tag: String = WebBaseFragment::class.java.simpleName
    override fun onSuccess(op: String?, jsonString: String?) {
        matchUtil.visibility = View.GONE
        // Only this operation name leads to navigation. The Kotlin nullable equals returns false
        // for a null op here, because the other side is non-null.
        if (op.equals("accountcancellation", ignoreCase = true)) {
            val f = VerifyCodeFragment()
            val bundle = Bundle()
            // Passed through fragment arguments, which are kept when the framework recreates the
            // fragment.
            bundle.putString("phoneNumber", phoneNumber)
            f.arguments = bundle
            host!!.switchFragment(f, true, true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dissPhone_getVeriCodeBtn -> {
                val imgm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imgm.hideSoftInputFromWindow(phoneEdit.windowToken, 0)
                phoneEdit.clearFocus()
                // Trimming with it <= ' ' strips leading and trailing spaces and control
                // characters. For example, " 12345678901\n" becomes 11 characters.
                phoneNumber = phoneEdit.text.toString().trim { it <= ' ' }
                // Any input under 11 characters, such as 10 digits, only shows a toast and sends
                // nothing. Input of 11 or more characters passes this check whether or not it is
                // all digits.
                if (phoneNumber!!.isEmpty() || phoneNumber!!.length < 11) {
                    screenUtil.showToast(getString(R.string.text_cancelAccount_instructions_6))
                } else {
                    // Shown before posting and hidden again in both onSuccess and onError.
                    matchUtil.visibility = View.VISIBLE
                    val params = HashMap<String, String>()
                    params["mobile"] = phoneNumber!!
                    params["deviceType"] = Build.MODEL
                    // Passes this fragment as the callback, so the outcome arrives in onSuccess or
                    // onError. The operation name must match the one onSuccess compares against
                    // and the one onDestroyView cancels.
                    webUtil.postToServer(
                        "accountcancellation",
                        params,
                        null,
                        true,
                        true,
                        this
                    )
                }
            }
            R.id.dissPhone_naviLeftBtn -> host!!.goBack()
            // Clears the field only; phoneNumber keeps the last value sent.
            R.id.dissPhone_clearBtn -> phoneEdit.setText("")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_delete_phone, container, false)
        val toolbar: Toolbar = rootView.findViewById(R.id.dissPhone_toolbar)
        screenUtil.setViewSize(toolbar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolbar)
        val backButton: Button = rootView.findViewById(R.id.dissPhone_naviLeftBtn)
        screenUtil.setViewSize(backButton, 72, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        backButton.setOnClickListener(this)
        val textView: TextView = rootView.findViewById(R.id.dissPhone_naviMidTv)
        screenUtil.setScaledTextSize(textView, 36f)
        val phoneInputLayout: View = rootView.findViewById(R.id.dissPhone_phoneEditView)
        screenUtil.setViewSize(phoneInputLayout, -1, 90)
        screenUtil.setMarginsScaled(phoneInputLayout, -1, 50, -1, -1)
        val infoTextView: TextView = rootView.findViewById(R.id.dissPhone_phonePreTv)
        screenUtil.setScaledTextSize(infoTextView, 28f)
        phoneEdit = rootView.findViewById(R.id.dissPhone_phoneEditTv)
        screenUtil.setScaledTextSize(phoneEdit, 28f)
        screenUtil.setMarginsScaled(phoneEdit, 15, -1, 15, -1)
        val deleteText = rootView.findViewById<Button>(R.id.dissPhone_clearBtn)
        screenUtil.setViewSize(deleteText, 50, 50)
        deleteText.setOnClickListener(this)
        val deleteButton: Button = rootView.findViewById(R.id.dissPhone_getVeriCodeBtn)
        screenUtil.setViewSize(deleteButton, -1, 90)
        screenUtil.setMarginsScaled(deleteButton, -1, 50, -1, -1)
        deleteButton.setOnClickListener(this)
        matchUtil = rootView.findViewById(R.id.dissPhone_matchUtilView)
        // Blocks interaction with the form beneath while the request is in flight.
        matchUtil.setOnTouchListener(TouchConsumer)
        // Any touch-down on the root hides the keyboard. Returning false leaves the event
        // unconsumed, so normal touch handling continues.
        rootView.setOnTouchListener { _, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                val imgm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imgm.hideSoftInputFromWindow(phoneEdit.windowToken, 0)
            }
            false
        }
        // Routes the keyboard action to the get-code button, so it follows the same validation and
        // request path as a tap.
        phoneEdit.setOnEditorActionListener(
            EditorEnterListener(
                deleteButton
            )
        )
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        val imgm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imgm.hideSoftInputFromWindow(phoneEdit.windowToken, 0)
    }

    override fun onError(op: String?, genericErrorCode: Int, detailErrorCode: Int, msg: String?) {
        // Hides the overlay before reporting, so the form is usable again after a failure.
        matchUtil.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, msg)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (host == null) host = activity as NavigationHost?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any request still pending under this operation name when the view is torn down.
        webUtil.cancelRequests("accountcancellation")
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested first because showSoftInput works on the focused editor. The call
        // itself is posted with a 5 ms delay rather than made at once.
        phoneEdit.requestFocus()
        phoneEdit.postDelayed({
            val imgm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imgm.showSoftInput(
                phoneEdit,
                InputMethodManager.SHOW_IMPLICIT
            )
        }, 5)
    }

    // Swallows all touches while the progress overlay is shown
    private object TouchConsumer : View.OnTouchListener {
        /**
         * Returning true marks every event as handled.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private class EditorEnterListener(private val button: Button) :
        TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Action id 6 clicks the bound button and reports the action as handled. Any other id
            // returns false and is left to the editor's default handling.
            if (actionId == 6) {
                button.performClick()
                return true
            }
            return false
        }
    }
}
