/*
 * Shows a screen where the user enters a new password twice and sends it, with a phone number, to
 * the server operation "retrievepassword". onCreate takes the phone from the fragment arguments
 * and the navigation host from the activity, so it must run before any click or callback.
 * onCreateView builds, sizes and wires the views. onClick checks the input and posts the request,
 * and the result comes back through onSuccess or onError. While a request is pending, the inputs
 * and button are made unclickable; only onError turns them back on, while success records that a
 * login password now exists and navigates back.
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
import java.util.HashMap

/** [WebBaseFragment]
 * 重置密码界面 */
class ResetPasswordFragment : WebBaseFragment(), View.OnClickListener, WebUtil.RequestCallback
{
	// 导航栏
	private var callback: NavigationHost? = null
	
	// 布局
	private lateinit var rootView: View
	// First entry of the new password; after trimming it must be at least 8 characters long.
	private lateinit var pwdEditTv1: EditText
	private lateinit var pwdEditTv2: EditText
	private lateinit var goCertainBtn: Button
	private lateinit var progressbar: ProgressBar
	
	// 手机号与密码
	private var phone: String? = null
	// Set only after both checks in onClick pass, then sent as the "password" parameter.
	private var password: String? = null
	
	// The lint suppression covers the scroll view's touch listener, which never calls
	// performClick.
	@SuppressLint("ClickableViewAccessibility")
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		// 设置页面
		rootView = inflater.inflate(R.layout.fragment_findpwd_reset, container, false)
		
		// 设置导航栏
		val rightNaviLayout = rootView.findViewById<Toolbar>(R.id.resetPwd_navi_toolbar)
		screenUtil.setViewSize(rightNaviLayout, -1, 110)
		ElevationHelper(screenWidth).applyElevationAlt(rightNaviLayout)
		
		val naviTitleTv = rootView.findViewById<TextView>(R.id.findpwd_reset_navi_title)
		screenUtil.setScaledTextSize(naviTitleTv, 36f)
		
