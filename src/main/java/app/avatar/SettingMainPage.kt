/*
 * Shows a settings screen whose rows open profile, blocked-list, feedback and about pages, display
 * the installed version, and log the user out. When the view is first built, a background version
 * check posts "checkappversion" to the server, and the reply only sets the new-version badge.
 * Tapping the version row sets versionCheckRequested, so the same reply, or a cached one, also
 * opens an update dialog or a toast. A full-screen overlay, matchUtilView, swallows touches while
 * a request is pending, and both server callbacks hide it again. Logout runs through a
 * confirmation dialog, a "mobilelogout" request, then a jump to the login screen that finishes the
 * current activity.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.findpwd.PhoneLoginFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.ui2.CommonAlertDialog
import app.util.ElevationHelper
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

class SettingMainPage : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    /**
     * Badge next to the version row, shown only while the last server reply reported
     * newVersionFlag == 1.
     */
    private lateinit var versionNewIcon: ImageView
    /**
     * Overlay that TouchBlocker keeps from passing taps through, made visible before a
     * user-started request and hidden in both onSuccess and onError.
     */
    private lateinit var matchUtilView: View
    /**
     * Set once a checkappversion reply has been parsed, so later view rebuilds reuse the cached
     * flags instead of asking the server again.
     */
    private var versionChecked = false
    /**
     * Becomes true only after the server accepts "mobilelogout", and changes how onError reacts to
     * any later failure.
     */
    private var loggingOut = false
    private var newVersionFlag = 0
    private var mustUpdateFlag = 0
    /**
     * Tells showUpdateDialog whether the user tapped the version row; a check started
     * automatically from onViewCreated leaves it false, so that reply updates the badge silently.
     */
    private var versionCheckRequested = false
    private val tag = SettingMainPage::class.java.simpleName
    private val aScreenUtil get() = screenUtil
    private val aWebUtil get() = webUtil
    /**
     * Hides the loading overlay first, so a failed request never leaves the screen unable to take
     * input.
     */
    override fun onError(operation: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.setVisibility(View.GONE)
        // -202 from the server sends the user back to the login screen
        if (genericErrorCode == -202) {
            logout()
        } else if (loggingOut) {
            val userIntent = Intent()
            userIntent.setClass(requireActivity(), ModalActivity::class.java)
            userIntent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
            startActivity(userIntent)
            requireActivity().finish()
        } else {
            ErrorHandler.showError(genericErrorCode, errorJsonMsg)
        }
    }
    /**
     * Dispatches on the operation name, compared ignoring case, and ignores replies for any other
     * operation.
     */
    override fun onSuccess(operation: String?, jsonString: String?) {
        val aJSONString = "aJSONString___$jsonString"
        if (operation.equals("mobilelogout", ignoreCase = true)) {
            loggingOut = true
            logout()
        } else if (operation.equals("checkappversion", ignoreCase = true)) {
            // The reply is parsed into flags that are kept in fields, so a later tap on the
            // version row can show the dialog without another request.
            matchUtilView.setVisibility(View.GONE)
            versionChecked = true
            val parser = Gson()
            val aResultData = parser.fromJson(jsonString, ResultData.CheckAppVersionResult::class.java)
            newVersionFlag = aResultData.iIsNew
            mustUpdateFlag = aResultData.iIsAndroidMastUpdate
            latestUpdateDescription = aResultData.iAndroidUpdateDescri
            // Runs before the badge update, and does nothing unless versionCheckRequested is true;
            // for example, a tap that started the request with iIsNew = 1 opens NoticeDialog with
            // the stored description.
            showUpdateDialog()
            if (newVersionFlag == 1) {
                versionNewIcon.setVisibility(View.VISIBLE)
            } else {
                versionNewIcon.setVisibility(View.GONE)
            }
        }
    }
    /**
     * Sends the installed version code to the server, with isAndroid fixed to "1"; for version
     * code 42 the map becomes isAndroid = "1" and version = "42".
     */
    private fun requestAppVersion() {
        val aParamMap = HashMap<String, String?>()
        aParamMap["isAndroid"] = "1"
        val context = requireContext()
        val packageManager = context.packageManager
        val packageName = context.packageName
        var versionCode = 0
        // If the package lookup fails, the trace is printed and the request still goes out, with
        // version "0".
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionCode = packageInfo.versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        aParamMap["version"] = versionCode.toString()
        aWebUtil.postToServer("checkappversion", aParamMap, null, true, true, this)
    }
    /**
     * Calls LoginManager's logout with false, then opens ModalActivity hosting PhoneLoginFragment
     * and finishes the current activity, so Back cannot return to this screen.
     */
    private fun logout() {
        LoginManager.instance!!.logout(false)
        val userIntent = Intent()
        userIntent.setClass(requireActivity(), ModalActivity::class.java)
        userIntent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
        startActivity(userIntent)
        requireActivity().finish()
    }
    /**
     * Consumes every touch it receives by returning true, so while the overlay is visible, no view
     * beneath it reacts.
     */
    object TouchBlocker : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each block below looks up one row or label and passes layout numbers to screenUtil for
        // sizing, margins or text size; the clickable rows all share clickListener.
        val naviBarCl =
            rootView.findViewById<Toolbar>(R.id.userSet_main_naviToolbar)
        aScreenUtil.setViewSize(naviBarCl, -1, 110)
        val elevationHelper = ElevationHelper(screenWidth)
        elevationHelper.applyElevationAlt(naviBarCl)
        val naviTitleTv = rootView.findViewById<TextView>(R.id.setting_main_navi_title)
        aScreenUtil.setScaledTextSize(naviTitleTv, 36f)
        val naviLeftBtn =
            rootView.findViewById<Button>(R.id.nav_left_btn)
        aScreenUtil.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.avt_emoji_back)
        aScreenUtil.setViewSize(naviLeftBtn, 46, 72)
        aScreenUtil.setMarginsScaled(naviLeftBtn, 32, -1, 32, -1)
        naviLeftBtn.setOnClickListener(clickListener)
        val userInfoBtnView =
            rootView.findViewById<View>(R.id.setting_main_user_info)
        aScreenUtil.setViewSize(userInfoBtnView, -1, 100)
        userInfoBtnView.setOnClickListener(clickListener)
        val userInfoTv = rootView.findViewById<TextView>(R.id.setting_main_user_info_tv)
        aScreenUtil.setScaledTextSize(userInfoTv, 28f)
        aScreenUtil.setMarginsScaled(userInfoTv, 32, -1, -1, -1)
        val userInfoNextIcon =
            rootView.findViewById<ImageView>(R.id.setting_main_user_info_next_icon)
        aScreenUtil.setMarginsScaled(userInfoNextIcon, -1, -1, 32, -1)
        aScreenUtil.setViewSize(userInfoNextIcon, 46, 46)
        val blacklistBtnView =
            rootView.findViewById<View>(R.id.setting_main_black_list)
        aScreenUtil.setViewSize(blacklistBtnView, -1, 100)
        blacklistBtnView.setOnClickListener(clickListener)
        val blacklistDescriTv =
            rootView.findViewById<TextView>(R.id.setting_main_black_list_descri)
        aScreenUtil.setScaledTextSize(blacklistDescriTv, 28f)
        aScreenUtil.setMarginsScaled(blacklistDescriTv, 32, -1, -1, -1)
        val blacklistNextIcon =
            rootView.findViewById<ImageView>(R.id.setting_main_black_list_next_icon)
        aScreenUtil.setMarginsScaled(blacklistNextIcon, -1, -1, 32, -1)
        aScreenUtil.setViewSize(blacklistNextIcon, 46, 46)
        val feedbackBtnView =
            rootView.findViewById<View>(R.id.setting_main_feedback)
        aScreenUtil.setViewSize(feedbackBtnView, -1, 100)
        feedbackBtnView.setOnClickListener(clickListener)
        val feedbackDescriTv =
            rootView.findViewById<TextView>(R.id.setting_main_feedback_tv)
        aScreenUtil.setScaledTextSize(feedbackDescriTv, 28f)
        aScreenUtil.setMarginsScaled(feedbackDescriTv, 32, -1, -1, -1)
        val feedbackNextIcon =
            rootView.findViewById<ImageView>(R.id.setting_main_feedback_next_icon)
        aScreenUtil.setMarginsScaled(feedbackNextIcon, -1, -1, 32, -1)
        aScreenUtil.setViewSize(feedbackNextIcon, 46, 46)
        val versionBtnView =
            rootView.findViewById<View>(R.id.setting_main_version)
        aScreenUtil.setViewSize(versionBtnView, -1, 100)
        versionBtnView.setOnClickListener(clickListener)
        val versionDescriTv =
            rootView.findViewById<TextView>(R.id.setting_main_version_tv)
        aScreenUtil.setScaledTextSize(versionDescriTv, 28f)
        aScreenUtil.setMarginsScaled(versionDescriTv, 32, -1, -1, -1)
        val versionNextIcon =
            rootView.findViewById<ImageView>(R.id.setting_main_version_next_icon)
        aScreenUtil.setMarginsScaled(versionNextIcon, -1, -1, 32, -1)
        aScreenUtil.setViewSize(versionNextIcon, 46, 46)
        val versionShowTv =
            rootView.findViewById<TextView>(R.id.setting_main_version_show_tv)
        aScreenUtil.setScaledTextSize(versionShowTv, 28f)
        aScreenUtil.setMarginsScaled(versionShowTv, -1, -1, 5, -1)
        versionNewIcon = rootView.findViewById(R.id.userSet_versionNewIcon)
        aScreenUtil.setViewSize(versionNewIcon, 10, 10)
        aScreenUtil.setMarginsScaled(versionNewIcon, -1, -1, 5, -1)
        val aboutUsBtnView =
            rootView.findViewById<View>(R.id.setting_main_about_us)
        aScreenUtil.setViewSize(aboutUsBtnView, -1, 100)
        aboutUsBtnView.setOnClickListener(clickListener)
        val aboutUsDescriTv =
            rootView.findViewById<TextView>(R.id.setting_main_about_us_tv)
        aScreenUtil.setScaledTextSize(aboutUsDescriTv, 28f)
        aScreenUtil.setMarginsScaled(aboutUsDescriTv, 32, -1, -1, -1)
        val aboutUsNextIcon =
            rootView.findViewById<ImageView>(R.id.setting_main_about_us_next_icon)
        aScreenUtil.setMarginsScaled(aboutUsNextIcon, -1, -1, 32, -1)
        aScreenUtil.setViewSize(aboutUsNextIcon, 46, 46)
        val logOutBtn = rootView.findViewById<Button>(R.id.setting_main_log_out)
        aScreenUtil.setViewSize(logOutBtn, 550, 100)
        aScreenUtil.setMarginsScaled(logOutBtn, -1, 100, -1, 100)
        aScreenUtil.setScaledTextSize(logOutBtn, 28f)
        logOutBtn.setOnClickListener(clickListener)
        // The overlay is only hidden or shown by later code, so it keeps whatever visibility the
        // layout gives it until a request starts.
        matchUtilView = rootView.findViewById(R.id.userSet_main_matchUtilView)
        matchUtilView.setOnTouchListener(TouchBlocker)

        val context = requireContext()
        val packageManager = context.packageManager
        val packageName = context.packageName
        // Shows the installed versionName, or an empty label if the package cannot be found.
        val versionName: String = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        versionShowTv.setText(versionName)
        // On the first build this starts a silent check; when the view is rebuilt, for example on
        // returning from a pushed page, the cached newVersionFlag restores the badge without a
        // network call.
        if (!versionChecked) {
            // Cleared so that the automatic check's reply sets only the badge and never opens the
            // dialog or toast.
            versionCheckRequested = false
            requestAppVersion()
        } else {
            if (newVersionFlag == 1) {
                versionNewIcon.setVisibility(View.VISIBLE)
            } else {
                versionNewIcon.setVisibility(View.GONE)
            }
        }
    }
    /**
     * Takes the navigator from the hosting activity only if it is not already set; a host that is
     * not a NavigationHost makes the cast throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (navigator == null) {
            navigator = activity as NavigationHost?
        }
    }
    /**
     * Rows that produce a page set the local variable fragment, which is pushed through navigator
     * at the end; the blocked-list row instead starts ModalActivity with UserFollowFragment named
     * in the contentFragment extra.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            var fragment: WebBaseFragment? = null
            val id = v.getId()
            if (id == R.id.nav_left_btn) {
                navigator!!.goBack()
            } else if (id == R.id.setting_main_user_info) {
                fragment = SetUserInfoPage()
            } else if (id == R.id.setting_main_black_list) {
                val userIntent = Intent()
                userIntent.setClass(requireActivity(), ModalActivity::class.java)
                userIntent.putExtra("contentFragment", UserFollowFragment::class.qualifiedName)
                startActivity(userIntent)
            } else if (id == R.id.setting_main_feedback) {
                fragment = HelpFeedPage()
            } else if (id == R.id.setting_main_version) {
                // Set before the check, so the reply, or the cached result when a check already
                // finished, goes on to showUpdateDialog.
                versionCheckRequested = true
                if (!versionChecked) {
                    // Only a check started by the user shows the overlay; the automatic check from
                    // onViewCreated leaves the screen usable.
                    matchUtilView.setVisibility(View.VISIBLE)
                    requestAppVersion()
                } else {
                    showUpdateDialog()
                }
            } else if (id == R.id.setting_main_about_us) {
                fragment = AboutUsFragment()
            } else if (id == R.id.setting_main_log_out) {
                // Nothing is sent until the user confirms; cancelling does nothing.
                val mContext = requireActivity()
                val dialog = CommonAlertDialog(
                    mContext,
                    false,
                    null,
                    getString(R.string.set_logOut_alertMsg),
                    getString(R.string.traverse_confirm),
                    getString(R.string.certain)
                )
                dialog.listener = object : CommonAlertDialog.AlertClickListener {
                    override fun onConfirm() {
                        // The overlay blocks further taps until onSuccess logs out or onError
                        // hides it again.
                        matchUtilView.setVisibility(View.VISIBLE)
                        val aParamMap = HashMap<String, String?>()
                        // Posts "mobilelogout" with an empty parameter map and this fragment as
                        // callback, so success goes to onSuccess's mobilelogout branch.
                        aWebUtil.postToServer(
                            "mobilelogout",
                            aParamMap,
                            null,
                            true,
                            true,
                            this@SettingMainPage
                        )
                    }
                    override fun onCancel() {}
                }
                dialog.show()
            }
            // Stays null for the back, blocked-list, version and logout rows, so only the profile,
            // feedback and about rows push a page.
            if (fragment != null) {
                navigator!!.switchFragment(fragment, true, true)
            }
        }
    }
    /**
     * Filled in onCreate and used with !! in the click handler, so clicks must not arrive before
     * onCreate has run.
     */
    private var navigator: NavigationHost? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.avt_fragment_setting_main, container, false)
        return rootView
    }
    /**
     * Holds the update text from the last reply, and stays empty until a check succeeds.
     */
    private var latestUpdateDescription = ""
    /**
     * Gives no result unless the user asked for the check; then newVersionFlag 1 opens
     * NoticeDialog with the description and mustUpdateFlag, and any other value shows the
     * new_version_tip toast.
     */
    private fun showUpdateDialog() {
        if (!versionCheckRequested) {
            return
        }
        if (newVersionFlag == 1) {
            NoticeDialog(
                this.requireContext(),
                latestUpdateDescription,
                mustUpdateFlag
            ).show()
        } else {
            aScreenUtil.showToast(getString(R.string.new_version_tip))
        }
    }
}
