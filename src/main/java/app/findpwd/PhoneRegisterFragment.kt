/*
 * Collects a phone number for registration, checks it against the server over the WeChat or QQ
 * route chosen by the launch arguments, and sends the user on to the next screen. onCreate reads
 * registerId and isWeChat, onCreateView builds and scales the layout and wires the listeners, and
 * a Next click (or the keyboard Done key) trims and checks the input, then posts a verify request
 * with this fragment as the callback. onSuccess or onError then hides the blocking overlay shown
 * for the request. On success the fragment moves to CodeInputFragment when the number is
 * registered, or to InviteCodeFragment when it is not. The phoneNumber value stored by the Next
 * click is read again in onSuccess, so the click must run before the response arrives.
 */
package app.findpwd

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.invite.InviteCodeFragment
import com.google.gson.Gson
import app.log.ErrorHandler
import app.ui2.WebPageFragment
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import java.util.HashMap

/**
 * Acts as the click listener for its own buttons and as the WebUtil callback for both verify
 * operations, so onSuccess and onError tell the two apart only by the op string.
 */
class PhoneRegisterFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback {
    private lateinit var rootView: View
    private var navigationHost: NavigationHost? = null
    private lateinit var phoneEditText: EditText
    private lateinit var agreeCheckBox: CheckBox
    private lateinit var matchUtilView: View
    /**
     * Passed on unchanged in the request body and in the arguments of whichever fragment comes
     * next.
     */
    private var registerId = 0
    /**
     * Starts as true, but onCreate overwrites it from the arguments, so whenever arguments are
     * present a missing "isWeChat" key gives false.
     */
    private var isWeChat = true
    /**
     * Set only by the Next click, from the trimmed input; onSuccess force-unwraps it, which relies
     * on that click having run first.
     */
    private var phoneNumber: String? = null
    private val tag = WebBaseFragment::class.java.simpleName

    override fun onSuccess(op: String?, result: String?) {
        // The overlay is hidden first so it never stays up, even when the op is not recognised and
        // the method returns early.
        matchUtilView.visibility = View.GONE

        //已注册：进入验证码输入；未注册：进入邀请码输入
        val _json = Gson()

        val getCodeType: Int
        var phone = ""

        // The op string chooses getCodeType: 2 for the WeChat check and 3 for the QQ check. The
        // value then travels in the arguments to the next fragment.
        if (op.equals("verifywechatphone", ignoreCase = true)) {
            val verifyWxPhoneResult: ResultData.verifyWxPhoneResult = _json
                .fromJson(result, ResultData.verifyWxPhoneResult::class.java)
            getCodeType = 2
            val iIsRegister = verifyWxPhoneResult.iIsRegister
            phone = phoneNumber!!

            // iIsRegister == 1 means already registered, so the next step is the code input screen
            // with an empty inviteCode; any other value leads to the invite code screen, which
            // gets no inviteCode key.
            if (iIsRegister == 1) {
                val args = Bundle()
                args.putString("phoneNumber", phone)
                args.putInt("registerId", registerId)
                args.putString("inviteCode", "")
                args.putInt("getCodeType", getCodeType)
                val codeInputFragment = CodeInputFragment()
                codeInputFragment.arguments = args
                // Both switchFragment flags are true on every path here; the method returns right
                // away, so nothing else happens after the switch.
                navigationHost!!.switchFragment(codeInputFragment, true, true)
                return
            } else {
                val args = Bundle()
                args.putString("phoneNumber", phone)
                args.putInt("registerId", registerId)
                args.putInt("getCodeType", getCodeType)
                val inviteCodeFragment = InviteCodeFragment()
                inviteCodeFragment.arguments = args
                navigationHost!!.switchFragment(inviteCodeFragment, true, true)
                return
            }
        } else if (op.equals("verifyqqphone", ignoreCase = true)) {
            getCodeType = 3
            // The QQ response is parsed into the same verifyWxPhoneResult type as the WeChat one,
            // and only its iIsRegister field is read.
            val verifyQqPhoneResult: ResultData.verifyWxPhoneResult = _json
                .fromJson(result, ResultData.verifyWxPhoneResult::class.java)
            val iIsRegister = verifyQqPhoneResult.iIsRegister
            phone = phoneNumber!!

            if (iIsRegister == 1) {
                val args = Bundle()
                args.putString("phoneNumber", phone)
                args.putInt("registerId", registerId)
                args.putString("inviteCode", "")
                args.putInt("getCodeType", getCodeType)
                val codeInputFragment = CodeInputFragment()
                codeInputFragment.arguments = args
                navigationHost!!.switchFragment(codeInputFragment, true, true)
                return
            } else {
                val args = Bundle()
                args.putString("phoneNumber", phone)
                args.putInt("registerId", registerId)
                args.putInt("getCodeType", getCodeType)

                val inviteCodeFragment = InviteCodeFragment()
                inviteCodeFragment.arguments = args
                navigationHost!!.switchFragment(inviteCodeFragment, true, true)
                return
            }
        } else {
            // An unknown op is ignored with no navigation and no message.
            return
        }
    }