		val naviLeftBtn = rootView.findViewById<Button>(R.id.findpwd_reset_navi_left)
		screenUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.ic_back)
		screenUtil.setViewSize(naviLeftBtn, 46, 72)
		screenUtil.setMarginsScaled(naviLeftBtn, 32, -1, 32, -1)
		
		naviLeftBtn.setOnClickListener(this)
		
		// 获取提示的最小高度
		val hintHeight = screenUtil.scale(100)
		
		// 获取第一个提示和按钮的上边距
		val contentMargin = screenUtil.scale(120)
		
		// 获取输入框的左边距
		val editTextLeftPadding = screenUtil.scale(30)
		
		// 获取第二个提示的上边距
		val btnMargin = screenUtil.scale(25)
		
		// 设置页面
		val mainView = rootView.findViewById<View>(R.id.findpwd_reset_content_layout)
		screenUtil.setViewSize(mainView, 550, -1)
		
		// 设置提示
		val pwdDescriTv1 = rootView.findViewById<TextView>(R.id.findpwd_reset_et1_tip)
		screenUtil.setScaledTextSize(pwdDescriTv1, 28f)
		
		pwdDescriTv1.minHeight = hintHeight
		screenUtil.setMargins(pwdDescriTv1, -1, contentMargin, -1, -1)
		
		// 设置输入框
		pwdEditTv1 = rootView.findViewById(R.id.resetPwd_setPwd_EditTv1)
		screenUtil.setViewSize(pwdEditTv1,-1, 80)
		screenUtil.setScaledTextSize(pwdEditTv1,28f)
		pwdEditTv1.setBackgroundResource(R.drawable.et_background)
		pwdEditTv1.setPadding(editTextLeftPadding, 0, 0, 0)
		
		// 设置提示
		val pwdDescriTv2 = rootView.findViewById<TextView>(R.id.findpwd_reset_et2_tip)
		screenUtil.setScaledTextSize(pwdDescriTv2, 28f)
		
		pwdDescriTv2.minHeight = hintHeight
		screenUtil.setMargins(pwdDescriTv2, -1, btnMargin, -1, -1)
		
		// 设置输入框
		pwdEditTv2 = rootView.findViewById(R.id.resetPwd_setPwd_EditTv2)
		screenUtil.setViewSize(pwdEditTv2,-1, 80)
		screenUtil.setScaledTextSize(pwdEditTv2,28f)
		pwdEditTv2.setBackgroundResource(R.drawable.et_background)
		pwdEditTv2.setPadding(editTextLeftPadding, 0, 0, 0)
		
		// 设置修改按钮
		goCertainBtn = rootView.findViewById(R.id.resetPwd_setLoginPwd_okBtn)
		screenUtil.setViewSize(goCertainBtn, -1, 100)
		screenUtil.setMargins(goCertainBtn, -1, contentMargin, -1, -1)
		
		// 设置按钮背景
		goCertainBtn.setBackgroundResource(R.drawable.btn_background)
		
		screenUtil.setScaledTextSize(goCertainBtn,28f)
		
		// 设置点击事件
		goCertainBtn.setOnClickListener(this)
		
		// 设置加载动画
		progressbar = rootView.findViewById(R.id.resetPwd_setLoginPwd_progressbar)
		screenUtil.setViewSize(progressbar,80, 80)
		
		// ET的监听器
		pwdEditTv1.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_NEXT)
			{
				// The Next action on the first field moves focus to the second; returning true
				// marks the action as handled.
				pwdEditTv2.requestFocus()
				
				return@setOnEditorActionListener true
			}
			
			false
		}
		
		pwdEditTv2.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_GO)
			{
				// Go on the second field takes the same path as tapping the button, but only while
				// the button is clickable, because performClick would still call the listener
				// during a pending request.
				if (goCertainBtn.isClickable) goCertainBtn.performClick()
				
				return@setOnEditorActionListener true
			}
			
			false
		}
		
		// 软键盘隐藏
		val scrollView = rootView.findViewById<ScrollView>(R.id.findpwd_reset_scroll)
		// A touch-down anywhere on the scroll view hides the keyboard; returning false lets the
		// scroll view still scroll.
		scrollView.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_DOWN)
			{
				val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				manager.hideSoftInputFromWindow(rootView.windowToken, 0)
			}
			
			false
		}
		
		return rootView
	}
	
	override fun onClick(v: View)
	{
		when (v.id)
		{
			// 左按钮
			R.id.findpwd_reset_navi_left ->
			{
				// Throws if onCreate found no activity, because callback is then still null.
				callback!!.goBack()
			}
			
			// 确认修改按钮
			R.id.resetPwd_setLoginPwd_okBtn ->
			{
				val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
				inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
				rootView.clearFocus()
				
				// 获取输入的密码
				val password1 = pwdEditTv1.text.toString().trim { it <= ' ' }
				
				// The trim predicate drops spaces and control characters at both ends, so "
				// abcd1234 " becomes "abcd1234" (8 characters) and passes.
				if (password1.length < 8)
				{
					screenUtil.showToast(getString(R.string.pwdTooShort))
					return
				}
				
				val password2 = pwdEditTv2.text.toString().trim { it <= ' ' }
				
				// An empty or different second entry gets the same toast; both checks compare
				// trimmed text.
				if (password2.isEmpty() || password1 != password2)
				{
					screenUtil.showToast(getString(R.string.pwdNotSame))
					return
				}
				
				// 设置密码
				password = password2
				
				// 设置不可点击
				pwdEditTv1.isClickable = false
				pwdEditTv2.isClickable = false
				// These flags stay off until onError restores them; on success the screen
				// navigates back instead.
				goCertainBtn.isClickable = false
				
				// 显示动画
				progressbar.visibility = View.VISIBLE
				
				// 添加参数
				val params: MutableMap<String, String?> = HashMap()
				// phone can be null if the "phone" argument was missing, and the map allows null
				// values.
				params["mobile"] = phone
				params["password"] = password
				
				// 访问
				webUtil.postToServer("retrievepassword", params, null, true, false, this)
			}
		}
	}
	
	override fun onSuccess(aOp: String?, aJSONString: String?)
	{
		// Results for any other operation are ignored here, so the progress bar is left as it is.
		if ("retrievepassword".equals(aOp, ignoreCase = true))
		{
			// 隐藏动画
			progressbar.visibility = View.GONE
			// Throws if no LoginManager instance has been set.
			val loginManager = LoginManager.instance!!
			
			// 保存设置
			val settings = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
			
			if (settings != null)
			{
				val editor = settings.edit()
				// Stores 1 as the iHadLoginPwd flag; apply writes it in the background.
				editor.putInt("iHadLoginPwd", 1)
				editor.apply()
				
				val userInfo = loginManager.userInfo
				// If no user info is held in memory it is reloaded through loadUserInfo; otherwise
				// the flag is set on the existing object.
				if (userInfo == null)
				{
					loginManager.userInfo = loginManager.loadUserInfo()
				} else
				{
					userInfo.iHadLoginPwd = 1
				}
			}
			callback!!.goBack()
		}
	}
	
	// Runs for any failed operation without checking aOp, restoring the form so the user can try
	// again.
	override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?)
	{
		// 隐藏动画
		progressbar.visibility = View.GONE
		
		// 设置按钮可点击
		goCertainBtn.isClickable = true
		
		// 设置输入框可点击
		pwdEditTv1.isClickable = true
		pwdEditTv2.isClickable = true
		
		// 显示错误信息
		ErrorHandler.showError(genericErrorCode, errorJsonMsg)
	}
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		// 获取导航栏
		if (callback == null)
		{
			// Throws ClassCastException if the activity is not a NavigationHost; a null activity
			// leaves callback null.
			callback = activity as NavigationHost?
		}
		
		// 获取手机号
		phone = requireArguments().getString("phone")
	}
	
	override fun onDestroyView()
	{
		super.onDestroyView()
		// Cancels requests under the same operation name, so a reply pending when the view goes
		// away is dropped.
		webUtil.cancelRequests("retrievepassword")
	}
	
	override fun onResume()
	{
		super.onResume()
	}
	
	override fun onPause()
	{
		super.onPause()
		
		// Hides the keyboard and clears focus whenever the fragment pauses, so the keyboard is not
		// left open after leaving the screen.
		val manager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		manager.hideSoftInputFromWindow(rootView.windowToken, 0)
		rootView.clearFocus()
	}
}
