/*
 * Shows another user's profile: a header with avatar, name and a follow or blacklist button, above
 * a three-tab ViewPager of posts, followers and following lists. When the view is created it
 * either rebinds an already loaded getuserinfo result or requests it. Every server reply comes
 * back through onSuccess or onError, keyed by operation name, and updates userInfo and the
 * matching views in place. A full-screen overlay view blocks touches while a request is pending.
 * followChanged and blacklistChanged collect changes that are sent as local broadcasts when
 * leaving through shouldAllowBack, and a local receiver reloads the profile when a blacklist
 * update is broadcast.
 */
package app.profile

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import app.BaseActivity
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.comment.PhoneLoginDialog
import app.log.ErrorHandler
import app.log.LoginManager
import app.report.ReportReasonFragment
import app.ui2.CommonAlertDialog
import app.ui2.ImagePreviewDialog
import app.ui2.MenuDialog
import app.ui.gallery.FragmentPagerAdapter

import com.google.gson.Gson
import app.image.ImageLoader
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * Profile screen for a user's posts, followers and following. It handles the follow and blacklist
 * actions, and every server reply arrives through RequestCallback.
 */
class OtherUserFragment : WebBaseFragment(), WebUtil.RequestCallback {
    /**
     * Assigned in onCreateView, so every findViewById in onViewCreated depends on the fragment
     * lifecycle running onCreateView first.
     */
    private lateinit var rootView: View
    private lateinit var moreBtn: Button
    private lateinit var topAvaImv: ImageView
    private lateinit var reportWarnIcon: ImageView
    private lateinit var topUserNameTv: TextView
    private lateinit var headFollowBtn: Button
    private lateinit var postTabNumTv: TextView
    private lateinit var followerTabNumTv: TextView
    private lateinit var followTabNumTv: TextView
    private lateinit var postTabSelector: View
    private lateinit var followerTabSelector: View
    private lateinit var followTabSelector: View
    private lateinit var showViewPager: ViewPager
    /**
     * Loading overlay: made visible before each request and hidden again in onSuccess or onError;
     * BlankTouchListener makes it consume every touch while shown.
     */
    lateinit var matchUtilView: View
    /**
     * Rebuilt from scratch on each bindUserInfo call, in the fixed order post, follower,
     * following, which matches the tab constants below.
     */
    private lateinit var pageDatas: ArrayList<Fragment>
    private lateinit var postPage: UserInfoFragment
    private lateinit var followerPage: UserInfoFragment
    private lateinit var followPage: UserInfoFragment

    /**
     * The follower and following pages are given followCallback, whose only effect is to set
     * followChanged so a broadcast goes out on back.
     */
    interface FollowListener {
        fun onFollowChanged()
    }

    private var host: NavigationHost? = null
    /**
     * Replaced in onCreate from the arguments; each request and page argument reads uid!!, so it
     * must be non-null by the time any of them runs.
     */
    var uid: String? = "-1"
    private var userName: String? = null

    /**
     * Mirrors the ViewPager page (0 posts, 1 followers, 2 following). It is a fragment field, so
     * it outlives a recreated view and bindUserInfo restores the same tab.
     */
    private var tabIndex = 0
    private val postTab = 0
    private val followerTab = 1
    private val followTab = 2
    private var isSelf = false
    private var followChanged = false
    var blacklistChanged = false

    /**
     * Null until the first getuserinfo reply is parsed; bindUserInfo, updateFollowButton and the
     * later onSuccess branches all read it with !! and assume that reply has arrived.
     */
    private var userInfo: ResultData.getUserInfoResult? = null
    /**
     * The viewer's own entry for the follower list, built on the first successful follow and
     * reused afterwards; when not logged in its uid is "-1".
     */
    private var myFollowItem: ContentData.MyFollowItem? = null
    /**
     * Sent as the notifiId parameter of getuserinfo; stays "0" unless the arguments carry another
     * value.
     */
    private var notiId = "0"