    override fun shouldAllowBack(): Boolean {
        // Hides the keyboard before answering the back check with false, so it does not stay on
        // screen while the view changes.
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(phoneEditText.windowToken, 0)
        return false
    }

    /**
     * 被点击事件
     * @param v 控件View
     */
    override fun onClick(v: View) {
        // Only Next and Back hide the keyboard; the clear button leaves it open so the user can
        // keep typing.
        val uiList = listOf<Int>(
            R.id.register2Phone_NextBtn,
            R.id.register2Phone_BackBtn
        )
        if (v.id in uiList) {
            //隐藏软键盘
            val ims =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            ims.hideSoftInputFromWindow(phoneEditText.windowToken, 0)
        }

        when (v.id) {
            R.id.register2Phone_clearDelBtn -> {
                // Clearing sets the text to empty and does nothing more; any later check happens
                // on the next Next click.
                phoneEditText.setText("")
            }

            R.id.register2Phone_BackBtn -> {
                navigationHost!!.goBack()
            }

            R.id.register2Phone_NextBtn -> {
                // Focus is dropped before the checks, so the field is no longer focused even when
                // a check fails and the method returns early.
                phoneEditText.clearFocus()

                //首先判断是否同意用户协议
                if (!agreeCheckBox.isChecked) {
                    // Nothing is sent until the agreement box is ticked; the dialog is shown in
                    // its place.
                    WarnDialog(requireContext()).show()
                    return
                }

                //过滤字符串，得到输入的手机号码
                var str = phoneEditText.text.toString()
                // This trims every character with a code of 32 or below from both ends. start
                // moves forward past leading ones, the flag then switches to the tail, and end
                // moves back. Example: " ab " gives start 1, end 2, so "ab". An empty string gives
                // end = -1 and skips the loop; an all-space string stops with start = end + 1.
                // Both give "".
                var start = 0
                var notSpaceWordFlag = false
                var end = str.length - 1

                while (start <= end) {
                    var charAt = if (notSpaceWordFlag) {
                        str[end]
                    } else {
                        str[start]
                    }

                    // Control characters count as space here too, since the test is the code value
                    // and not only the space character.
                    var isSpaceWord = charAt.code <= 32

                    if (!notSpaceWordFlag) {
                        if (isSpaceWord) {
                            start++
                            continue
                        } else {
                            notSpaceWordFlag = true
                            // The continue here does not move start; it makes the next pass read
                            // str[end], with start fixed at the first non-space character.
                            continue
                        }
                    } else {
                        if (!isSpaceWord) {
                            break
                        } else {
                            end--
                        }
                    }
                }

                phoneNumber = str.substring(start, end + 1)
                // Any trimmed value shorter than 11 characters, including an empty one, is
                // rejected with a toast. Nothing else about the content is checked.
                if (phoneNumber!!.isEmpty() || phoneNumber!!.length < 11) {
                    screenUtil.showToast(getString(R.string.str_IllegalPhoneNumber))
                    return
                } else {
                    // The overlay goes up before the request; it swallows touches until onSuccess
                    // or onError hides it.
                    matchUtilView.visibility = View.VISIBLE
                    var postParams = HashMap<String, String>()

                    postParams.put("mobile", phoneNumber!!)
                    // registerId is sent as its decimal string, and deviceType as the device model
                    // name.
                    postParams.put("registerId", "" + registerId)
                    postParams.put("deviceType", Build.MODEL)

                    if (isWeChat) {
                        // Both branches send the same parameters and flags; only the op name
                        // differs, and onSuccess keys off that same name.
                        webUtil.postToServer("verifywechatphone", postParams, null, true, false, this)
                    } else {
                        webUtil.postToServer("verifyqqphone", postParams, null, true, false, this)
                    }
                }
            } else -> {
            }
        }
    }

