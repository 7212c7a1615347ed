/*
 * Hosts the main screen: a ViewPager of four fragments under a custom bottom bar, plus a fifth bar
 * button that opens an image picker for posting instead of switching pages. Taps and swipes both
 * end in currentTab and updateNavigationState, which redraws every bar item from that one index.
 * While the user is logged in and the screen is resumed, a Handler loop polls the server every 15
 * seconds for the red dot and mute flag. Those results and push-token upload replies come back
 * through onSuccess, keyed by the op string. Connectivity and login broadcasts re-run the token
 * upload, the push time window and the poll, and a WebUtil callback forces a logout.
 */
package com.wt.vote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.BaseActivity
import app.vote.home.HomeTimeFragment
import app.vote.home.HotFragment
import app.vote.base.home.IndexFragment
import app.vote.home.TimeLimitDialog
import app.invite.InviteLoginDialog
import app.findpwd.PhoneLoginFragment
import app.picker.ImagePickerFragment
import app.history.page.UserProfilePage
import app.log.ErrorHandler
import app.log.LoginManager
import app.ui2.CommonAlertDialog
import app.ui.gallery.FragmentPagerAdapter as MainPagerAdapter
import app.profile.WarningDialog
import com.google.gson.Gson
import b.i.c.a.i_2
import b.i.c.a.m
import com.umeng.analytics.MobclickAgent
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.post.PostMainPage
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.BottomOutNavigation
import com.xiaomi.mipush.sdk.PushMessageHandler
import com.xiaomi.push.ev
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.ArrayList
import java.util.HashMap
import java.util.TimeZone

/**
 * Implements WebUtil.RequestCallback because every postToServer call here passes this, so replies
 * arrive in onSuccess or onError with the op name that was sent.
 */
class MainActivity : BaseActivity(), WebUtil.RequestCallback {

    private var hotFragment: HotFragment? = null
    private var profileFragment: UserProfilePage? = null
    private var pagerAdapter: MainPagerAdapter? = null
    /**
     * Created once on the first logged-out onResume and then reused. Each later logged-out resume
     * only shows it again if it is not already showing, so dialogs never stack.
     */
    var loginDialog: InviteLoginDialog? = null
    /**
     * Page index in the same order as the fragments list: 0 index, resultTab 1, hotTab 2,
     * profileTab 3. Tap handlers set it before calling setCurrentItem, which makes onPageSelected
     * see no change and return early.
     */
    private var currentTab: Int = 0
    /**
     * Guards onDestroy so the two receivers are unregistered only when onCreate registered them,
     * and only once.
     */
    private var receiversRegistered = false
    /**
     * Created lazily by uploadPushToken or dotRunnable, whichever runs first, and then shared by
     * both. Either way it gets webErrorListener.
     */
    private var webUtil: WebUtil? = null
    /**
     * The token from the latest uploadPushToken call. onSuccess reads it back when the upload
     * reply arrives, so the value stored is the one last fetched.
     */
    private var pushToken: String? = null
    /**
     * True between startDotTimer and the next onPause or logout broadcast. It stops a second post
     * of dotRunnable, and dotRunnable checks it so a stopped loop does not reschedule.
     */
    private var dotTimerRunning = false
    private var dotHandler: Handler? = null
    /**
     * Set from every red-dot poll reply. While it is 1, the post button shows muteDescription in a
     * WarningDialog instead of opening the picker.
     */
    private var muteState = 0
    private var muteDescription = ""
    /**
     * Kept so that a repeated tap on the post button dismisses the previous warning before showing
     * a new one.
     */
    private var postDialog: WarningDialog? = null


    private lateinit var bottomNavigation: BottomOutNavigation

    private lateinit var indexSelBg: View
    private lateinit var indexIcon: ImageView

    private lateinit var resultSelBg: View
    private lateinit var resultIcon: ImageView

    private lateinit var postIcon: ImageView

    private lateinit var hotSelBg: View
    private lateinit var hotIcon: ImageView

    private lateinit var profileSelBg: View
    private lateinit var profileIcon: ImageView
    private lateinit var profileRedDotImv: ImageView

    private lateinit var viewPager: ViewPager

