/*
 * Lets the user enter a current and a new phone number, then posts them to the server under the op
 * name "changephonenumber" through webUtil, with this fragment as the callback. While the request
 * is pending, the confirm button is made unclickable and an overlay that swallows touches is
 * shown. onError undoes both and shows a toast or error chosen by the generic error code.
 * onSuccess opens PhoneCodeFragment with both numbers as arguments. The navigator is taken from
 * the host activity in onCreate, and the request is cancelled by its op name when the view is
 * destroyed.
 */
package app.avatar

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
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.util.ElevationHelper
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil

// 修改手机号
class ModifyPhoneFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {

    private lateinit var rootView: View
    private lateinit var currentPhoneEditTv: EditText
    private lateinit var newPhoneEditTv: EditText
    private lateinit var goCertainBtn: Button
    private var navigator: NavigationHost? = null
    /**
     * Overlay shown while a request is pending; its touch listener returns true, so it absorbs
     * every tap meant for the views beneath it.
     */
    private lateinit var matchUtilView: View

    /**
     * Both fields are set in onClick before the request is posted, and onSuccess reads them with
     * !! to build the next screen's arguments.
     */
    private var oldPhone: String? = null    // 修改之前的手机号，由用户填写数据
    private var newPhone: String? = null    // 新手机号，由用户填写数据

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // The op name is compared ignoring case, and any other op is ignored.
        if (aOp.equals("changephonenumber", true)) {
            // The bundle keys "oldPhone" and "newPhone" carry the trimmed numbers to
            // PhoneCodeFragment.
            navigator!!.switchFragment(PhoneCodeFragment().apply { arguments = Bundle().apply { putString("oldPhone", oldPhone!!); putString("newPhone", newPhone!!) } }, true, true)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The keyboard is hidden and focus cleared before the inputs are read, so the toast or
            // overlay is not covered by the keyboard.
            R.id.modifyPhone_certainBtn -> {
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(rootView.windowToken, 0)
                rootView.clearFocus()

                // trim { it <= ' ' } strips leading and trailing spaces and control characters.
                // Only the length is checked, not whether the characters are digits; for example "
                // 1380013800 " trims to 10 characters and shows phone_digits_err.
                oldPhone = currentPhoneEditTv.text.toString().trim { it <= ' ' }
                if (oldPhone!!.isNotEmpty() && oldPhone!!.length >= 11) {
                    newPhone = newPhoneEditTv.text.toString().trim { it <= ' ' }
                    if (newPhone!!.isNotEmpty() && newPhone!!.length >= 11) {

                        // Disabling the button first also stops the new-number field's GO action,
                        // which checks isClickable, from posting a second request; onError turns
                        // it back on.
                        goCertainBtn.isClickable = false
                        matchUtilView.visibility = View.VISIBLE
                        webUtil.postToServer("changephonenumber", HashMap<String, String>().apply {
                            put("oldPhoneNumber", oldPhone!!)
                            put("newPhoneNumber", newPhone!!)
                        }, null, true, true, this)

                    } else screenUtil.showToast(getString(R.string.phone_digits_err))
                } else screenUtil.showToast(getString(R.string.phone_digits_err))
            }
            R.id.modify_phone_back_btn -> navigator!!.goBack()
        }
    }

    /**
     * The scroll view and the overlay set touch listeners that never call performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_modify_phone, container, false)

        val naviBarView = rootView.findViewById<Toolbar>(R.id.findPwd_navi_toolbar)
        screenUtil.setViewSize(naviBarView, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(naviBarView)
        val naviTitleTv = rootView.findViewById<TextView>(R.id.navigation_title)
        screenUtil.setScaledTextSize(naviTitleTv, 36f)
        val leftBtn = rootView.findViewById<Button>(R.id.modify_phone_back_btn)
        screenUtil.setDrawableBackground(requireContext(), leftBtn, R.drawable.navi_left_btn)
        screenUtil.setViewSize(leftBtn, 46, 72)
        screenUtil.setMarginsScaled(leftBtn, 32, -1, 32, -1)
        leftBtn.setOnClickListener(this)

        // This scaled value is used as the left text padding of both phone fields.
        val editPad = screenUtil.scale(30)       // 边距

        val mainView = rootView.findViewById<View>(R.id.modify_phone_main_view)
        screenUtil.setViewSize(mainView, 600, ViewGroup.LayoutParams.MATCH_PARENT)

        currentPhoneEditTv = rootView.findViewById(R.id.modifyPhone_currentPhoneEditTv)
        screenUtil.setViewSize(currentPhoneEditTv, ViewGroup.LayoutParams.MATCH_PARENT, 90)
        screenUtil.setMarginsScaled(currentPhoneEditTv, -1, 100, -1, -1)
        screenUtil.setScaledTextSize(currentPhoneEditTv, 28f)
        currentPhoneEditTv.setPadding(editPad, 0, 0, 0)

        newPhoneEditTv = rootView.findViewById(R.id.modifyPhone_newPhoneEditTv)
        screenUtil.setViewSize(newPhoneEditTv, ViewGroup.LayoutParams.MATCH_PARENT, 90)
        screenUtil.setMarginsScaled(newPhoneEditTv, -1, 100, -1, -1)
        screenUtil.setScaledTextSize(newPhoneEditTv, 28f)
        newPhoneEditTv.setPadding(editPad, 0, 0, 0)

        goCertainBtn = rootView.findViewById(R.id.modifyPhone_certainBtn)
        screenUtil.setViewSize(goCertainBtn, ViewGroup.LayoutParams.MATCH_PARENT, 100)
        screenUtil.setMarginsScaled(goCertainBtn, -1, 130, -1, -1)
        screenUtil.setScaledTextSize(goCertainBtn, 28f)
        goCertainBtn.setOnClickListener(this)

        // Pressing GO on the first field moves focus to the second field instead of submitting.
        currentPhoneEditTv.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                newPhoneEditTv.requestFocus()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        newPhoneEditTv.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // GO on the second field goes through the same click path as the button, but only
                // when no request is pending.
                if (goCertainBtn.isClickable) goCertainBtn.performClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        val scrollView = rootView.findViewById<ScrollView>(R.id.modify_phone_scroll_view)
        // Returning false lets the scroll view keep scrolling; the keyboard is hidden on every
        // touch-down.
        scrollView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(rootView.windowToken, 0)
            }
            return@setOnTouchListener false
        }

        matchUtilView = rootView.findViewById<View>(R.id.modifyPhone_matchUtilView)
        matchUtilView.setOnTouchListener { _, event ->
            return@setOnTouchListener true
        }

        return rootView
    }

    /**
     * Hides the keyboard and drops focus when the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
    }

    /**
     * Restores the form before reporting the error, so the user can edit and retry.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        goCertainBtn.isClickable = true

        // -7 reuses the phone-length message, -8 and -9 have their own strings, and every other
        // code is passed to ErrorHandler together with the JSON message.
        when (genericErrorCode) {
            -8 -> screenUtil.showToast(getString(R.string.err_internal_request))
            -9 -> screenUtil.showToast(getString(R.string.service_timeout))
            -7 -> screenUtil.showToast(getString(R.string.phone_digits_err))
            else -> ErrorHandler.showError(genericErrorCode, errorJsonMsg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned only once; the host activity is cast to NavigationHost, and the later !! uses
        // depend on this assignment.
        if (navigator == null) navigator = activity as NavigationHost?
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the request posted under the same op name that onClick uses.
        webUtil.cancelRequests("changephonenumber")
    }

    override fun onResume() {
        super.onResume()
    }

}