    private var warningDialog: WarningDialog? = null
    private var blacklistDialog: MenuDialog? = null
    var cancelFollowDialog: CommonAlertDialog? = null
    private var blacklistWarnDialog: CommonAlertDialog? = null
    /**
     * Lets onDestroy unregister the receiver only when onViewCreated actually registered it.
     */
    private var receiverRegistered = false
    /**
     * Set on the first getuserinfo success. When the view is recreated, onViewCreated rebinds the
     * cached userInfo instead of requesting it again.
     */
    private var infoLoaded = false



    /**
     * Sizes and margins go through screenUtil in design units, and views are looked up from
     * rootView. The method then registers the blacklist receiver and either binds or loads the
     * profile.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val avaBkImv = rootView.findViewById<ImageView>(R.id.otherUser_appbarBgImv)
        screenUtil.setViewSize(avaBkImv, ViewGroup.LayoutParams.MATCH_PARENT, 300)

        // top bar
        val backBtn = rootView.findViewById<Button>(R.id.otherUser_naviLeftBtn)
        screenUtil.setDrawableBackground(requireContext(), backBtn, R.drawable.top_bar_back_icon_l)
        screenUtil.setViewSize(backBtn, 72, 72)
        screenUtil.setMarginsScaled(backBtn, 32, 32, 32, -1)
        // Back goes through shouldAllowBack rather than straight to the host, so pending follow
        // and blacklist broadcasts are sent first.
        backBtn.setOnClickListener {
            shouldAllowBack()
        }

        moreBtn = rootView.findViewById(R.id.otherUser_moreBtn)
        screenUtil.setViewSize(moreBtn, 72, 72)
        moreBtn.setOnClickListener(clickListener)
        screenUtil.setMarginsScaled(moreBtn, -1, 32, 32, -1)

        // user ava
        val avaLayout = rootView.findViewById<View>(R.id.otherUser_headLayout)
        screenUtil.setMarginsScaled(avaLayout, -1, 50, -1, -1)
        val avaBkView = rootView.findViewById<View>(R.id.otherUser_headWhiteBgView)
        screenUtil.setViewSize(avaBkView, ViewGroup.LayoutParams.MATCH_PARENT, 150)
        screenUtil.setMarginsScaled(avaBkView, -1, 75, -1, -1)
        topAvaImv = rootView.findViewById(R.id.otherUser_avaImv)
        screenUtil.setViewSize(topAvaImv, 150, 150)
        topAvaImv.setOnClickListener(clickListener)
        reportWarnIcon = rootView.findViewById(R.id.otherUser_reportWarnIcon)
        screenUtil.setViewSize(reportWarnIcon, 45, 45)
        screenUtil.setDrawableBackground(requireContext(), reportWarnIcon, R.drawable.to_s_warning_icon)
        topUserNameTv = rootView.findViewById(R.id.otherUser_nameTv)
        screenUtil.setScaledTextSize(topUserNameTv, 28f)
        screenUtil.setMarginsScaled(topUserNameTv, -1, 15, -1, -1)
        topUserNameTv.setMaxWidth(screenUtil.scale(350))
        headFollowBtn = rootView.findViewById(R.id.otherUser_headFollowBtn)
        screenUtil.setMarginsScaled(headFollowBtn, -1, -1, 30, -1)
        screenUtil.setScaledTextSize(headFollowBtn, 25f)

        // tabs
        val botTabLayout = rootView.findViewById<View>(R.id.otherUser_tabLayout)
        screenUtil.setViewSize(botTabLayout, ViewGroup.LayoutParams.MATCH_PARENT, 100)

        val postTabBtn = rootView.findViewById<View>(R.id.otherUser_postTabBtn)
        postTabBtn.setOnClickListener(clickListener)
        val postTabTextTv = rootView.findViewById<TextView>(R.id.otherUser_postTabDescriTv)
        screenUtil.setScaledTextSize(postTabTextTv, 28f)
        postTabNumTv = rootView.findViewById(R.id.otherUser_postTabNumTv)
        screenUtil.setScaledTextSize(postTabNumTv, 28f)
        val follerTabBtn = rootView.findViewById<View>(R.id.otherUser_followerTabBtn)
        follerTabBtn.setOnClickListener(clickListener)
        val follerTabTextTv = rootView.findViewById<TextView>(R.id.otherUser_followerTabDescriTv)
        screenUtil.setScaledTextSize(follerTabTextTv, 28f)
        followerTabNumTv = rootView.findViewById(R.id.otherUser_followerTabNumTv)
        screenUtil.setScaledTextSize(followerTabNumTv, 28f)
        val followTabBtn = rootView.findViewById<View>(R.id.otherUser_followTabBtn)
        followTabBtn.setOnClickListener(clickListener)
        val followTabTextTv = rootView.findViewById<TextView>(R.id.otherUser_followTabDescriTv)
        screenUtil.setScaledTextSize(followTabTextTv, 28f)
        followTabNumTv = rootView.findViewById(R.id.otherUser_followTabNumTv)
        screenUtil.setScaledTextSize(followTabNumTv, 28f)

        postTabSelector = rootView.findViewById(R.id.otherUser_postTabSelector)
        screenUtil.setViewSize(postTabSelector, ViewGroup.LayoutParams.MATCH_PARENT, 10)
        followerTabSelector = rootView.findViewById(R.id.otherUser_followerTabSelector)
        screenUtil.setViewSize(followerTabSelector, ViewGroup.LayoutParams.MATCH_PARENT, 10)
        followTabSelector = rootView.findViewById(R.id.otherUser_followTabSelector)
        screenUtil.setViewSize(followTabSelector, ViewGroup.LayoutParams.MATCH_PARENT, 10)

        showViewPager = rootView.findViewById(R.id.otherUser_infoViewPager)

        matchUtilView = rootView.findViewById(R.id.otherUser_matchUtilView)
        matchUtilView.setOnTouchListener(BlankTouchListener)

        // The name from the arguments is shown at once, before the server reply arrives.
        topUserNameTv.text = userName

        // Registration sets receiverRegistered, which onDestroy checks before unregistering on the
        // same application-context LocalBroadcastManager.
        val updateFilter = IntentFilter()
        updateFilter.addAction("com.wt.vote.updateBlacklist_result")
        LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
            .registerReceiver(updateReceiver, updateFilter)
        receiverRegistered = true

        if (infoLoaded) {
            bindUserInfo()
        } else {
            loadUserInfo()
        }
        // Published while this view exists; onDestroyView resets it to "-1".
        BaseActivity.defaultSenderUid = uid.toString()
    }

    /**
     * Shows the overlay and posts getuserinfo with uid and notifiId, passing the current login
     * state. The reply is handled in onSuccess under the same operation name, which binds the
     * page.
     */
    private fun loadUserInfo() {
        matchUtilView.visibility = View.VISIBLE
        val param = HashMap<String, String>()
        param["uid"] = uid!!
        param["notifiId"] = notiId
        webUtil.postToServer("getuserinfo", param, null, true,
            LoginManager.instance!!.isLoggedIn(), this)
    }