    override fun onError(op: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE

        // -9 gets a fixed network error toast. Any other code goes to ErrorHandler with the raw
        // error JSON, which is force-unwrapped here.
        if (genericErrorCode == -9) {
            screenUtil!!.showToast(getString(R.string.str_NetErrorInfo1))
        } else {
            ErrorHandler.showError(genericErrorCode, errorJsonMsg!!)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_register_phone, container, false)

        val phone_LayoutId = rootView.findViewById<View>(R.id.register2Phone_LayoutId)
        // screenUtil applies each margin and size as a scaled value. MATCH_PARENT in a margin slot
        // is passed through unchanged for screenUtil to handle.
        screenUtil.setMarginsScaled(
            phone_LayoutId,
            LinearLayout.LayoutParams.MATCH_PARENT,
            200,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val titleImageView = rootView.findViewById<ImageView>(R.id.register2Phone_ProgressPic)
        // The progress picture in this layout is always hidden on this screen.
        titleImageView.visibility = View.GONE

        val titleImageDesc = rootView.findViewById<TextView>(R.id.register2Phone_InfoLabel)
        // The text size is set in raw pixels, so unlike agreeInfoLabel below it is not scaled.
        titleImageDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60f)

        val phoneEditLayout = rootView.findViewById<View>(R.id.register2Phone_PhoneLayout)
        screenUtil.setViewSize(phoneEditLayout, ViewGroup.LayoutParams.MATCH_PARENT, 90)
        screenUtil.setMarginsScaled(
            phoneEditLayout,
            LinearLayout.LayoutParams.MATCH_PARENT,
            32,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val areaCodeView = rootView.findViewById<TextView>(R.id.register2Phone_AreaCodeLabel)
        areaCodeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)

        phoneEditText = rootView.findViewById(R.id.register2Phone_PhoneNumber)
        phoneEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28f)
        screenUtil.setMarginsScaled(phoneEditText, 15, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        val phoneClearButton = rootView.findViewById<Button>(R.id.register2Phone_clearDelBtn)
        screenUtil.setViewSize(phoneClearButton, 50, 50)
        phoneClearButton.setOnClickListener(this)

        val registerPhoneNextButton = rootView.findViewById<Button>(R.id.register2Phone_NextBtn)
        screenUtil.setViewSize(registerPhoneNextButton, ViewGroup.LayoutParams.MATCH_PARENT, 90)
        screenUtil.setMarginsScaled(
            registerPhoneNextButton,
            LinearLayout.LayoutParams.MATCH_PARENT,
            50,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        registerPhoneNextButton.setOnClickListener(this)

        val agreeLayout = rootView.findViewById<View>(R.id.register2Phone_AgreeLayout)
        screenUtil.setMarginsScaled(
            agreeLayout,
            LinearLayout.LayoutParams.MATCH_PARENT,
            30,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        agreeCheckBox = rootView.findViewById(R.id.register2phone_doAgree)
        screenUtil.setViewSize(agreeCheckBox, 70, 70)

        val agreeInfoLabel = rootView.findViewById<TextView>(R.id.register2Phone_AgreeTextView)
        screenUtil.setScaledTextSize(agreeInfoLabel, 28f)
        agreeInfoLabel.minHeight = screenUtil.scale(65)

        var str1 = getString(R.string.str_AgreeCaption1)
        // The caption gets two clickable ranges, characters 7 to 10 and 12 to 15 (end offsets are
        // exclusive). Each range also gets the same foreground colour, so these offsets must match
        // the string resource.
        val spanString = SpannableString(str1)

        val spanString1 = LinkSpan(
            View.OnClickListener {
                // Each link opens ModalActivity hosting WebPageFragment, with the title and
                // address packed by WebPageFragment.newInstance under the "argument" extra.
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", WebPageFragment::class.qualifiedName)
                intent.putExtra(
                    "argument",
                    WebPageFragment.newInstance(getString(R.string.str_UserProtocol), "http://www.terms-site.example/terms/user.htm"),
                )
                startActivity(intent)
            },
        )
        spanString.setSpan(spanString1, 7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val spanString2 = LinkSpan(
            View.OnClickListener {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", WebPageFragment::class.qualifiedName)
                intent.putExtra(
                    "argument",
                    WebPageFragment.newInstance(getString(R.string.str_PrivateProtocol), "http://www.terms-site.example/terms/privacy.htm"),
                )
                startActivity(intent)
            },

        )
        spanString.setSpan(spanString2, 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val fgSpan1 = ForegroundColorSpan(Color.parseColor("#2780A8"))
        spanString.setSpan(fgSpan1,  7, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val fgSpan2 = ForegroundColorSpan(Color.parseColor("#2780A8"))
        spanString.setSpan(fgSpan2,  12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        agreeInfoLabel.text = spanString
        // Without LinkMovementMethod, the click spans on the label would not respond to taps.
        agreeInfoLabel.setMovementMethod(LinkMovementMethod.getInstance())

        //backBtn
        val backBtn = rootView.findViewById<Button>(R.id.register2Phone_BackBtn)
        screenUtil.setViewSize(backBtn, 64, 64)
        screenUtil.setDrawableBackground(requireContext(), backBtn, R.drawable.selector_register_backbtn_dialog)
        screenUtil.setMarginsScaled(
            backBtn,
            32,
            32,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        backBtn.setOnClickListener(this)

        // 请求期间遮罩拦截所有触摸
        matchUtilView = rootView.findViewById<View>(R.id.register2Phone_MatchUtilBar)
        // Returning true consumes every touch on the overlay, so controls underneath cannot be
        // used during a request.
        matchUtilView.setOnTouchListener { v, event -> true }

        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // Returns false, so the touch still reaches normal handling after the keyboard is
                // hidden on ACTION_DOWN.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideSoftInput()
                }
                return false
            }

            private fun hideSoftInput() {
                val ims =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                ims.hideSoftInputFromWindow(phoneEditText.windowToken, 0)
            }
        })

        //软键盘完成键触发下一步
        phoneEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, keyCode: Int, event: KeyEvent?): Boolean {
                // The Done action is routed through performClick, so it runs the same agreement
                // and length checks as tapping Next.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    registerPhoneNextButton.performClick()
                    return true
                }
                return false
            }
        })

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Asks webUtil to cancel both verify operations when the view goes away, because onSuccess
        // and onError touch views and navigationHost.
        webUtil.cancelRequests("verifywechatphone", "verifyqqphone")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (null == navigationHost) {
            // The host activity is cast to NavigationHost; an activity of any other type makes
            // this cast throw, and later navigation force-unwraps the field.
            navigationHost = activity as NavigationHost?
        }

        if (null != arguments) {
            // Keys match those written by newInstance; a missing key reads as 0 or false.
            registerId = requireArguments().getInt("registerId")
            isWeChat = requireArguments().getBoolean("isWeChat")
        }
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
        /**
         * Creates a new instance with the register id and the login type.
         */
        fun newInstance(registerId: Int, isWeChat: Boolean): PhoneRegisterFragment {
            // Use this factory so onCreate finds both keys; a fragment built without arguments
            // keeps registerId 0 and isWeChat true.
            val f = PhoneRegisterFragment()

            val args = Bundle()
            args.putInt("registerId", registerId)
            args.putBoolean("isWeChat", isWeChat)
            f.arguments = args
            return f
        }
    }
}
