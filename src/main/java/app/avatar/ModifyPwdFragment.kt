/*
 * Runs the change-password screen: it checks the old password, the new one and its confirmation,
 * then posts a "changepassword" request and waits for the reply. While the request is pending, the
 * new-password fields and the confirm button stop being clickable and a progress bar shows.
 * onError undoes this, and onSuccess leaves the screen through the NavigationHost. Editor actions
 * move focus from the old field to the first new field to the second, and Go on the last one
 * triggers the confirm button. All view fields are assigned in onCreateView, so the click, editor
 * and request callbacks need that method to have run first.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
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
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.base.NavigationHost
import app.base.WebBaseFragment
import app.findpwd.FindPwdPhoneFragment
import app.log.ErrorHandler
import app.util.ElevationHelper

import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * Serves as the click listener for its own buttons and as the WebUtil callback for its own
 * request, so every result comes back to onError or onSuccess here.
 */
class ModifyPwdFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {

    /**
     * If nothing set it first, onCreate fills this from the hosting activity; the back button and
     * a successful change both need it to be non-null.
     */
    var listener: NavigationHost? = null
    lateinit var rootView: View
    /**
     * These lateinit views are bound in onCreateView; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var oldPwdEditTv: EditText
    lateinit var pwdEditTv1: EditText
    lateinit var pwdEditTv2: EditText
    lateinit var goCertainBtn: Button
    lateinit var forgetPwdBtn: TextView
    lateinit var progressbar: ProgressBar

    override fun onClick(v: View) {
        when (v.id) {
            R.id.modifyPwd_setLoginPwd_okBtn -> {
                // Hides the keyboard and drops focus before validating, so no field is still being
                // edited when the toast or progress bar appears.
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                rootView.clearFocus()
                // The trim predicate strips leading and trailing characters at or below a space,
                // so " abcd1234 " becomes "abcd1234", which at 8 characters passes the check.
                val oldPwd = oldPwdEditTv.text.toString().trim { it <= ' ' }
                if (oldPwd.isEmpty() || oldPwd.length < 8) {
                    getScreenUtil().showToast(getString(R.string.oldpwd_checkout))
                    return
                }
                val newPwd = pwdEditTv1.text.toString().trim { it <= ' ' }
                if (newPwd.isEmpty() || newPwd.length < 8) {
                    getScreenUtil().showToast(getString(R.string.newpwd_checkout))
                    return
                }
                val newPwd2 = pwdEditTv2.text.toString().trim { it <= ' ' }
                // The confirmation only has to equal the new password; since that already passed
                // the length check, a match implies at least 8 characters.
                if (newPwd2.isEmpty() || newPwd != newPwd2) {
                    getScreenUtil().showToast(getString(R.string.newpwd_notmatched))
                    return
                }

                // Turning off clickable stops repeat taps, and the EditorListener checks the
                // button's flag before sending again; only onError turns these back on.
                pwdEditTv1.isClickable = false
                pwdEditTv2.isClickable = false
                goCertainBtn.isClickable = false
                progressbar.visibility = View.VISIBLE

                val paramMap = HashMap<String, String>()
                paramMap["oldPassword"] = oldPwd
                // newPwd2 equals newPwd at this point, so sending either gives the same value.
                paramMap["newPassword"] = newPwd2

                // The reply comes back to this fragment's onSuccess or onError; "changepassword"
                // is the operation name that onSuccess tests and onDestroyView cancels.
                getWebUtil().postToServer("changepassword", paramMap, null, true, true, this)
            }

            R.id.modifyPwd_forgetPwd_goBtn ->{
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                // The fragment goes across as its fully qualified class name in a string extra,
                // not as an instance.
                intent.putExtra("contentFragment", FindPwdPhoneFragment::class.qualifiedName)
                startActivity(intent)
            }

            R.id.naviLeftBtn -> {
                // The !! throws a NullPointerException if no host was found in onCreate.
                listener!!.goBack()
            }
        }
    }

    /**
     * The lint warning is suppressed because the touch listener below never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_modify_pwd, container, false)
        val toolBar: Toolbar = rootView.findViewById(R.id.modifyPwd_navi_toolbar)
        getScreenUtil().setViewSize(toolBar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolBar)
        val title: TextView = rootView.findViewById(R.id.naviTitleTv)
        getScreenUtil().setScaledTextSize(title, 36f)
        val leftBtn: Button = rootView.findViewById(R.id.naviLeftBtn)
        getScreenUtil().setDrawableBackground(requireContext(), leftBtn, R.drawable.navi_back)
        getScreenUtil().setViewSize(leftBtn, 46, 72)
        getScreenUtil().setMarginsScaled(leftBtn, 32, -1, 32, -1)
        leftBtn.setOnClickListener(this)
        // Scaled once and reused as the left padding of all three password fields.
        val inputPaddingStart = getScreenUtil().scale(30)
        val mainview: View = rootView.findViewById(R.id.mainview)
        getScreenUtil().setViewSize(mainview, 550, -1)
        val oldpwddescri: TextView = rootView.findViewById(R.id.oldpwddescri)
        getScreenUtil().setScaledTextSize(oldpwddescri, 28f)
        getScreenUtil().setMarginsScaled(oldpwddescri, -1, 100, -1, 5)
        oldPwdEditTv = rootView.findViewById(R.id.modifyPwd_oldPwd_EditTv1)
        getScreenUtil().setViewSize(oldPwdEditTv, -1, 80)
        getScreenUtil().setScaledTextSize(oldPwdEditTv, 28f)
        oldPwdEditTv.setBackgroundResource(R.drawable.edittextstyle4)
        oldPwdEditTv.setPadding(inputPaddingStart, 0, 0, 0)
        val pwddescri1: TextView = rootView.findViewById(R.id.pwddescri1)
        getScreenUtil().setScaledTextSize(pwddescri1, 28f)
        getScreenUtil().setMarginsScaled(pwddescri1, -1, 30, -1, 5)
        pwdEditTv1 = rootView.findViewById(R.id.modifyPwd_setPwd_EditTv1)
        getScreenUtil().setViewSize(pwdEditTv1, -1, 80)
        getScreenUtil().setScaledTextSize(pwdEditTv1, 28f)
        pwdEditTv1.setBackgroundResource(R.drawable.edittextstyle4)
        pwdEditTv1.setPadding(inputPaddingStart, 0, 0, 0)
        val pwddescri2: TextView = rootView.findViewById(R.id.pwddescri2)
        getScreenUtil().setScaledTextSize(pwddescri2, 28f)
        getScreenUtil().setMarginsScaled(pwddescri2, -1, 30, -1, 5)
        pwdEditTv2 = rootView.findViewById(R.id.modifyPwd_setPwd_EditTv2)
        getScreenUtil().setViewSize(pwdEditTv2, -1, 80)
        getScreenUtil().setScaledTextSize(pwdEditTv2, 28f)
        pwdEditTv2.setBackgroundResource(R.drawable.edittextstyle4)
        pwdEditTv2.setPadding(inputPaddingStart, 0, 0, 0)

        goCertainBtn = rootView.findViewById(R.id.modifyPwd_setLoginPwd_okBtn)
        getScreenUtil().setViewSize(goCertainBtn, -1, 100)
        getScreenUtil().setMarginsScaled(goCertainBtn, -1, 100, -1, 15)
        goCertainBtn.setBackgroundResource(R.drawable.btimage)
        getScreenUtil().setScaledTextSize(goCertainBtn, 28f)
        goCertainBtn.setOnClickListener(this)

        forgetPwdBtn = rootView.findViewById(R.id.modifyPwd_forgetPwd_goBtn)
        getScreenUtil().setViewSize(forgetPwdBtn, -1, 100)
        forgetPwdBtn.minWidth = getScreenUtil().scale(180)
        getScreenUtil().setScaledTextSize(forgetPwdBtn, 28f)
        getScreenUtil().underlineText(forgetPwdBtn)
        forgetPwdBtn.setOnClickListener(this)

        progressbar = rootView.findViewById(R.id.modifyPwd_setLoginPwd_progressbar)
        getScreenUtil().setViewSize(progressbar, 80, 80)

        // Each field gets its own listener, tagged with its role, so one class can handle all
        // three focus steps.
        oldPwdEditTv.setOnEditorActionListener(EditorListener(EditorListener.EditorListType.oldpwd, this))
        pwdEditTv1.setOnEditorActionListener(EditorListener(EditorListener.EditorListType.newpwd1, this))
        pwdEditTv2.setOnEditorActionListener(EditorListener(EditorListener.EditorListType.newpwd2, this))

        val contentScrollView: ScrollView = rootView.findViewById(R.id.contentScrollView)
        contentScrollView.setOnTouchListener(object: View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when(event.action){
                    MotionEvent.ACTION_DOWN ->{
                        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
                    }
                }
                // Returning false leaves the event unconsumed, so the scroll view still scrolls
                // after the keyboard is hidden.
                return false
            }
        })

        return rootView
    }

    /**
     * Hides the keyboard and clears focus when the screen is paused, so the keyboard does not stay
     * open over whatever comes next.
     */
    override fun onPause() {
        super.onPause()
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(rootView.windowToken, 0)
        rootView.clearFocus()
    }