    /**
     * Checks in order: own profile, then iIsBlack, then iFollowerStatus. For example, iIsBlack 3
     * gives a cancel-blacklist button with action 0. iIsBlack 0 with iFollowerStatus 2 gives a
     * cancel-friends button with action 2, which opens the confirm dialog. iFollowerStatus values
     * other than 0, 1 and 2 leave the text and listener from the previous call unchanged.
     */
    private fun updateFollowButton() {
        if (isSelf) {
            headFollowBtn.visibility = View.GONE
            moreBtn.visibility = View.GONE
            return
        }
        if (userInfo!!.iIsBlack == 1 || userInfo!!.iIsBlack == 3) {
            screenUtil.setViewSize(headFollowBtn, 150, 55)
            headFollowBtn.text = getString(R.string.cancel_blacklist)
            screenUtil.setDrawableBackground(requireContext(), headFollowBtn, R.drawable.topic_vote_btn)
            headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
            headFollowBtn.setOnClickListener(OtherUserClickListener(0))
            return
        } else if (userInfo!!.iIsBlack == 2) {
            headFollowBtn.visibility = View.GONE
            return
        }
        // The follow states use a 120-unit wide button; the cancel-blacklist label above uses 150.
        screenUtil.setViewSize(headFollowBtn, 120, 55)
        when (userInfo!!.iFollowerStatus) {
            0 -> {
                headFollowBtn.text = requireContext().getString(R.string.app_ui_followuser)
                screenUtil.setDrawableBackground(requireContext(), headFollowBtn, R.drawable.user_follow_btn_bk)
                headFollowBtn.setTextColor(Color.parseColor("#F16767"))
                headFollowBtn.setOnClickListener(OtherUserClickListener(3))
            }

            1 -> {
                headFollowBtn.text = getString(R.string.app_ui_cancelfollowuser)
                screenUtil.setDrawableBackground(requireContext(), headFollowBtn, R.drawable.topic_vote_btn)
                headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
                headFollowBtn.setOnClickListener(OtherUserClickListener(1))
            }

            2 -> {
                headFollowBtn.text = getString(R.string.app_ui_cancelfriends)
                screenUtil.setDrawableBackground(requireContext(), headFollowBtn, R.drawable.topic_vote_btn)
                headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
                headFollowBtn.setOnClickListener(OtherUserClickListener(2))
            }
        }
    }