    /**
     * Values passed as the second margin argument of setMarginsScaled: the icon of the current tab
     * gets selectedIconMargin (26) and all other icons get 67. Both are assigned in onCreate
     * before the first updateNavigationState.
     */
    private var unselectedIconMargin = 0
    private var selectedIconMargin = 0

    /**
     * Insertion order in onCreate fixes the page indices that currentTab, resultTab, hotTab and
     * profileTab refer to.
     */
    private var fragments:ArrayList<Fragment>? = null
    private var indexFragment: IndexFragment? = null
    private var resultFragment: HomeTimeFragment? = null


    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // The reply body is ignored. Reaching this branch is treated as the server having accepted
        // pushToken.
        if (aOp.equals("postdevicetoken")) {  // 上传到服务器成功，记录当前值

            if (LoginManager.instance!!.isLoggedIn()) {

                val session = LoginManager.instance!!
                val toke = pushToken
                // The token is persisted under iPushToken, and the in-memory userInfo is patched
                // too. uploadPushToken compares against userInfo.iPushToken, so a token that is
                // already stored is not sent again.
                val loginUserPrefInfo = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
                if (loginUserPrefInfo != null) {
                    val userEditor = loginUserPrefInfo.edit()
                    userEditor.putString("iPushToken", toke)
                    userEditor.apply()

                    val userInfo = session.userInfo
                    // With no cached userInfo, the session reloads it instead of patching, so the
                    // new value is not set on an object here.
                    if (userInfo == null) {
                        session.userInfo = session.loadUserInfo()
                    } else {
                        userInfo.iPushToken = toke
                    }
                }
            }


        } else if (aOp.equals("getnotifireddot")) {
            val jsonParser = Gson()
            // Parsed with Gson into getRedDotResult. iIsRedDot drives the dot (1 shows it,
            // anything else hides it), and the mute fields are cached for the post button.
            val result = jsonParser.fromJson(aJSONString, ResultData.getRedDotResult::class.java)
            if (result.iIsRedDot == 1) {
                profileRedDotImv.visibility = View.VISIBLE
            } else {
                profileRedDotImv.visibility = View.GONE
            }

            muteState = result.iIsMute
            muteDescription = result.iMuteDesc

            val isRedDot = result.iIsRedDot == 1
            // The dot state is also saved as a boolean in HomeRedDotPrefer, and profileFragment is
            // told directly, so the dot is shown the same way on the bar and the profile page.
            val sp = MyApplication.instance.getSharedPreferences("HomeRedDotPrefer", Context.MODE_PRIVATE)
            val redDotEdit = sp.edit()
            redDotEdit.putBoolean("iIsRedDot", isRedDot)
            redDotEdit.apply()

            if(profileFragment != null){
                profileFragment!!.refreshRedDot(result.iIsRedDot == 1)
            }

        }
    }

    /**
     * Sends the device's push token only when it is non-empty, a logged-in user with a numeric id
     * above 0 exists, and the token differs from the one already stored on userInfo. Example:
     * stored "abc" and current "abc" means no request is made.
     */
    fun uploadPushToken() {  //上传push token
        val appContext = applicationContext
        pushToken = i_2.q(appContext)
        if (!TextUtils.isEmpty(pushToken)) {   //服务器上传push token
            if(webUtil == null){
                webUtil = WebUtil(webErrorListener)
            }

            val requestData = HashMap<String, String>()
            requestData.put("deviceToken", pushToken!!)
            requestData.put("apple","0")

            val userInfo = LoginManager.instance!!.userInfo   //上传设备token到服务器
            if(userInfo != null){
                // userId stays -1 unless the session is logged in and iUserID parses to a positive
                // number. A -1 value skips the upload.
                var userId = -1
                if (LoginManager.instance!!.isLoggedIn()) {
                    val iUserID = LoginManager.instance!!.userInfo!!.iUserID
                    if (!TextUtils.isEmpty(iUserID) && Integer.parseInt(iUserID) > 0) {
                        userId = Integer.parseInt(iUserID)
                    }
                }
                if(userId > 0){
                    if(!userInfo.iPushToken.equals(pushToken)){
                        webUtil!!.postToServer("postdevicetoken", requestData, null, true, true, this)
                    }
                }
            }
        }

    }

    /**
     * Starts the 15 s red-dot poll. Logged-out users only get the dot hidden. If the loop is
     * already running, the call does nothing, so repeated onResume or login broadcasts never post
     * dotRunnable twice.
     */
    fun startDotTimer(){

        if (!LoginManager.instance!!.isLoggedIn()) {
            profileRedDotImv.visibility = View.GONE
            return
        }

        if(dotTimerRunning){    //已经start了，就不要再设置了
            return
        }

        if(dotHandler == null){
            dotHandler = Handler()
        }

        // The first post has no delay, so a poll happens at once. Later runs are scheduled by
        // dotRunnable itself.
        dotHandler!!.post(dotRunnable)
        dotTimerRunning = true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the post picker result (request code 120) is handled. Both picture lists must be
        // present, or the result is dropped.
        if (data == null) return

        if (requestCode == postPicRequestCode) {

            val topPickedDatas = data.getStringArrayListExtra("setpic") ?: return
            val oriPickedDatas = data.getStringArrayListExtra("setpic2") ?: return
            // Defaults to -1 when the picker sent no cover index. PostMainPage receives it
            // unchanged in the argument bundle.
            val coverIndex = data.getIntExtra("postcover",-1)

            val intent = Intent()
            intent.setClass(this, ModalActivity::class.java)
            intent.putExtra("contentFragment", PostMainPage::class.qualifiedName)

            val args = Bundle()
            args.putStringArrayList("topPicDatas",topPickedDatas)
            args.putStringArrayList("oriPicDatas",oriPickedDatas)
            args.putInt("coverIndex",coverIndex)

            intent.putExtra("argument",args)
            startActivity(intent)
            overridePendingTransition(R.anim.footer_in, R.anim.fade_out)
        }

    }

    /**
     * Redraws the four tab items from currentTab: only the current item's selection background is
     * visible, it gets the selected margin and the _sel drawable, and all others get the
     * unselected margin and the _unsel drawable.
     */
    private fun updateNavigationState() {

        if (currentTab == 0) {
            indexSelBg.visibility = View.VISIBLE
            resultSelBg.visibility = View.GONE
            hotSelBg.visibility = View.GONE
            profileSelBg.visibility = View.GONE

            uiUtils.setMarginsScaled(indexIcon, -1, selectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(resultIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(hotIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(profileIcon, -1, unselectedIconMargin, -1, -1)

            uiUtils.setDrawableBackground(this, indexIcon, R.drawable.main_icon_home_sel)
            uiUtils.setDrawableBackground(this, resultIcon, R.drawable.main_icon_time_unsel)
            uiUtils.setDrawableBackground(this, hotIcon, R.drawable.main_icon_freeze_unsel)
            uiUtils.setDrawableBackground(this, profileIcon, R.drawable.main_icon_profile_unsel)

            // The setCount values are 0, 1, 3 and 4 for page indices 0 to 3. They skip 2 among the
            // bar's 5 splits, so for hot and profile the count is one more than currentTab.
            bottomNavigation.setCount(0)

        } else if (currentTab == resultTab) {
            indexSelBg.visibility = View.GONE
            resultSelBg.visibility = View.VISIBLE
            hotSelBg.visibility = View.GONE
            profileSelBg.visibility = View.GONE

            uiUtils.setMarginsScaled(indexIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(resultIcon, -1, selectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(hotIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(profileIcon, -1, unselectedIconMargin, -1, -1)

            uiUtils.setDrawableBackground(this, indexIcon, R.drawable.main_icon_home_unsel)
            uiUtils.setDrawableBackground(this, resultIcon, R.drawable.main_icon_time_sel)
            uiUtils.setDrawableBackground(this, hotIcon, R.drawable.main_icon_freeze_unsel)
            uiUtils.setDrawableBackground(this, profileIcon, R.drawable.main_icon_profile_unsel)

            bottomNavigation.setCount(1)

        } else if (currentTab == hotTab) {
            indexSelBg.visibility = View.GONE
            resultSelBg.visibility = View.GONE
            hotSelBg.visibility = View.VISIBLE
            profileSelBg.visibility = View.GONE

            uiUtils.setMarginsScaled(indexIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(resultIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(hotIcon, -1, selectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(profileIcon, -1, unselectedIconMargin, -1, -1)

            uiUtils.setDrawableBackground(this, indexIcon, R.drawable.main_icon_home_unsel)
            uiUtils.setDrawableBackground(this, resultIcon, R.drawable.main_icon_time_unsel)
            uiUtils.setDrawableBackground(this, hotIcon, R.drawable.main_icon_freeze_sel)
            uiUtils.setDrawableBackground(this, profileIcon, R.drawable.main_icon_profile_unsel)

            bottomNavigation.setCount(3)


        } else if (currentTab == profileTab) {
            indexSelBg.visibility = View.GONE
            resultSelBg.visibility = View.GONE
            hotSelBg.visibility = View.GONE
            profileSelBg.visibility = View.VISIBLE

            uiUtils.setMarginsScaled(indexIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(resultIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(hotIcon, -1, unselectedIconMargin, -1, -1)
            uiUtils.setMarginsScaled(profileIcon, -1, selectedIconMargin, -1, -1)

            uiUtils.setDrawableBackground(this, indexIcon, R.drawable.main_icon_home_unsel)
            uiUtils.setDrawableBackground(this, resultIcon, R.drawable.main_icon_time_unsel)
            uiUtils.setDrawableBackground(this, hotIcon, R.drawable.main_icon_freeze_unsel)
            uiUtils.setDrawableBackground(this, profileIcon, R.drawable.main_icon_profile_sel)

            bottomNavigation.setCount(4)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        // Both margins must be set before updateNavigationState runs near the end of onCreate and
        // before postGroup uses the unselected margin.
        unselectedIconMargin = 67
        selectedIconMargin = 26

        val leftViewGroup = findViewById<View>(R.id.qrameLayout)
        uiUtils.setViewSize(leftViewGroup, ViewGroup.LayoutParams.MATCH_PARENT , 140)

        val leftLinearLayout = findViewById<View>(R.id.idRootPage)
        uiUtils.setViewSize(leftLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT, 91)

        bottomNavigation = findViewById(R.id.idexMain_bomNavi_outBgLayout) // 底部navigation
        uiUtils.setViewSize(bottomNavigation, ViewGroup.LayoutParams.MATCH_PARENT, 140)
        // The bar is split into 5 equal slots of scaled width 91. invalidate makes it redraw with
        // the new splitCount and splitSize.
        val partSize = uiUtils.scale(91)
        bottomNavigation.splitCount = 5
        bottomNavigation.splitSize = partSize
        bottomNavigation.invalidate()

        // Each tab group is a copy of the same item layout, so its views are looked up inside that
        // group by the same ids. Each group gets a 76 selection background and a 56 icon.
        val indexGroup = findViewById<View>(R.id.indexGroup)
        indexSelBg = indexGroup.findViewById(R.id.idexNavi_itemSelBg)
        uiUtils.setViewSize(indexSelBg, 76, 76)
        uiUtils.setMarginsScaled(indexSelBg, -1, 16, -1, -1)
        uiUtils.setDrawableBackground(this, indexSelBg, R.drawable.whole_interaction_background)
        indexIcon = indexGroup.findViewById(R.id.indexNavi_itemIcon)
        uiUtils.setViewSize(indexIcon, 56, 56)
        indexGroup.setOnClickListener(itemClickListener)

        val resultGroup = findViewById<View>(R.id.resultGroup)
        resultSelBg = resultGroup.findViewById(R.id.idexNavi_itemSelBg)
        uiUtils.setViewSize(resultSelBg, 76, 76)
        uiUtils.setMarginsScaled(resultSelBg, -1, 16, -1, -1)
        uiUtils.setDrawableBackground(this, resultSelBg, R.drawable.whole_interaction_background)
        resultIcon = resultGroup.findViewById(R.id.indexNavi_itemIcon)
        uiUtils.setViewSize(resultIcon, 56, 56)
        resultGroup.setOnClickListener(itemClickListener)

        // The post item has no selection background and always sits at the unselected margin. Its
        // icon gets the post_add drawable and is never changed by updateNavigationState.
        val postGroup = findViewById<View>(R.id.postGroup)
        uiUtils.setMarginsScaled(postGroup, -1, unselectedIconMargin, -1, -1)
        postIcon = postGroup.findViewById(R.id.indexNavi_itemIcon)
        uiUtils.setViewSize(postIcon, 56, 56)
        postGroup.setOnClickListener(itemClickListener)

        val hotGroup = findViewById<View>(R.id.hotGroup)
        hotSelBg = hotGroup.findViewById(R.id.idexNavi_itemSelBg)
        uiUtils.setViewSize(hotSelBg, 76, 76)
        uiUtils.setMarginsScaled(hotSelBg, -1, 16, -1, -1)
        uiUtils.setDrawableBackground(this, hotSelBg, R.drawable.whole_interaction_background)
        hotIcon = hotGroup.findViewById(R.id.indexNavi_itemIcon)
        uiUtils.setViewSize(hotIcon, 56, 56)
        hotGroup.setOnClickListener(itemClickListener)

        val profileGroup = findViewById<View>(R.id.profileGroup)
        profileSelBg = profileGroup.findViewById(R.id.idexNavi_itemSelBg)
        uiUtils.setViewSize(profileSelBg, 76, 76)
        uiUtils.setMarginsScaled(profileSelBg, -1, 16, -1, -1)
        uiUtils.setDrawableBackground(this, profileSelBg, R.drawable.whole_interaction_background)
        profileIcon = profileGroup.findViewById(R.id.indexNavi_itemIcon)
        uiUtils.setViewSize(profileIcon, 56, 56)
        profileGroup.setOnClickListener(itemClickListener)

        profileRedDotImv = profileGroup.findViewById(R.id.indexNavi_redDotImv)   //red dot
        uiUtils.setViewSize(profileRedDotImv, 13, 13)
        uiUtils.setMarginsScaled(profileRedDotImv, 39, -1, -1, 51)
        uiUtils.setDrawableBackground(this, profileRedDotImv, R.drawable.red_dot)




        viewPager = findViewById<ViewPager>(R.id.indexMainViewPager)
        uiUtils.setMarginsScaled(viewPager, -1, -1, -1, 93)

        postIcon.setBackgroundResource(R.drawable.post_add)

        // Runs with currentTab 0, so the bar starts on the first tab, matching the pager's initial
        // page.
        updateNavigationState()  //更新底部菜单栏图片

        fragments = ArrayList<Fragment>()

        indexFragment = IndexFragment()
        resultFragment = HomeTimeFragment()
        hotFragment = HotFragment()
        profileFragment = UserProfilePage()

        fragments!!.add(indexFragment!!)
        fragments!!.add(resultFragment!!)
        fragments!!.add(hotFragment!!)
        fragments!!.add(profileFragment!!)

        pagerAdapter = MainPagerAdapter(supportFragmentManager, fragments)
        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(pageChangeListener)
        // A value of 0 is passed as the pager's page-cache count.
        viewPager.offscreenPageLimit = 0  //设置缓存数
        // Registers this instance on MyApplication so that other code can reach the main screen.
        MyApplication.instance.mainActivity = this

        // The connectivity receiver is registered with the context, and the login receiver with
        // LocalBroadcastManager. onDestroy must unregister each one through the same route.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(loginReceiver, IntentFilter("com.wt.vote.userLoginChanged"))
        receiversRegistered = true

        // Runs once per creation. Later uploads come from loginReceiver.
        uploadPushToken()

    }

    override fun onDestroy() {
        super.onDestroy()
        if (receiversRegistered) {
            receiversRegistered = false

            unregisterReceiver(connectivityReceiver)
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(loginReceiver)
        }

    }

    override fun onPause() {
        super.onPause()

        // Stops the poll while paused. The flag is cleared even if no Handler exists yet, so the
        // next onResume can start it again.
        if(dotHandler != null){
            dotHandler!!.removeCallbacks(dotRunnable)
        }
        dotTimerRunning = false
        MobclickAgent.onPause(this)
    }

    public override fun onResume() {

        super.onResume()

        // A logged-out resume shows the login dialog and does not start polling. A logged-in
        // resume dismisses any leftover dialog and starts the poll, which is idempotent.
        if (!LoginManager.instance!!.isLoggedIn()) {
            if (loginDialog == null) {
                loginDialog = InviteLoginDialog(this)
                loginDialog!!.show()
            } else if (!loginDialog!!.isShowing){
                loginDialog!!.show()
            }
        } else {
            loginDialog?.dismiss()
            startDotTimer()
        }

        // This reporting call is paired with the matching call in onPause.
        MobclickAgent.onResume(this)
    }

    public override fun onStart() {
        super.onStart()
        val preferences = getSharedPreferences("appstate", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // The key includes this instance's toString, so each instance has its own flag. It is true
        // between onStart and onStop and removed afterwards.
        editor.putBoolean("Root_active" + this.toString(), true)
        editor.apply()
    }

    public override fun onStop() {
        super.onStop()

        val preferences = getSharedPreferences("appstate", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.remove("Root_active" + this.toString())
        editor.apply()
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        // Every failed request, whether a token upload or a poll, is handed to ErrorHandler with
        // its generic code and JSON message. The op name and detail code are not used.
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }


    /*------------------------handler, receiver--------------------------*/


    private val postPicRequestCode = 120

    /**
     * Tapping the current tab scrolls its list to the top (the result and hot pages also show
     * their title layout again). Tapping another tab sets currentTab, redraws the bar, then
     * animates the pager.
     */
    private val itemClickListener = View.OnClickListener { v ->   //底部的menu
        when (v.id) {
            R.id.indexGroup -> {  // 首页
                if (currentTab == 0) {
                    val page = indexFragment
                    if (page != null) {
                        page.showListView.scrollToPosition(0)
                    }
                } else {
                    currentTab = 0
                    updateNavigationState()
                    viewPager.setCurrentItem(currentTab, true)
                }
            }
            R.id.resultGroup -> {  // 结果页
                if (currentTab == resultTab) {
                    val page = resultFragment
                    if (page != null) {
                        page.showListView.scrollToPosition(0)
                        page.titleLayout.visibility = View.VISIBLE
                    }
                } else {
                    currentTab = resultTab
                    updateNavigationState()
                    viewPager.setCurrentItem(currentTab, true)
                }
            }
            R.id.postGroup -> {  // 发布页

                if (LoginManager.instance!!.isLoggedIn()) {

                    // A muted user gets a warning with the cached description and no picker. The
                    // mute state comes from the last red-dot poll, so before any poll muteState is
                    // 0 and posting is allowed.
                    if(muteState == 1){
                        if (postDialog != null) {
                            postDialog!!.dismiss()
                        }
                        postDialog = WarningDialog(this@MainActivity, muteDescription)
                        postDialog!!.show()

                        return@OnClickListener
                    }

                    val intent = Intent()
                    intent.setClass(this@MainActivity, ModalActivity::class.java)
                    intent.putExtra("contentFragment", ImagePickerFragment::class.qualifiedName)  //使用kotlin的反射特性
                    // The picker is opened for a result with request code 120. onActivityResult
                    // turns that result into a PostMainPage launch.
                    val args = ImagePickerFragment.createArguments("post_pic", getString(R.string.PickPictureText), 4, true)
                    intent.putExtra("argument", args)
                    this@MainActivity.startActivityForResult(intent, postPicRequestCode)
                } else {

                    // Logged-out users are sent to the phone login page instead of the picker.
                    val intent = Intent()
                    intent.setClass(this@MainActivity, ModalActivity::class.java)
                    intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
                    this@MainActivity.startActivity(intent)

                }

            }
            R.id.hotGroup -> {  // 热门页
                if (currentTab == hotTab) {
                    val page = hotFragment
                    if (page != null) {
                        page.showListView.scrollToPosition(0)
                        page.titleLayout.visibility = View.VISIBLE
                    }
                } else {
                    currentTab = hotTab
                    updateNavigationState()
                    viewPager.setCurrentItem(currentTab, true)
                }
            }
            R.id.profileGroup -> {  // 我的页面
                // The profile tab has no scroll-to-top action, so a repeated tap does nothing.
                if (currentTab != profileTab) {
                    currentTab = profileTab
                    updateNavigationState()
                    viewPager.setCurrentItem(currentTab, true)
                }
            }
        }
    }


    private val pageChangeListener = object : ViewPager.OnPageChangeListener{
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        // Handles both swipes and programmatic changes. It pauses the hot page's player off that
        // page and calls its onResume when arriving, shows a one-time intro dialog, then syncs the
        // bar.
        override fun onPageSelected(position: Int) {

            if (position != hotTab) {  //不在热门页时暂停
                hotFragment?.pausePlayer()
            }else{
                hotFragment?.onResume()  //手动刷新一次
            }

            if (position == resultTab){
                // Each intro dialog is shown at most once per install. The flag in
                // HomeDescriInfoPrefer is written right after show, so a later selection of the
                // same page skips it. Mode 0 is used for the result page and mode 1 for the hot
                // page.
                val appPref = MyApplication.instance.getSharedPreferences("HomeDescriInfoPrefer", Context.MODE_PRIVATE)
                val isTimeInfoShow = appPref.getBoolean("timeInfoShow", false)

                if (!isTimeInfoShow) {

                    val dialog = TimeLimitDialog(this@MainActivity, 0)
                    dialog.show()
                    val timeInfoEde = MyApplication.instance.getSharedPreferences("HomeDescriInfoPrefer", Context.MODE_PRIVATE).edit()
                    timeInfoEde.putBoolean("timeInfoShow", true)
                    timeInfoEde.apply()
                }

            } else if (position == hotTab){
                val appPref = MyApplication.instance.getSharedPreferences("HomeDescriInfoPrefer", Context.MODE_PRIVATE)
                val isHotInfoShow = appPref.getBoolean("hotInfoShow", false)

                if (!isHotInfoShow) {

                    val dialog = TimeLimitDialog(this@MainActivity, 1)
                    dialog.show()

                    val hotInfoEd = MyApplication.instance.getSharedPreferences("HomeDescriInfoPrefer", Context.MODE_PRIVATE).edit()
                    hotInfoEd.putBoolean("hotInfoShow", true)
                    hotInfoEd.apply()
                }
            }

            // After a tap, currentTab already equals position, so the bar is not redrawn twice.
            // The keyboard is therefore only hidden when the page changes by swiping.
            if (currentTab == position) return

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(viewPager.windowToken, 0)
            currentTab = position

            updateNavigationState()



        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    private val connectivityReceiver =  object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // EXTRA_NO_CONNECTIVITY is absent or false when a connection exists. Only then is the
            // push time window applied again.
            val isNoConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)

            if (!isNoConnection) setAcceptTimeWindow(this@MainActivity)
        }
    }

    private val loginReceiver =  object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The login flag comes from the extra "login", default false. A login uploads the
            // token, applies the push time window and starts polling. A logout only stops the
            // poll, leaving the red dot as it was.
            val isLoggedIn = intent.getBooleanExtra("login", false)

            if (isLoggedIn) {  //上传push token

                uploadPushToken()
                setAcceptTimeWindow(this@MainActivity)
                startDotTimer()
            }
            else {
                if(dotHandler != null){
                    dotHandler!!.removeCallbacks(dotRunnable)
                }
                dotTimerRunning = false
            }
        }
    }

    /**
     * Used by every WebUtil made here. When onComplete fires, a non-cancelable alert with the
     * invalid-token message is shown. Confirming it logs out if still logged in, closes all modal
     * pages, opens phone login and finishes this activity.
     */
    private val webErrorListener =  object : WebUtil.SimpleCallback{
        override fun onComplete() {
            val dlg = CommonAlertDialog(this@MainActivity, false, getString(R.string.tip_title), getString(R.string.invalid_token_error), null, getString(R.string.certain))
            dlg.listener = object : CommonAlertDialog.AlertClickListener {

                override fun onCancel() {}
                override fun onConfirm() {
                    if (LoginManager.instance!!.isLoggedIn()) {
                        LoginManager.instance!!.logout(false)
                    }
                    finishModalActivities()
                    val intentToLogin = Intent()
                    intentToLogin.setClass(this@MainActivity, ModalActivity::class.java)
                    intentToLogin.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
                    startActivity(intentToLogin)
                    this@MainActivity.finish()
                }
            }
            dlg.show()
        }
    }

    private val dotIntervalMs = 15000  //15s
    /**
     * Each run posts getnotifireddot with an empty body when logged in, then always reschedules
     * itself 15000 ms later. A logged-out session therefore keeps the loop alive without sending
     * requests until onPause or a logout broadcast stops it.
     */
    private val dotRunnable = object : Runnable {
        override fun run() {

            if(!dotTimerRunning) return  //定时器已经停止了

            val session = LoginManager.instance!!
            if(session.isLoggedIn()){

                if (webUtil == null) {
                    webUtil = WebUtil(webErrorListener)
                }

                val requestData = HashMap<String, String>()
                webUtil!!.postToServer("getnotifireddot", requestData, null, true, true, this@MainActivity)
            }

            dotHandler?.postDelayed(this, dotIntervalMs.toLong())
        }
    }

    /**
     * These must match the positions of hotFragment, resultFragment and profileFragment in the
     * fragments list built in onCreate.
     */
    private val hotTab = 2
    private val resultTab = 1
    private val profileTab = 3


    /**
     * Finishes every ModalActivity held in modalActivities, then empties the list, so a later call
     * does not finish the same activities again.
     */
    fun finishModalActivities(){
        for (activity in modalActivities) {   //finish所有的ModalActivities
            activity.finish()
        }
        modalActivities.clear()
    }

    // Called once the login page is opened after a forced logout: closes the pages of the old session.
    fun onLogout() {
        finishModalActivities()
        finish()
    }

    val modalActivities = ArrayList<ModalActivity>()

    companion object {
        // 设置推送的接收时段
        private fun setAcceptTimeWindow(activity: Context) {
            // Shifts the range 00:00 to 23:59 by the raw offset difference in minutes between
            // GMT+08 and the device zone. Daylight time is ignored. With the device on UTC, period
            // = 28800000 / 60000 = 480, start = 480 (08:00) and end = (1439 + 480 + 1440) % 1440 =
            // 479 (07:59).
            val targetTimeZone = TimeZone.getTimeZone("GMT+08")
            val defaultTimeZone = TimeZone.getDefault()
            val period = (targetTimeZone.rawOffset - defaultTimeZone.rawOffset) / 1000 / 60
            // The added 1440 keeps the modulo positive when the device zone is east of GMT+08. For
            // UTC+10, period = -120 gives start 1320 (22:00) and end 1319 (21:59). On a GMT+08
            // device, period is 0 and the window is 00:00 to 23:59.
            val startInMinute = (0 + period + 1440) % 1440
            val endInMinute = (1439 + period + 1440) % 1440
            val timeWindow = ArrayList<String>()
            timeWindow.add(String.format("%1\$02d:%2\$02d", startInMinute / 60, startInMinute % 60))
            timeWindow.add(String.format("%1\$02d:%2\$02d", endInMinute / 60, endInMinute % 60))

            val aOpts = ArrayList<String>()
            aOpts.add(String.format("%1\$02d:%2\$02d", 0, 0))
            aOpts.add(String.format("%1\$02d:%2\$02d", 23, 59))

            // When the string returned by i_2.m equals the computed window joined by a comma, the
            // command is sent with the fixed 00:00 and 23:59 pair. That happens through one of two
            // paths, chosen by whether m.c returns 1. Otherwise, the computed window itself is
            // passed to i_2.C.
            if (TextUtils.equals(i_2.m(activity),
                    timeWindow[0] + "," + timeWindow[1])) {
                if (m.c(activity) == 1) {
                    PushMessageHandler.g(null,
                        ev.COMMAND_SET_ACCEPT_TIME.a_5, 0L, null, aOpts)
                } else {
                    val message = m.a(
                        ev.COMMAND_SET_ACCEPT_TIME.a_5, aOpts, 0L, null, null)
                    m.d(activity, message)
                }
            } else {
                i_2.C(activity,
                    ev.COMMAND_SET_ACCEPT_TIME.a_5, timeWindow, null)
            }
        }
    }


}