    /**
     * This is a nested class, not an inner one, so it reaches the fragment's fields only through
     * the owner passed in.
     */
    class EditorListener(private val listType: EditorListType, private val owner: ModifyPwdFragment):
        TextView.OnEditorActionListener{
        enum class EditorListType {oldpwd, newpwd1, newpwd2}

        /**
         * Returns true only for the one action each field expects; any other action returns false
         * so the editor's default handling still runs.
         */
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when(listType){
                EditorListType.oldpwd ->{
                    if(actionId == EditorInfo.IME_ACTION_NEXT){
                        owner.pwdEditTv1.requestFocus()
                        return true
                    }
                }
                EditorListType.newpwd1 ->{
                    if(actionId == EditorInfo.IME_ACTION_NEXT){
                        owner.pwdEditTv2.requestFocus()
                        return true
                    }
                }
                EditorListType.newpwd2 ->{
                    if(actionId == EditorInfo.IME_ACTION_GO){
                        // Go is consumed even while a request is pending, but the click only fires
                        // while the button is still clickable.
                        if (owner.goCertainBtn.isClickable) owner.goCertainBtn.performClick()
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Puts back everything onClick changed before sending; oldPwdEditTv was never disabled, so it
     * is not touched here.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        progressbar.visibility = View.GONE
        goCertainBtn.isClickable = true
        pwdEditTv1.isClickable = true
        pwdEditTv2.isClickable = true
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // Compares ignoring case; a null aOp gives false, so nothing happens.
        if(aOp.equals("changepassword", true)){
            listener!!.goBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(listener == null){
            // The cast throws ClassCastException if the activity does not implement
            // NavigationHost; a null activity leaves listener null.
            listener = activity as NavigationHost?
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Asks WebUtil to cancel any pending "changepassword" request once the views this
        // fragment's callbacks use are gone.
        getWebUtil().cancelRequests("changepassword")
    }

    /**
     * Only calls the superclass; there is no extra resume work.
     */
    override fun onResume() {
        super.onResume()
    }
}