    /**
     * Keeps tabIndex in sync when the user swipes. The early return covers tab-button clicks,
     * which set tabIndex before calling setCurrentItem, so the selectors are not redrawn twice.
     */
    private val tabPageListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
        override fun onPageScrollStateChanged(arg0: Int) {}
        override fun onPageSelected(pageIndex: Int) {
            if (tabIndex == pageIndex) {
                return
            }
            tabIndex = pageIndex
            updateTabSelectors()
        }
    }

    /**
     * Exactly one underline is VISIBLE. The other two are INVISIBLE rather than GONE, so the tab
     * layout keeps its spacing.
     */
    private fun updateTabSelectors() {
        when (tabIndex) {
            postTab -> {
                postTabSelector.visibility = View.VISIBLE
                followerTabSelector.visibility = View.INVISIBLE
                followTabSelector.visibility = View.INVISIBLE
            }
            followerTab -> {
                postTabSelector.visibility = View.INVISIBLE
                followerTabSelector.visibility = View.VISIBLE
                followTabSelector.visibility = View.INVISIBLE
            }
            followTab -> {
                postTabSelector.visibility = View.INVISIBLE
                followerTabSelector.visibility = View.INVISIBLE
                followTabSelector.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the header from userInfo and rebuilds the three pages. The warning icon appears only
     * on the viewer's own profile when iIsMute is 1, and tapping it replaces any open
     * WarningDialog with one showing iMuteDesc.
     */
    private fun bindUserInfo() {
        if (isSelf && userInfo!!.iIsMute == 1) {
            reportWarnIcon.visibility = View.VISIBLE
            reportWarnIcon.setOnClickListener {
                warningDialog?.dismiss()
                warningDialog = WarningDialog(requireContext(), userInfo!!.iMuteDesc)
                warningDialog!!.show()
            }
        } else {
            reportWarnIcon.visibility = View.GONE
        }
        ImageLoader.loadBitmap(this, userInfo!!.iAvatarURL, true).into(topAvaImv)

        postTabNumTv.text = userInfo!!.iTopicPostNum
        followerTabNumTv.text = userInfo!!.iFollowedNum
        followTabNumTv.text = userInfo!!.iFollowingNum

        // Must run after userInfo is set, since the button state reads iIsBlack and
        // iFollowerStatus from it.
        updateFollowButton()

        pageDatas = ArrayList()
        val newPostId = userInfo!!.iNewTopicId
        // Each page is a fresh UserInfoFragment with pageType, uid and listNewId arguments, seeded
        // directly with the list that came inside the getuserinfo reply.
        postPage = UserInfoFragment()
        val postArgs = Bundle()
        postArgs.putInt("pageType", 5)
        postArgs.putString("uid", uid!!)
        postArgs.putString("listNewId", newPostId)
        postPage.arguments = postArgs
        postPage.updatePostList(userInfo!!.iTopicPostList, true)
        val newFollwdId = userInfo!!.iNewFollowedId
        followerPage = UserInfoFragment()
        val followerArgs = Bundle()
        followerArgs.putInt("pageType", 3)
        followerArgs.putString("uid", uid!!)
        followerArgs.putString("listNewId", newFollwdId)
        followerPage.arguments = followerArgs
        followerPage.updateFollowedList(userInfo!!.iFollowedList, true)
        // Only the follower and following pages report follow changes; the post page has no
        // callback.
        this.followerPage.resultCallback = followCallback
        val newFollwId = userInfo!!.iNewFollowingId
        followPage = UserInfoFragment()
        val followArgs = Bundle()
        followArgs.putInt("pageType", 4)
        followArgs.putString("uid", uid!!)
        followArgs.putString("listNewId", newFollwId)
        followPage.arguments = followArgs
        followPage.updateFollowingList(userInfo!!.iFollowingList, true)
        this.followPage.resultCallback = followCallback
        pageDatas.add(postPage)
        pageDatas.add(followerPage)
        pageDatas.add(followPage)
        // The adapter is built on the activity's supportFragmentManager with the newly created
        // page list.
        val pagerAdapter = FragmentPagerAdapter(requireActivity().supportFragmentManager, pageDatas)
        showViewPager.adapter = pagerAdapter
        // Jumps to the saved tab without animation before the change listener is attached, so this
        // jump does not trigger onPageSelected.
        showViewPager.setCurrentItem(tabIndex, false)
        showViewPager.addOnPageChangeListener(tabPageListener)
        updateTabSelectors()
        pagerAdapter.notifyDataSetChanged()
    }


    private val followCallback: FollowListener = object : FollowListener {
        override fun onFollowChanged() {
            followChanged = true;
        }
    }

    /**
     * Unregisters the receiver if it was registered and cancels outstanding getuserinfo requests
     * by operation name. Other operations are not cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (receiverRegistered) {
            receiverRegistered = false
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .unregisterReceiver(updateReceiver);
        }
        webUtil.cancelRequests("getuserinfo")
    }

    /**
     * Any broadcast of the blacklist-update action registered in onViewCreated triggers a full
     * reload of the profile.
     */
    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadUserInfo()
        }
    }

    /**
     * Hides the overlay and shows the error. userInfo and the views keep their previous state.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Dispatches on aOp. Kotlin's nullable String equals returns false for a null aOp, so such a
     * reply only hides the overlay.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val jsonParser = Gson()
        matchUtilView.visibility = View.GONE
        if (aOp.equals("getuserinfo")) {
            this.infoLoaded = true
            this.userInfo = jsonParser.fromJson(
                aJSONString,
                ResultData.getUserInfoResult::class.java
            )
            // isSelf needs a logged-in account whose id equals uid exactly (ignoreCase is false).
            isSelf = (LoginManager.instance!!.isLoggedIn() && LoginManager.instance!!
                .userInfo!!.iUserID.equals(uid, false))
            bindUserInfo()
        } else if (aOp.equals("cancelfollowuser")) {
            // After cancel follow:
            val followResult = jsonParser.fromJson(aJSONString, ResultData.followResult::class.java)
            // The new follow status comes from the reply, while the follower count is adjusted
            // locally: for example "12" becomes "11" through toInt, so the count must be a decimal
            // string.
            userInfo!!.iFollowerStatus = followResult.iFollowStatus
            updateFollowButton()
            followChanged = true
            val isLogin: Boolean = LoginManager.instance!!.isLoggedIn()
            // The viewer is removed from the follower page by account id when logged in, otherwise
            // by the "-1" placeholder used when the anonymous entry was added.
            if (isLogin || myFollowItem != null) {
                // update follwer num
                var curFollwNumInt = userInfo!!.iFollowedNum.toInt()
                curFollwNumInt--
                userInfo!!.iFollowedNum = curFollwNumInt.toString()
                followerTabNumTv.text = userInfo!!.iFollowedNum
                if (isLogin) {
                    followerPage.removeFollowedUser(LoginManager.instance!!.userInfo!!.iUserID)
                } else {
                    followerPage.removeFollowedUser("-1")
                }
            }
        } else if (aOp.equals("followuser")) {
            val followResult = jsonParser.fromJson(
                aJSONString,
                ResultData.followResult::class.java
            )

            // Adds one to the follower count locally, for example "12" becomes "13".
            // Integer.parseInt throws NumberFormatException if the count is not a decimal string.
            val curFollwNumInt = Integer.parseInt(userInfo!!.iFollowedNum) + 1
            userInfo!!.iFollowedNum = curFollwNumInt.toString()
            followerTabNumTv.text = userInfo!!.iFollowedNum
            userInfo!!.iFollowerStatus = followResult.iFollowStatus
            updateFollowButton()
            followChanged = true
            val isLogin = LoginManager.instance!!.isLoggedIn()
            if (isLogin) {
                // Built only once. The logged-in branch copies the account's name, avatar and id.
                // The anonymous branch uses a generic user label, an empty avatar and uid "-1",
                // the id the cancel path removes.
                if (myFollowItem == null) {
                    myFollowItem = ContentData().MyFollowItem()
                    val userInfo = LoginManager.instance!!.userInfo!!
                    myFollowItem!!.iUserName = userInfo.iName
                    myFollowItem!!.iAvatarURL = userInfo.iAvatarURL
                    myFollowItem!!.iFollowedUid = userInfo.iUserID
                }
            } else {
                if (myFollowItem == null) {
                    myFollowItem = ContentData().MyFollowItem()
                    myFollowItem!!.iUserName = getString(R.string.app_ui_user)
                    myFollowItem!!.iAvatarURL = ""
                    myFollowItem!!.iFollowedUid = "-1"
                }
            }
            // The same myFollowItem instance is added each time a follow succeeds.
            followerPage.addFollowedItem(myFollowItem!!)
        }  else if (aOp.equals("addblacklist")) {
            val blackResult = jsonParser.fromJson(
                aJSONString,
                ResultData.getBlacklistStatus::class.java
            )
            // Blacklisting resets the follow status to 0 locally. Both counts are taken from the
            // reply instead of being computed, and the viewer is removed from the follower page.
            userInfo!!.iIsBlack = blackResult.iIsBlack
            userInfo!!.iFollowerStatus = 0
            updateFollowButton()

            userInfo!!.iFollowingNum = blackResult.iFollowingNum
            followTabNumTv.text = userInfo!!.iFollowingNum
            followChanged = true

            userInfo!!.iFollowedNum = blackResult.iFollowedNum
            followerTabNumTv.text = userInfo!!.iFollowedNum
            val isLogin = LoginManager.instance!!.isLoggedIn()
            if (isLogin) {
                followerPage.removeFollowedUser(LoginManager.instance!!.userInfo!!.iUserID)
            } else {
                // Anonymous viewers are removed only if a placeholder entry was ever created by a
                // follow.
                if (myFollowItem != null) {
                    followerPage.removeFollowedUser("-1")
                }
            }
        }  else if (aOp.equals("removeblacklist")) {
            val blackResult = jsonParser.fromJson(
                aJSONString,
                ResultData.getBlacklistStatus::class.java
            )
            // Only the blacklist state changes here; the counts and lists keep their values until
            // the next getuserinfo load.
            userInfo!!.iIsBlack = blackResult.iIsBlack
            updateFollowButton()
        }
    }

    /**
     * One listener serves the more button, the avatar and the three tab buttons, dispatching on
     * the clicked view's id.
     */
    private val clickListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.otherUser_moreBtn -> {
                // The more menu requires login; a logged-out viewer gets the phone login dialog
                // instead.
                if (!LoginManager.instance!!.isLoggedIn()) {
                    val loginDialog: DialogFragment = PhoneLoginDialog()
                    loginDialog.show(requireActivity().supportFragmentManager, "content2")
                    return@OnClickListener
                }
                if (userInfo == null) {
                    return@OnClickListener
                }
                // The second menu label uses the same test as onSecondButtonClick: iIsBlack 1 or 3
                // offers cancel, and any other value, including 2, offers add.
                var blackMenuStr = getString(R.string.addBlacklist)
                if (userInfo!!.iIsBlack == 1) {
                    blackMenuStr = getString(R.string.cancel_blacklist)
                } else if (userInfo!!.iIsBlack == 3) {
                    blackMenuStr = getString(R.string.cancel_blacklist)
                }
                blacklistDialog?.dismiss()
                blacklistDialog = MenuDialog(
                    requireContext(),
                    getString(R.string.app_ui_report),
                    blackMenuStr
                )
                blacklistDialog!!.listener =
                    object : MenuDialog.MenuClickListener {
                        // If the user is already being reported (iIsReporting 1) only a toast is
                        // shown. Otherwise ModalActivity is started to host ReportReasonFragment,
                        // with arguments built from uid and 1.
                        override fun onFirstButtonClick() {
                            if (userInfo!!.iIsReporting == 1) {
                                screenUtil.showToast(getString(R.string.app_ui_reported))
                                return
                            }
                            val modalIntent = Intent()
                            modalIntent.setClass(requireActivity(), ModalActivity::class.java)
                            modalIntent.putExtra("contentFragment", ReportReasonFragment::class.java.name)
                            modalIntent.putExtra(
                                "argument",
                                ReportReasonFragment.createArguments(uid!!, 1)
                            )
                            startActivity(modalIntent)
                        }

                        // Removing from the blacklist runs at once. Adding first needs
                        // confirmation in a dialog whose AddBlacklistCallback receives this
                        // fragment.
                        override fun onSecondButtonClick() {
                            if (userInfo!!.iIsBlack == 1 || userInfo!!.iIsBlack == 3) {
                                removeFromBlacklist()
                            } else {
                                blacklistWarnDialog?.dismiss()
                                blacklistWarnDialog = CommonAlertDialog(
                                    requireContext(),
                                    false,
                                    "",
                                    getString(R.string.blacklist_warnInfo),
                                    getString(R.string.cancel),
                                    getString(R.string.certain)
                                )
                                blacklistWarnDialog!!.listener = AddBlacklistCallback(this@OtherUserFragment)
                                blacklistWarnDialog!!.show()
                            }
                        }
                    }
                blacklistDialog!!.show()
            }
            R.id.otherUser_avaImv -> {
                // Previews only avatar URLs at least 5 characters long; a null or shorter URL
                // makes the tap do nothing.
                if (userInfo == null || userInfo!!.iAvatarURL == null){
                    return@OnClickListener
                }
                if (userInfo!!.iAvatarURL.length < 5) {return@OnClickListener}
                val avaPreviewDialog = ImagePreviewDialog(
                    requireContext(),
                    getString(R.string.app_ui_avatar),
                    arrayListOf(userInfo!!.iAvatarURL),
                    0
                )
                avaPreviewDialog.show()
            }
            // Each tab button sets tabIndex and the selectors before moving the pager, so the
            // resulting onPageSelected sees a matching index and returns early.
            R.id.otherUser_postTabBtn -> {
                if (tabIndex == postTab) {
                    return@OnClickListener
                }
                tabIndex = postTab
                updateTabSelectors()
                getViewPager().setCurrentItem(tabIndex, true)
            }
            R.id.otherUser_followerTabBtn -> {
                if (tabIndex == followerTab) {
                    return@OnClickListener
                }
                tabIndex = followerTab
                updateTabSelectors()
                getViewPager().setCurrentItem(tabIndex, true)
            }
            R.id.otherUser_followTabBtn -> {
                if (tabIndex == followTab) {
                    return@OnClickListener
                }
                tabIndex = followTab
                updateTabSelectors()
                getViewPager().setCurrentItem(tabIndex, true)
            }
        }
    }

    /**
     * The action codes come from updateFollowButton: 3 posts followuser, 1 and 2 both open the
     * cancel-follow confirmation, and 0 removes the blacklist entry.
     */
    inner class OtherUserClickListener(private val action: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            when (action) {
                3 -> {
                    matchUtilView.visibility = View.VISIBLE
                    val param = HashMap<String, String>()
                    param["uid"] = uid!!
                    webUtil.postToServer("followuser", param, null,
                        true, LoginManager.instance!!.isLoggedIn(), this@OtherUserFragment)
                }
                2 -> {
                    showCancelFollowDialog()
                }
                1 -> {
                    showCancelFollowDialog()
                }
                0 -> removeFromBlacklist()
            }
        }

    }

    /**
     * blacklistChanged is set before the request is sent, so a back press broadcasts the change
     * even while the reply is pending. Where the other requests pass the login state, this one
     * passes true.
     */
    private fun removeFromBlacklist() {
        blacklistChanged = true
        matchUtilView.visibility = View.VISIBLE
        val param = HashMap<String, String>()
        param["uid"] = uid!!
        webUtil.postToServer("removeblacklist", param, null, true,
            true, this)
    }

    /**
     * Dismisses any earlier dialog first, so at most one confirmation is open.
     * CancelFollowCallback receives this fragment.
     */
    private fun showCancelFollowDialog() {
        cancelFollowDialog?.dismiss()
        this.cancelFollowDialog = CommonAlertDialog(
            requireContext(),
            false,
            null,
            getString(R.string.cancel_follow_alertTitle),
            getString(R.string.cancel),
            getString(R.string.certain)
        )
        cancelFollowDialog!!.listener = CancelFollowCallback(this)
        cancelFollowDialog!!.show()
    }

    // Swallows all touches so the loading overlay blocks the page underneath
    object BlankTouchListener : View.OnTouchListener {
        /**
         * Returning true consumes every touch, so nothing under the overlay receives it.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * Broadcasts the follow and blacklist update actions when the matching flags are set, then
     * calls host!!.goBack(). It returns true on every path.
     */
    override fun shouldAllowBack(): Boolean {
        var ans = true
        if (followChanged) {
            val userHistIntent = Intent("com.wt.vote.updateuserFollow_result")
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .sendBroadcast(userHistIntent)
            ans = true
        }
        if (blacklistChanged) {
            val userHistIntent = Intent("com.wt.vote.updateuserBlacklist_result")
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .sendBroadcast(userHistIntent)
            ans = true
        }
        host!!.goBack()
        return ans
    }

    /**
     * host is taken from the activity with a nullable cast, so an activity of another type throws
     * ClassCastException. The argument keys match those written by buildArguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (host == null) {
            host = getActivity() as NavigationHost?
        }
        if (arguments != null) {
            uid = requireArguments().getString(ARG_ARTILCE_UID)
            userName = requireArguments().getString(ARG_ARTILCE_USERNAME)
            notiId = requireArguments().getString("notiId", "0")
        }
    }

    /**
     * Resets the published sender uid and dismisses every dialog this fragment may have opened, so
     * none outlives the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        BaseActivity.defaultSenderUid = "-1"
        warningDialog?.dismiss()
        blacklistDialog?.dismiss()
        cancelFollowDialog?.dismiss()
        blacklistWarnDialog?.dismiss()
    }

    /**
     * The layout is inflated with attachToRoot false; the fragment manager attaches the returned
     * view.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_otheruser_profile, container, false)
        return rootView
    }

    private fun getViewPager(): ViewPager {
        return showViewPager
    }

    /**
     * buildArguments writes the same three keys that onCreate reads back, including the literal
     * "notiId" key.
     */
    companion object {
        const val ARG_ARTILCE_UID = "userID"
        const val ARG_ARTILCE_USERNAME = "userName"

        @JvmStatic
        fun buildArguments(userID: String, userName: String, notiId: String): Bundle {
            val lArgs = Bundle()
            lArgs.putString(ARG_ARTILCE_UID, userID)
            lArgs.putString(ARG_ARTILCE_USERNAME, userName)
            lArgs.putString("notiId", notiId)
            return lArgs
        }
    }
}
