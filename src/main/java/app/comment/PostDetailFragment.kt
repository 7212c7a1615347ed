/*
 * Shows one vote post and lets the user vote on its answers. loadDetail requests
 * "gettopicpostinfo"; onSuccess stores the parsed result in postDetail and answerItems, and
 * renderDetail then builds the image pager, author header, collapsible description, share bar and
 * one of two answer adapters from it. Most server calls go through webUtil with this fragment as
 * the callback, and onSuccess/onError dispatch on the op name, update postDetail in place and
 * redraw only the views affected. A vote runs as a chain: a card click stores selectedAnswer and
 * votePosition, the "postvote" reply opens a six-second cancel bar, and when that countdown ends
 * or the page closes, notifyPostVote sends the vote notice and clears the selection.
 */
package app.comment

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.image.ImageLoader

import app.BaseActivity
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.vote.home.HotTopicListFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.profile.OtherUserFragment
import app.profile.WarningDialog
import app.report.ReportReasonFragment
import app.share.ShareBundles
import app.ui.ActivityUtil
import app.ui2.CommonAlertDialog
import app.ui2.SpacingDecoration
import app.ui.gallery.ViewPagerAdapter
import app.util.CommonUtil
import app.util.IndexedCallback
import app.util.TimeUtil

import com.google.gson.Gson
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.BackgroundWebIntentService
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.attitle.RTextView
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.BezierRoundView
import com.wt.vote.widget.ShadowBtnView
import com.wt.vote.widget.Viewctrl
import com.wt.vote.wxapi.ShareQQEntryActivity
import com.wt.vote.wxapi.ShareWBEntryActivity

import java.math.BigDecimal
import java.util.Calendar
import java.util.Locale

/**
 * Closing goes through the shouldAllowBack override at the end of the class, so a pending vote
 * notice is sent before the activity finishes.
 */
class PostDetailFragment : WebBaseFragment(), WebUtil.RequestCallback {

    // ---- Fields ----
    private val logTag = PostDetailFragment::class.java.simpleName
    private var hostActivity: NavigationHost? = null
    /**
     * Replaced in onCreate by the "iPostID" argument. It is sent as topicPostId, copied into the
     * add-vote and comment-page arguments, and built into the share link, always read with !!.
     */
    private var postId: String? = "-1"
    /**
     * Sent with every detail request. refreshByNotification replaces it before reloading.
     */
    private var notifiId = "0"
    /**
     * True while the description area is expanded. The open button toggles it, and updateTitleOpen
     * reads it to pick the arrow and the height.
     */
    private var titleOpened = false
    /**
     * Recomputed from iIsTimeLimit in the postvote and cancelvote replies, just before it picks
     * which adapter to update.
     */
    private var isTimeLimited = false
    /**
     * Only one menu dialog is kept. The old one is dismissed before a new one replaces it, and
     * onDestroyView dismisses it.
     */
    private var moreMenuDialog: ShareDialog? = null
    /**
     * Null until the first "gettopicpostinfo" reply. Most code here dereferences it with !!, so it
     * may only run after that reply. The more button, the share actions and the avatar click check
     * for null first.
     */
    internal var postDetail: ResultData.getDetailInfoResult? = null
    /**
     * Built lazily on the first tap of the time-info button, then reused for every later tap.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Animator for the description area, created on first use by showAnimate/hideAnimate type 0
     * and released in onDestroyView.
     */
    private var titleInfoCtrl: Viewctrl? = null
    /**
     * Animator for the bottom cancel bar, driven by type 1 of showAnimate/hideAnimate and released
     * in onDestroyView.
     */
    private var bomCancelCtrl: Viewctrl? = null
    /**
     * Rebuilt on every renderDetail call, one ImageView per entry of iPostImg.
     */
    private var topBgViewList: ArrayList<View>? = null
    /**
     * Built once by the first share path that runs, then reused by all later ones, so the first
     * caller fixes its content.
     */
    private var shareBundle: Bundle? = null
    private var muteDialog: WarningDialog? = null
    private var followDialog: CommonAlertDialog? = null
    /**
     * The answer from the last accepted card click. The cancel button, the vote animation dialog
     * and notifyPostVote all need it, and it is cleared after the notice is sent or the vote is
     * cancelled.
     */
    private var selectedAnswer: ContentData.DetailVoteItem? = null
    /**
     * Answer list from the detail reply, handed to whichever adapter renderDetail creates.
     */
    private var answerItems: ArrayList<ContentData.DetailVoteItem>? = null
    /**
     * Assigned in renderDetail from iPostImg. Any read before the first render throws, because the
     * property is lateinit.
     */
    lateinit var topImgDatas: List<String>

    /**
     * Index into the current adapter's dataList for the answer being voted on, or -1 when there is
     * none. The postvote and cancelvote replies index with it, so it must be valid when they
     * arrive.
     */
    private var votePosition = -1
    /**
     * Set by follow, unfollow and remove-blacklist actions. onDestroyView then broadcasts a
     * blacklist update.
     */
    private var blacklistChanged = false
    /**
     * Set on the first successful detail reply and never reset. It decides whether onViewCreated
     * re-renders, whether loadDetail shows the blocking overlay, and whether a new-answer notice
     * is requested.
     */
    private var hasLoadedDetail = false
    /**
     * Guards registration so the share receiver is registered at most once per view and
     * unregistered only if registered.
     */
    private var receiverRegistered = false
    /**
     * Checked by countDownRunnable after each tick. Once true, the runnable stops re-posting
     * itself.
     */
    private var countDownStopped = false
    /**
     * Set when onResume happens during a countdown. The runnable reloads the detail after the
     * countdown ends, so the cancel bar is not torn down mid-countdown.
     */
    private var needRefresh = false

    /**
     * Unscaled height of the bottom cancel bar. It is passed both to setViewSize and to its
     * Viewctrl as the open height, with 0 as the closed height.
     */
    private var bomCancelHeight = 0
    /**
     * Full height of the description area, measured once from headTitleInfoTv in renderDetail. 0
     * means not measured yet.
     */
    private var openedTitleHeight = 0
    /**
     * Collapsed description height, screenUtil.scale(50), set in onViewCreated.
     */
    private var collapsedTitleHeight = 0

    /**
     * Deadline on the SystemClock.elapsedRealtime clock for the cancel window, or -1 when no
     * countdown runs. For example, a vote confirmed at elapsed time 100000 gives 106000.
     */
    private var expireTimeMillis: Long = -1
    private var countDownHandler: Handler? = null
    /**
     * Suffix of the broadcast action the share receiver listens on. It is also passed to the share
     * starters, so their results come back to this fragment.
     */
    private val shareTag = "Detail"
    /**
     * Matched in onActivityResult to reload after the add-answer page returns.
     */
    private val addVoteRequestCode = 121
    /**
     * Length of the cancel window in milliseconds. It is also the progress bar's max, so the bar
     * fills as the window runs out.
     */
    private val countDownMillis = 6000

    // ---- Views ----
    private lateinit var rootView: View
    private lateinit var moreBtn: Button
    private lateinit var closeBtn: Button
    private lateinit var timeExpInfoBtn: Button
    private lateinit var topBgView: View
    private lateinit var topBgViewPager: ViewPager
    private lateinit var topImvPoints: BezierRoundView
    private lateinit var topPrivateIconImv: ImageView
    private lateinit var topTimeExpTv: TextView
    private lateinit var topNewAnswerLayout: View
    private lateinit var topNewAnswerAvaImv: ImageView
    private lateinit var topNewAnswerNameTv: TextView
    private lateinit var topNewAnswerContentTv: TextView
    private lateinit var headTitleLayout: View
    private lateinit var headTitleTv: TextView
    private lateinit var headTitleOpenBtn: Button
    private lateinit var headTitleInfoLayout: View
    private lateinit var headTitleInfoBuffer: View
    private lateinit var headTitleInfoTv: RTextView
    private lateinit var shareBtnAdapter: ShareAdapter
    private lateinit var voteListView: RecyclerView
    private var voteAdapter: VoteDetailAdapter? = null
    private var timedVoteAdapter: VoteDetailAdapter2? = null
    private lateinit var addNewBtnView: ShadowBtnView
    private lateinit var bomCancelLayout: View
    private lateinit var bomCancelBtn: Button
    private lateinit var bomTimeShowTv: TextView
    private lateinit var bomTimeProgressbar: ProgressBar
    private lateinit var headPostAvaImv: ImageView
    private lateinit var headPostNameTv: TextView
    private lateinit var headPostTimeTv: TextView
    private lateinit var headFollowBtn: Button
    private lateinit var matchUtilView: View
    private lateinit var reportLayout: View
    private lateinit var naviReportLayout: View
    private lateinit var naviReportTitleTv: TextView
    private lateinit var contentLayout: View

    companion object {
        @JvmStatic
        fun newArguments(voteID: String, notiId: String): Bundle {
            val args = Bundle()
            args.putString("iPostID", voteID)
            args.putString("notiId", notiId)
            return args
        }
    }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast accepts a null activity because it casts to a nullable type.
        if (hostActivity == null) {
            hostActivity = activity as NavigationHost?
        }
        // With no arguments, postId keeps "-1" and notifiId keeps "0". A missing "notiId" key also
        // falls back to "0".
        if (arguments != null) {
            postId = requireArguments().getString("iPostID")
            notifiId = requireArguments().getString("notiId", "0")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.detail_page_main, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Close button
        closeBtn = rootView.findViewById(R.id.detailPage_closeBtn)
        screenUtil.setViewSize(closeBtn, 72, 72)
        screenUtil.setMarginsScaled(closeBtn, 32, 32, -1, -1)
        closeBtn.setOnClickListener(clickListener)

        // More button
        moreBtn = rootView.findViewById(R.id.detailPage_moreBtn)
        screenUtil.setViewSize(moreBtn, 72, 72)
        moreBtn.setOnClickListener(clickListener)
        screenUtil.setMarginsScaled(moreBtn, -1, 32, 32, -1)

        // Top background view pager
        topBgView = rootView.findViewById(R.id.detailPage_topBgView)
        topBgViewPager = rootView.findViewById(R.id.detailPage_topImvViewPager)
        screenUtil.setViewSize(topBgViewPager, -1, 405)
        // Keeps two pages on each side of the current image alive instead of recreating them on
        // swipe.
        topBgViewPager.setOffscreenPageLimit(2)

        topImvPoints = rootView.findViewById(R.id.detailPage_topImvPoints)
        topPrivateIconImv = rootView.findViewById(R.id.detailPage_topPrivateIconImv)
        screenUtil.setViewSize(topPrivateIconImv, 56, 56)
        screenUtil.setMarginsScaled(topPrivateIconImv, -1, -1, 32, 50)

        topTimeExpTv = rootView.findViewById(R.id.detailPage_headTimeExpTv)
        topTimeExpTv.minHeight = screenUtil.scale(80)

        timeExpInfoBtn = rootView.findViewById(R.id.detailPage_headTimeExpInfoBtn)
        screenUtil.setViewSize(timeExpInfoBtn, 40, 40)
        screenUtil.setMarginsScaled(timeExpInfoBtn, -1, -1, 32, -1)
        timeExpInfoBtn.setOnClickListener(clickListener)

        topNewAnswerLayout = rootView.findViewById(R.id.detailPage_topNewAnswerLayout)
        screenUtil.setPaddingScaled(topNewAnswerLayout, 30, 10, 30, 10)

        val topNewAnswerDescriTv = rootView.findViewById<TextView>(R.id.detailPage_topNewAnswerDescriTv)
        screenUtil.setScaledTextSize(topNewAnswerDescriTv, 25f)

        topNewAnswerAvaImv = rootView.findViewById(R.id.detailPage_topNewAnswerAvaImv)
        screenUtil.setViewSize(topNewAnswerAvaImv, 55, 55)

        topNewAnswerNameTv = rootView.findViewById(R.id.detailPage_topNewAnswerNameTv)
        screenUtil.setScaledTextSize(topNewAnswerNameTv, 25f)
        screenUtil.setMarginsScaled(topNewAnswerNameTv, 15, -1, 15, -1)
        topNewAnswerNameTv.maxWidth = screenUtil.scale(150)

        topNewAnswerContentTv = rootView.findViewById(R.id.detailPage_topNewAnswerContentTv)
        screenUtil.setScaledTextSize(topNewAnswerContentTv, 25f)

        // Follow button
        headFollowBtn = rootView.findViewById(R.id.detailPage_headPostFollowBtn)
        screenUtil.setMarginsScaled(headFollowBtn, -1, 32, 32, -1)
        screenUtil.setPaddingScaled(headFollowBtn, 5, 0, 5, 0)

        // Post author info
        headPostAvaImv = rootView.findViewById(R.id.detailPage_headPostAvaImv)
        screenUtil.setMarginsScaled(headPostAvaImv, 32, -1, -1, -1)
        screenUtil.setViewSize(headPostAvaImv, 100, 100)

        headPostNameTv = rootView.findViewById(R.id.detailPage_headPostNameTv)
        screenUtil.setScaledTextSize(headPostNameTv, 28f)
        screenUtil.setMarginsScaled(headPostNameTv, 15, 15, 32, -1)
        headPostNameTv.minHeight = screenUtil.scale(65)

        headPostTimeTv = rootView.findViewById(R.id.detailPage_headPostTimeTv)
        screenUtil.setScaledTextSize(headPostTimeTv, 28f)
        screenUtil.setMarginsScaled(headPostTimeTv, -1, 5, 32, -1)
        screenUtil.setPaddingScaled(headPostTimeTv, -1, -1, -1, 15)

        // Title header
        headTitleLayout = rootView.findViewById(R.id.detailPage_headTitleLayout)
        screenUtil.setPaddingScaled(headTitleLayout, 50, 5, 50, 5)

        headTitleOpenBtn = rootView.findViewById(R.id.detailPage_headTitleOpenBtn)
        screenUtil.setViewSize(headTitleOpenBtn, 55, 55)
        headTitleOpenBtn.setOnClickListener(clickListener)

        headTitleTv = rootView.findViewById(R.id.detailPage_headTitleTv)
        screenUtil.setScaledTextSize(headTitleTv, 30f)
        screenUtil.setMarginsScaled(headTitleTv, -1, -1, 30, -1)
        headTitleTv.minHeight = screenUtil.scale(55)

        // Title info layout
        headTitleInfoLayout = rootView.findViewById(R.id.detailPage_headTitleInfoLayout)
        // The collapsed height is shared by the buffer view below, and by Viewctrl later as the
        // closed height.
        collapsedTitleHeight = screenUtil.scale(50)
        headTitleInfoBuffer = rootView.findViewById(R.id.detailPage_headTitleInfoBuffer)
        screenUtil.setViewSize(headTitleInfoBuffer, -1, collapsedTitleHeight)

        headTitleInfoTv = rootView.findViewById(R.id.detailPage_headTitleInfoTv)
        screenUtil.setScaledTextSize(headTitleInfoTv, 28f)
        // Lets the description scroll inside the fixed height of its layout when it is collapsed.
        headTitleInfoTv.movementMethod = ScrollingMovementMethod.getInstance()
        screenUtil.setPaddingScaled(headTitleInfoTv, 50, 0, 50, 15)
        headTitleInfoTv.setIsClickSpan(true)
        // Mention spans in the description open a user profile, and topic spans open a topic list.
        // Both open inside ModalActivity, with the fragment class name and its argument bundle as
        // extras.
        headTitleInfoTv.setAtUserInterface(object : RTextView.ClickListener {
            override fun onUserClick(uid: String, uName: String) {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", OtherUserFragment::class.qualifiedName)
                intent.putExtra("argument", OtherUserFragment.buildArguments(uid, uName, "0"))
                startActivity(intent)
            }

            override fun onObjectClick(objId: String, objContent: String) {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", HotTopicListFragment::class.qualifiedName)
                val args = Bundle()
                args.putString("objectContent", objContent)
                intent.putExtra("argument", args)
                startActivity(intent)
            }
        })

        // Share list
        val shareListView = rootView.findViewById<RecyclerView>(R.id.detailPage_shareListView)
        shareListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        screenUtil.setMarginsScaled(shareListView, -1, -1, -1, 5)
        shareListView.addItemDecoration(SpacingDecoration(screenUtil.scale(18), 0, 0, 0))
        // The share bar's item clicks go to shareActionCallback. renderDetail fills in its counts
        // and favourite state.
        shareBtnAdapter = ShareAdapter(requireContext(), shareActionCallback)
        shareListView.setAdapter(shareBtnAdapter)

        // Vote list
        voteListView = rootView.findViewById(R.id.detailPage_voteListView)
        voteListView.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false))
        // Only the first answer card gets a top gap of scale(30). Every other edge and item gets
        // no offset.
        voteListView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                outRect.left = 0
                if (position == 0) {
                    outRect.top = screenUtil.scale(30)
                } else {
                    outRect.top = 0
                }
                outRect.right = 0
                outRect.bottom = 0
            }
        })

        // Scroll view bottom spacing
        val scrollViewBomSpace = rootView.findViewById<View>(R.id.detailPage_scrollViewBomSpace)
        screenUtil.setViewSize(scrollViewBomSpace, -1, 120)

        // Add new button
        addNewBtnView = rootView.findViewById(R.id.detailPage_addNewBtn)
        screenUtil.setMarginsScaled(addNewBtnView, -1, -1, -1, 30)
        addNewBtnView.setImageShadowColor(Color.parseColor("#C4C4C4"))
        addNewBtnView.setShadowRadius(resources.getDimension(R.dimen.shadow_radius).toInt())

        val addNewBtn = addNewBtnView.getShowButton()
        screenUtil.setViewSize(addNewBtn, 320, 85)
        screenUtil.setDrawableBackground(requireContext(), addNewBtn, R.drawable.back_paper)
        val addBtnDrawable = ImageLoader.getSizedDrawable(requireContext(),
            R.drawable.ic_add_paper, screenUtil.scale(38), screenUtil.scale(38))
        addNewBtn.setCompoundDrawables(null, null, addBtnDrawable, null)
        screenUtil.setScaledTextSize(addNewBtn, 28f)
        addNewBtn.setTextColor(Color.parseColor("#2780A8"))
        addNewBtn.text = getString(R.string.new_answer)
        addNewBtnView.refreshShadow()
        addNewBtnView.setOnClickListener(clickListener)

        // Bottom cancel layout
        bomCancelLayout = rootView.findViewById(R.id.detailPage_bomCancelLayout)
        // Stays unscaled here; the same number is used for the layout size and the Viewctrl open
        // height.
        bomCancelHeight = 150
        screenUtil.setViewSize(bomCancelLayout, -1, bomCancelHeight)

        bomCancelBtn = rootView.findViewById(R.id.detailPage_bomCancelBtn)
        screenUtil.setViewSize(bomCancelBtn, 150, 50)
        screenUtil.setScaledTextSize(bomCancelBtn, 25f)
        screenUtil.setMarginsScaled(bomCancelBtn, 10, -1, 30, -1)
        bomCancelBtn.setOnClickListener(clickListener)

        bomTimeShowTv = rootView.findViewById(R.id.detailPage_bomTimeShowTv)
        screenUtil.setScaledTextSize(bomTimeShowTv, 25f)
        screenUtil.setViewSize(bomTimeShowTv, 66, -1)
        screenUtil.setMarginsScaled(bomTimeShowTv, 7, -1, -1, -1)

        bomTimeProgressbar = rootView.findViewById(R.id.detailPage_bomTimeProgressbar)
        screenUtil.setViewSize(bomTimeProgressbar, 80, 80)
        screenUtil.setMarginsScaled(bomTimeProgressbar, 30, -1, 10, -1)
        // The runnable sets progress in elapsed milliseconds of the window, so with a max of 6000
        // the bar is full when the window ends.
        bomTimeProgressbar.max = countDownMillis

        // Match utility view
        matchUtilView = rootView.findViewById(R.id.detailPage_matchUtilView)
        // Both listeners swallow every touch. The overlay blocks input while a request is in
        // flight, and the cancel bar does not pass taps through to the list beneath it.
        matchUtilView.setOnTouchListener(ConsumeTouchListener.DEFAULT)
        bomCancelLayout.setOnTouchListener(ConsumeTouchListener.ALTERNATE)

        // Report notice on main page
        naviReportLayout = rootView.findViewById(R.id.detailPage_naviReportLayout)
        val naviReportWarnIcon = rootView.findViewById<ImageView>(R.id.detailPage_naviReportWarnIcon)
        screenUtil.setViewSize(naviReportWarnIcon, 65, 65)
        screenUtil.setDrawableBackground(requireContext(), naviReportWarnIcon, R.drawable.warn_red)
        screenUtil.setMarginsScaled(naviReportWarnIcon, 30, -1, -1, -1)

        naviReportTitleTv = rootView.findViewById(R.id.detailPage_naviReportTitleTv)
        screenUtil.setScaledTextSize(naviReportTitleTv, 28f)
        screenUtil.setPaddingScaled(naviReportTitleTv, 15, 30, 32, 32)

        // Main content layout
        contentLayout = rootView.findViewById(R.id.detailPage_contentLayout)

        // Report detail page
        reportLayout = rootView.findViewById(R.id.detailPage_reportLayout)
        val reportNaviBackBtn = rootView.findViewById<Button>(R.id.detailPage_reportNaviBackBtn)
        screenUtil.setViewSize(reportNaviBackBtn, 46, 72)
        screenUtil.setMarginsScaled(reportNaviBackBtn, 32, 32, -1, 50)
        reportNaviBackBtn.setOnClickListener(clickListener)

        val reportContentLayout = rootView.findViewById<View>(R.id.detailPage_reportContentLayout)
        screenUtil.setViewSize(reportContentLayout, 600, -1)

        val reportWarnIcon = rootView.findViewById<ImageView>(R.id.detailReport_warnIcon)
        screenUtil.setViewSize(reportWarnIcon, 90, 90)
        screenUtil.setDrawableBackground(requireContext(), reportWarnIcon, R.drawable.warn_red)
        screenUtil.setMarginsScaled(reportWarnIcon, -1, 80, -1, -1)

        val reportTitleTv = rootView.findViewById<TextView>(R.id.detailReport_titleTv)
        screenUtil.setScaledTextSize(reportTitleTv, 36f)
        screenUtil.setMarginsScaled(reportTitleTv, -1, 30, -1, -1)
        reportTitleTv.maxWidth = screenUtil.scale(500)
        reportTitleTv.setTextColor(Color.parseColor("#3B3B3B"))
        reportTitleTv.text = getString(R.string.report_preparing)

        val bomSpaceView = rootView.findViewById<View>(R.id.detailReport_bomSpaceView)
        screenUtil.setViewSize(bomSpaceView, 500, 100)
        reportTitleTv.text = getString(R.string.report_preparing)

        // Register share result receiver
        if (!receiverRegistered) {
            // The action is the fixed prefix plus shareTag, the same tag handed to the share
            // starters.
            val filter = IntentFilter(StringBuilder()
                .append("com.wt.vote.share").append(shareTag).toString())
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .registerReceiver(shareResultReceiver, filter)
            receiverRegistered = true
        }

        // If data was already loaded, re-render
        if (hasLoadedDetail) {
            // Without this, a recreated view would stay empty until the next reply, because
            // onResume may skip loadDetail during a countdown.
            renderDetail()
        }

        // Set to this post's id while the view exists and reset to "-1" in onDestroyView.
        BaseActivity.defaultId = postId.toString()
    }

    @SuppressLint("SetTextI18n")
    private fun renderDetail() {
        // A reported post seen by someone other than its author shows only the report page and
        // returns early. The author still sees the normal page, with the report notice bar.
        if (postDetail!!.iIsReported == 1 && postDetail!!.isMyPost != 1) {
            // Show report view
            topBgView.visibility = View.GONE
            headTitleLayout.visibility = View.GONE
            contentLayout.visibility = View.GONE
            reportLayout.visibility = View.VISIBLE
            closeBtn.visibility = View.GONE
            moreBtn.visibility = View.GONE
            addNewBtnView.visibility = View.GONE
            naviReportTitleTv.text = getString(R.string.post_reported, postDetail!!.iReportedReason)
            return
        }

        // Show main content, hide report view
        closeBtn.visibility = View.VISIBLE
        moreBtn.visibility = View.VISIBLE
        addNewBtnView.visibility = View.VISIBLE
        topBgView.visibility = View.VISIBLE
        headTitleLayout.visibility = View.VISIBLE
        contentLayout.visibility = View.VISIBLE
        reportLayout.visibility = View.GONE

        // Setup top image pager
        topBgViewList = ArrayList()
        topImgDatas = postDetail!!.iPostImg
        for (i in 0 until topImgDatas.size) {
            val imageView = ImageView(requireContext())
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            val str = topImgDatas[i]
            // Entries shorter than five characters after trimming get the default large image and
            // no click handler, so only real image strings open the viewer.
            if (str.trim { it <= ' ' }.length < 5) {
                ImageLoader.with(requireContext())
                    .load(R.drawable.img_default_large)
                    .into(imageView)
            } else {
                ImageLoader.load(requireContext(), str).into(imageView)
                // The page index goes in the view tag so the click listener can tell which image
                // was tapped.
                imageView.setTag(R.id.tig_img, i)
                imageView.setOnClickListener(OriginalImageClickListener(this))
            }
            topBgViewList!!.add(imageView)
        }

        val topViewAdapter = ViewPagerAdapter()
        topViewAdapter.setViews(topBgViewList, true)
        topBgViewPager.setAdapter(topViewAdapter)

        // The indicator width grows by 50 unscaled units per image. For example, 3 images give
        // 3*25 + 25*3 = 150 wide by 25 high.
        val imvPointWidth = topImgDatas.size * 25
        val bezierLeftWidth = imvPointWidth + 25 * topImgDatas.size
        screenUtil.setViewSize(topImvPoints, bezierLeftWidth, 25)
        topImvPoints.setPointSize(screenUtil.scale(8), screenUtil.scale(8))
        topImvPoints.attachViewPager(topBgViewPager, topImgDatas.size)

        topPrivateIconImv.visibility = if (postDetail!!.iIsPrivate == 1) View.VISIBLE else View.GONE

        // For time-limited posts the report notice replaces the time text. Otherwise the time text
        // shows how long since the end time, or how long until it.
        if (postDetail!!.iIsTimeLimit == 1) {
            if (postDetail!!.iIsReported == 1) {
                naviReportLayout.visibility = View.VISIBLE
                topTimeExpTv.visibility = View.GONE
                timeExpInfoBtn.visibility = View.GONE
                naviReportTitleTv.text = getString(R.string.post_reported, postDetail!!.iReportedReason)
            } else {
                // Time passed since the end time, or time left before it when the difference is negative
                val endTime = postDetail!!.iEndTime
                val timeText: String
                // A missing end time is shown as "0" instead of a computed duration.
                if (endTime == null) {
                    timeText = "0"
                } else {
                    // Positive diff means the end time has passed, and it picks the "passed"
                    // strings. Negative diff means it is still ahead, and it picks the "remain"
                    // strings.
                    val diff = Calendar.getInstance().time.time - TimeUtil.parseDate(endTime, "").time
                    if (diff >= 0L) {
                        timeText = when {
                            // Under one second is shown as 1 second, so the text never shows zero.
                            diff < 1000L -> String.format(Locale.CHINA,
                                MyApplication.instance.getString(R.string.time_passed_sec), 1)
                            diff < 60000L -> String.format(Locale.CHINA,
                                MyApplication.instance.getString(R.string.time_passed_sec), diff / 1000L)
                            // Each band shows its main unit plus the next smaller one when that is
                            // non-zero. For example, diff 5430000 ms gives hours 1 and minutes 30,
                            // which uses the hour-and-minute format.
                            diff < 3600000L -> {
                                val minutes = (diff / 60000L).toInt()
                                val seconds = (diff % 60000L / 1000L).toInt()
                                if (seconds > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_min_sec), minutes, seconds)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_min), minutes)
                            }
                            diff < 86400000L -> {
                                val hours = (diff / 3600000L).toInt()
                                val minutes = (diff % 3600000L / 60000L).toInt()
                                if (minutes > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_hour_min), hours, minutes)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_hour), hours)
                            }
                            // A month is counted as 30 days (2592000000 = 30 × 86400000). For
                            // example, 40 days gives months 1 and days 10.
                            diff < 2592000000L -> {
                                val days = (diff / 86400000L).toInt()
                                val hours = (diff % 86400000L / 3600000L).toInt()
                                if (hours > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_day_hour), days, hours)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_day), days)
                            }
                            // A year is counted as 365 days (31536000000 = 365 × 86400000), with
                            // the remainder split into 30-day months.
                            diff < 31536000000L -> {
                                val months = (diff / 2592000000L).toInt()
                                val days = (diff % 2592000000L / 86400000L).toInt()
                                if (days > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_month_day), months, days)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_month), months)
                            }
                            else -> {
                                val years = (diff / 31536000000L).toInt()
                                val months = (diff % 31536000000L / 2592000000L).toInt()
                                if (months > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_year_month), years, months)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_passed_year), years)
                            }
                        }
                    } else {
                        // Same bands and rounding as the passed branch, using the absolute value
                        // and the "remain" strings.
                        val abs = Math.abs(diff)
                        timeText = when {
                            abs < 1000L -> String.format(Locale.CHINA,
                                MyApplication.instance.getString(R.string.time_remain_sec), 1)
                            abs < 60000L -> String.format(Locale.CHINA,
                                MyApplication.instance.getString(R.string.time_remain_sec), abs / 1000L)
                            abs < 3600000L -> {
                                val minutes = (abs / 60000L).toInt()
                                val seconds = (abs % 60000L / 1000L).toInt()
                                if (seconds > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_min_sec), minutes, seconds)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_min), minutes)
                            }
                            abs < 86400000L -> {
                                val hours = (abs / 3600000L).toInt()
                                val minutes = (abs % 3600000L / 60000L).toInt()
                                if (minutes > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_hour_min), hours, minutes)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_hour), hours)
                            }
                            abs < 2592000000L -> {
                                val days = (abs / 86400000L).toInt()
                                val hours = (abs % 86400000L / 3600000L).toInt()
                                if (hours > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_day_hour), days, hours)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_day), days)
                            }
                            abs < 31536000000L -> {
                                val months = (abs / 2592000000L).toInt()
                                val days = (abs % 2592000000L / 86400000L).toInt()
                                if (days > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_month_day), months, days)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_month), months)
                            }
                            else -> {
                                val years = (abs / 31536000000L).toInt()
                                val months = (abs % 31536000000L / 2592000000L).toInt()
                                if (months > 0) String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_year_month), years, months)
                                else String.format(Locale.CHINA,
                                    MyApplication.instance.getString(R.string.time_remain_year), years)
                            }
                        }
                    }
                }
                topTimeExpTv.text = getString(R.string.time_start_format, timeText)
                topTimeExpTv.visibility = View.VISIBLE
                timeExpInfoBtn.visibility = View.VISIBLE
            }
        } else {
            // A reported post that is not time-limited still shows the notice bar, and the time
            // views are always hidden.
            if (postDetail!!.iIsReported == 1) {
                naviReportLayout.visibility = View.VISIBLE
                naviReportTitleTv.text = getString(R.string.post_reported, postDetail!!.iReportedReason)
            }
            topTimeExpTv.visibility = View.GONE
            timeExpInfoBtn.visibility = View.GONE
        }

        // Update follow state
        updateFollowButton()

        // An anonymous post shows the default avatar and the anonymous name, and the avatar stops
        // being clickable.
        if (postDetail!!.iIsAnonymous == 1) {
            val avaRequestBuilder = ImageLoader.loadCircular(requireContext())
                .load(R.drawable.ic_default_ava)
            avaRequestBuilder.into(headPostAvaImv)
            headPostNameTv.text = getString(R.string.user_anonymous)
            headPostAvaImv.isClickable = false
        } else {
            val avaRequestBuilder = ImageLoader.loadImage(requireContext(),
                postDetail!!.iAvatarURL, true)
            avaRequestBuilder.into(headPostAvaImv)
            headPostNameTv.text = postDetail!!.iName
            // The listener reads postDetail when tapped, not when set, so it opens the author of
            // the latest reply.
            headPostAvaImv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (postDetail == null) {
                        return
                    }
                    val intent = Intent()
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment", OtherUserFragment::class.qualifiedName)
                    intent.putExtra("argument", OtherUserFragment.buildArguments(
                        postDetail!!.iUid, postDetail!!.iName, "0"))
                    startActivity(intent)
                }
            })
        }

        headPostTimeTv.text = getString(R.string.time_ago, TimeUtil.getTimeAgo(postDetail!!.iDate))
        headTitleTv.text = postDetail!!.iPostQuestion

        // A null description becomes an empty string before base64 decoding. iUserInfo is passed
        // with it to resolve the mentions.
        val description = postDetail!!.iPostDesc ?: ""
        headTitleInfoTv.setMentionText(
            CommonUtil.decodeBase64(description), postDetail!!.iUserInfo)

        val viewNum = postDetail!!.iNumberOfViews
        val scanUsers = postDetail!!.iScanUser
        // Only share item 0 is refreshed for the view count. The favourite and vote state go
        // through their own adapter methods.
        shareBtnAdapter.voteCount = viewNum
        shareBtnAdapter.scanUsers = scanUsers
        shareBtnAdapter.notifyItemChanged(0)
        shareBtnAdapter.setChosen(postDetail!!.iIsFavorite == 1)
        shareBtnAdapter.updateVoteNum(postDetail!!.iNumberOfVotes, postDetail!!.iHaveVoted == 1)

        // Time-limited posts use VoteDetailAdapter2. Its vote totals are shown only once the end
        // time has passed.
        if (postDetail!!.iIsTimeLimit == 1) {
            timedVoteAdapter = VoteDetailAdapter2(
                context, answerItems,
                answerItemCallback,
                postDetail!!.iUid, postDetail!!.iIsAnonymous,
                postDetail!!.iTopVoteNums)
            timedVoteAdapter!!.showVotes = TimeUtil.isExpired(postDetail!!.iEndTime)
            voteListView.setAdapter(timedVoteAdapter)

            // Adding an answer needs an unexpired post that the user did not write, has not voted
            // on, and that is not reported. The other branch drops the expiry rule.
            val showAddBtn = !TimeUtil.isExpired(postDetail!!.iEndTime) &&
                    postDetail!!.isMyPost != 1 &&
                    postDetail!!.iHaveVoted != 1 &&
                    postDetail!!.iIsReported != 1
            addNewBtnView.visibility = if (showAddBtn) View.VISIBLE else View.GONE
        } else {
            val showAddBtn = postDetail!!.isMyPost != 1 &&
                    postDetail!!.iHaveVoted != 1 &&
                    postDetail!!.iIsReported != 1
            addNewBtnView.visibility = if (showAddBtn) View.VISIBLE else View.GONE

            // A new adapter is built on every render, so positions stored in votePosition refer to
            // this adapter's dataList.
            voteAdapter = VoteDetailAdapter(context, answerItems,
                answerItemCallback,
                postDetail!!.iUid, postDetail!!.iIsAnonymous,
                postDetail!!.iTopVoteNums)
            voteListView.setAdapter(voteAdapter)
        }

        // Initialize title height and update open/close state
        if (openedTitleHeight <= 0) {
            openedTitleHeight = headTitleInfoTv.getRealHeight()
        }
        // Applies the current state without animation, snapping the layout straight to the open or
        // collapsed height.
        updateTitleOpen(false)

        // Show/hide open/close button based on line count
        if (headTitleInfoTv.lineCount > 1) {
            headTitleOpenBtn.isEnabled = true
            headTitleOpenBtn.visibility = View.VISIBLE
        } else {
            headTitleOpenBtn.isEnabled = false
            headTitleOpenBtn.visibility = View.INVISIBLE
            headTitleInfoBuffer.visibility = View.GONE
        }
    }

    /**
     * Reloads the post under a new notification id. The new-answer notice is requested only while
     * no detail reply has arrived yet.
     */
    fun refreshByNotification(notifiId: String) {
        this.notifiId = notifiId
        loadDetail()
        if (!hasLoadedDetail) {
            loadNewAnswerNotice()
        }
    }

    /**
     * An expireTimeMillis of -1 means no vote is pending, so the cancel bar is hidden and nothing
     * is scheduled. Otherwise the first tick is posted right away so the text updates without a
     * one-second wait.
     */
    private fun startCountDown() {
        if (expireTimeMillis == -1L) {
            bomCancelLayout.visibility = View.GONE
            return
        }
        if (countDownHandler == null) {
            countDownHandler = Handler()
        }
        countDownStopped = false
        countDownHandler!!.post(countDownRunnable)
    }

    /**
     * Ticks once a second. It shows the whole seconds left and the elapsed share of the window,
     * and ends the window when under one second remains.
     */
    private val countDownRunnable: Runnable = object : Runnable {
        override fun run() {
            val currentElapse = SystemClock.elapsedRealtime()
            // Integer division truncates. For example, 4500 ms left shows 4, and 999 ms left gives
            // 0, which ends the window.
            val iCurrentReminTime = ((expireTimeMillis - currentElapse) / 1000).toInt()
            if (iCurrentReminTime <= 0) {
                // End of window: send the vote notice, mark no countdown, stop ticking, slide the
                // cancel bar away, and run any reload deferred by onResume.
                notifyPostVote()
                expireTimeMillis = -1
                stopCountDown()
                hideAnimate(1)
                if (needRefresh) {
                    needRefresh = false
                    loadDetail()
                }
            } else {
                bomTimeShowTv.text = getString(R.string.countdown_format, iCurrentReminTime)
                // Progress counts up in milliseconds. For example, 4500 ms left gives 6000 - 4500
                // = 1500.
                bomTimeProgressbar.progress = (countDownMillis - (expireTimeMillis - currentElapse)).toInt()
            }
            // stopCountDown in the finishing branch has already set the flag, so the last tick
            // does not schedule another.
            if (!countDownStopped) {
                countDownHandler!!.postDelayed(this, 1000)
            }
        }
    }

    private fun stopCountDown() {
        // The flag also covers a tick that is already running when removeCallbacks is called.
        countDownStopped = true
        if (countDownHandler != null) {
            countDownHandler!!.removeCallbacks(countDownRunnable)
        }
    }

    /**
     * Requests the post detail. The blocking overlay is shown only for the first load, so later
     * refreshes do not block the page.
     */
    private fun loadDetail() {
        if (!hasLoadedDetail) {
            matchUtilView.visibility = View.VISIBLE
        }
        val map: HashMap<String, String> = HashMap()
        map.put("topicPostId", postId!!)
        map.put("notifiId", notifiId)
        webUtil.postToServer("gettopicpostinfo", map, null, true,
            LoginManager.instance!!.isLoggedIn(), this)
    }

    /**
     * Requests the newest answer for the post. The reply shows a short banner over the top images.
     */
    private fun loadNewAnswerNotice() {
        val map: HashMap<String, String> = HashMap()
        map.put("topicPostId", postId!!)
        webUtil.postToServer("getnewanswernoti", map, null, true, false, this)
    }

    /**
     * During a countdown the reload is deferred to the runnable instead of rebuilding the adapters
     * under the cancel bar.
     */
    override fun onResume() {
        super.onResume()
        if (expireTimeMillis != -1L) {
            needRefresh = true
        } else {
            loadDetail()
        }
        // hasLoadedDetail is set only by the reply, so on the first resume it is still false and
        // the notice is requested.
        if (!hasLoadedDetail) {
            loadNewAnswerNotice()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Releases what the view set up and tells listeners about changes. It sends the blacklist
     * broadcast when a follow action happened, and the view count so the caller can update its
     * list. It unregisters the share receiver, releases both animators, stops the countdown, and
     * resets the shared current-post id.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        moreMenuDialog?.dismiss()
        moreMenuDialog = null
        if (blacklistChanged) {
            val bIntent = Intent("com.wt.vote.updateBlacklist_result")
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .sendBroadcast(bIntent)
        }
        if (postDetail != null) {
            val checkIntent = Intent("com.wt.vote.detail.looknum")
            checkIntent.putExtra("lookNum", postDetail!!.iNumberOfViews)
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .sendBroadcast(checkIntent)
        }
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance.getAppContext())
                .unregisterReceiver(shareResultReceiver)
            receiverRegistered = false
        }
        if (titleInfoCtrl != null) {
            titleInfoCtrl!!.recyclePerformAnima()
            titleInfoCtrl = null
        }
        if (bomCancelCtrl != null) {
            bomCancelCtrl!!.recyclePerformAnima()
            bomCancelCtrl = null
        }
        stopCountDown()
        BaseActivity.defaultId = "-1"
    }

    /**
     * Results without data are ignored. Only the add-answer request code reloads both the detail
     * and the new-answer notice.
     */
    override fun onActivityResult(requestCode: Int, resuLtCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resuLtCode, data)
        if (data == null) {
            return
        }
        if (requestCode == addVoteRequestCode) {
            loadDetail()
            loadNewAnswerNotice()
        }
    }

    /**
     * Sets the follow button from postDetail. It is hidden for the user's own post or an anonymous
     * one. iIsBlack 1 or 3 shows a button that removes the blacklist, and 2 hides it. Otherwise
     * iFollowerStatus picks the state: 0 follows, and 1 or 2 ask to confirm before unfollowing.
     * Any other follower status changes only the size, leaving the text, background and click
     * action as they were.
     */
    private fun updateFollowButton() {
        if (postDetail!!.isMyPost == 1 || postDetail!!.iIsAnonymous == 1) {
            headFollowBtn.visibility = View.GONE
            return
        }
        if (postDetail!!.iIsBlack == 1 || postDetail!!.iIsBlack == 3) {
            screenUtil.setViewSize(headFollowBtn, 150, 60)
            screenUtil.setScaledTextSize(headFollowBtn, 25f)
            headFollowBtn.text = getString(R.string.follow_is_black)
            screenUtil.setDrawableBackground(requireContext(), headFollowBtn,
                R.drawable.back_gray_empty)
            headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
            headFollowBtn.setOnClickListener(UserActionListener(0))
        } else if (postDetail!!.iIsBlack == 2) {
            headFollowBtn.visibility = View.GONE
        } else {
            screenUtil.setViewSize(headFollowBtn, 130, 60)
            screenUtil.setScaledTextSize(headFollowBtn, 28f)
            when (postDetail!!.iFollowerStatus) {
                0 -> {
                    headFollowBtn.text = requireContext().getString(R.string.follow_normal)
                    screenUtil.setDrawableBackground(requireContext(), headFollowBtn,
                        R.drawable.button_red_empty)
                    headFollowBtn.setTextColor(Color.parseColor("#F16767"))
                    headFollowBtn.setOnClickListener(UserActionListener(1))
                }
                1 -> {
                    headFollowBtn.text = getString(R.string.follow_being)
                    screenUtil.setDrawableBackground(requireContext(), headFollowBtn,
                        R.drawable.back_gray_empty)
                    headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
                    // Any open confirm dialog is dismissed first. Both buttons clear followDialog,
                    // and only confirm sends "cancelfollowuser".
                    headFollowBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (followDialog != null) {
                                followDialog!!.dismiss()
                            }
                            followDialog = CommonAlertDialog(
                                requireContext(),
                                false,
                                null,
                                getString(R.string.cancel_follow_alertTitle),
                                getString(R.string.cancel_follow_alertContent),
                                getString(R.string.certain))
                            followDialog!!.listener = object : CommonAlertDialog.AlertClickListener {
                                override fun onConfirm() {
                                    followDialog = null
                                    cancelFollowUser()
                                }

                                override fun onCancel() {
                                    followDialog = null
                                }
                            }
                            followDialog!!.show()
                        }
                    })
                }
                2 -> {
                    headFollowBtn.text = getString(R.string.follow_friend)
                    screenUtil.setDrawableBackground(requireContext(), headFollowBtn,
                        R.drawable.back_gray_empty)
                    headFollowBtn.setTextColor(Color.parseColor("#B4B4B4"))
                    headFollowBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (followDialog != null) {
                                followDialog!!.dismiss()
                            }
                            followDialog = CommonAlertDialog(
                                requireContext(),
                                false,
                                null,
                                getString(R.string.cancel_follow_alertTitle),
                                getString(R.string.cancel_follow_alertContent),
                                getString(R.string.certain))
                            followDialog!!.listener = object : CommonAlertDialog.AlertClickListener {
                                override fun onConfirm() {
                                    followDialog = null
                                    cancelFollowUser()
                                }

                                override fun onCancel() {
                                    followDialog = null
                                }
                            }
                            followDialog!!.show()
                        }
                    })
                }
            }
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun hideAnimate(type: Int) {
        if (type == 0) {
            if (titleInfoCtrl == null) {
                titleInfoCtrl = Viewctrl(headTitleInfoLayout,
                    openedTitleHeight, collapsedTitleHeight)
            }
            titleInfoCtrl!!.performHideAnimate(headTitleInfoBuffer)
            titleOpened = false
        } else {
            if (bomCancelCtrl == null) {
                bomCancelCtrl = Viewctrl(bomCancelLayout, bomCancelHeight, 0)
            }
            bomCancelCtrl!!.performHideAnimate(null)
        }
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun showAnimate(type: Int) {
        if (type == 0) {
            if (titleInfoCtrl == null) {
                titleInfoCtrl = Viewctrl(headTitleInfoLayout,
                    openedTitleHeight, collapsedTitleHeight)
            }
            titleInfoCtrl!!.performVisibleAnimate(headTitleInfoBuffer)
            titleOpened = true
        } else {
            if (bomCancelCtrl == null) {
                bomCancelCtrl = Viewctrl(bomCancelLayout, bomCancelHeight, 0)
            }
            bomCancelCtrl!!.performVisibleAnimate(null)
        }
    }

    /**
     * Sends the vote notice for selectedAnswer through the background service, then clears the
     * selection. With nothing selected it does nothing, so calling it again after a cancel or an
     * earlier notice sends nothing.
     */
    private fun notifyPostVote() {
        if (selectedAnswer == null) {
            return
        }
        val intent = Intent(MyApplication.instance.getAppContext(),
            BackgroundWebIntentService::class.java)
        intent.putExtra("answerId", selectedAnswer!!.iAnswerId)
        intent.putExtra("api", "sendvotenotify")
        intent.putExtra("tokenReq", true)
        MyApplication.instance.getAppContext().startService(intent)

        votePosition = -1
        selectedAnswer = null
    }

    // ---- Click Listeners ----

    private val clickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            // A guest is asked to log in first. After that, reported and muted posts show their
            // dialogs instead of opening the add-answer page.
            R.id.detailPage_addNewBtn -> {
                if (!LoginManager.instance!!.isLoggedIn()) {
                    val dialogFragment = PhoneLoginDialog()
                    dialogFragment.show(
                        this@PostDetailFragment.requireActivity().supportFragmentManager,
                        "content2")
                } else if (postDetail!!.iIsReported == 1) {
                    ReportDialog(requireContext(), "").show()
                } else if (postDetail!!.iIsMute == 1) {
                    showMuteDialog(this@PostDetailFragment)
                } else {
                    val intent = Intent()
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment",
                        DetailAddVotePage::class.qualifiedName)

                    val addVoteArgu = Bundle()
                    addVoteArgu.putString("postId", postId!!)
                    intent.putExtra("argument", addVoteArgu)
                    // Started for a result so that onActivityResult can reload once the page
                    // returns with data.
                    startActivityForResult(intent, addVoteRequestCode)
                    requireActivity().overridePendingTransition(
                        R.anim.popup_in, R.anim.popup_not_out)
                }
            }

            // Cancels the vote still inside its window. The button is disabled and the overlay
            // shown until the reply, so a second tap cannot send a second cancel. onError enables
            // the button again.
            R.id.detailPage_bomCancelBtn -> {
                if (selectedAnswer == null) {
                    return@OnClickListener
                }
                bomCancelBtn.isEnabled = false
                matchUtilView.visibility = View.VISIBLE
                val params: HashMap<String, String> = HashMap()
                params.put("answerId", selectedAnswer!!.iAnswerId)
                webUtil.postToServer("cancelvote", params, null, true, true, this@PostDetailFragment)
            }

            // Both buttons leave through shouldAllowBack, which sends the pending vote notice
            // first.
            R.id.detailPage_closeBtn, R.id.detailPage_reportNaviBackBtn -> shouldAllowBack()

            R.id.detailPage_headTimeExpInfoBtn -> {
                // The popup is built once. Tapping its text dismisses it, and tapping outside also
                // closes it.
                if (popupWindow == null) {
                    val contentView = layoutInflater.inflate(
                        android.R.layout.simple_list_item_1, null)
                    contentView.setBackgroundResource(R.drawable.back_white_rect)
                    val tipsTv = contentView.findViewById<TextView>(android.R.id.text1)
                    tipsTv.text = getString(R.string.info_vote_intro)
                    tipsTv.setTextColor(Color.BLACK)
                    tipsTv.minHeight = screenUtil.scale(80)
                    screenUtil.setScaledTextSize(tipsTv, 28f)
                    tipsTv.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (popupWindow != null) {
                                popupWindow!!.dismiss()
                            }
                        }
                    })
                    // The popup spans the full screen width and shows below the time text, shifted
                    // right by scale(30).
                    popupWindow = PopupWindow(contentView, screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
                    popupWindow!!.setOutsideTouchable(true)
                }
                popupWindow!!.showAsDropDown(topTimeExpTv, screenUtil.scale(30), 0)
            }

            R.id.detailPage_headTitleOpenBtn -> {
                // Flips the state, then animates to the new one.
                titleOpened = !titleOpened
                updateTitleOpen(true)
            }

            R.id.detailPage_moreBtn -> {
                if (postDetail == null) return@OnClickListener
                if (postDetail!!.iIsReported == 1) {
                    ReportDialog(requireContext(), "").show()
                } else {
                    if (moreMenuDialog != null) {
                        moreMenuDialog!!.dismiss()
                    }
                    // The menu's second argument is true only when the post is neither the user's
                    // own nor marked iIsReporting.
                    val isOwner = postDetail!!.iIsReporting == 1 ||
                            postDetail!!.isMyPost == 1
                    moreMenuDialog = ShareDialog(requireContext(), !isOwner)
                    moreMenuDialog!!.listener = object : ShareDialog.ShareCallback {
                        override fun onFirstItemClick() {
                            showShareDialog(this@PostDetailFragment, false)
                        }

                        override fun onSecondItemClick() {
                            showShareDialog(this@PostDetailFragment, true)
                        }

                        override fun onThirdItemClick() {
                            shareToWeibo()
                        }

                        // Needs the target app installed; otherwise a toast is shown. The cached
                        // share bundle is built here if no earlier share path has built it yet.
                        override fun onFourthItemClick() {
                            if (!CommonUtil.isAppInstalled(
                                    MyApplication.instance.applicationContext,
                                    "com.tencent.mobileqq")) {
                                screenUtil.showToast(getString(R.string.qq_not_installed))
                                return
                            }
                            if (shareBundle == null) {
                                val content = postDetail!!.iPostQuestion
                                val desc = CommonUtil.decodeBase64(postDetail!!.iPostDesc)
                                val imgUrl = postDetail!!.iPostImg[0]
                                val url = StringBuilder()
                                    .append("http://vote.example/share?op=post&id=")
                                    .append(postId!!).append("&limit=").toString() +
                                        postDetail!!.iIsTimeLimit
                                shareBundle = ShareBundles.createShareBundle(
                                    content, desc, imgUrl, url)
                            }
                            ShareQQEntryActivity.startShare(context, shareTag, shareBundle, 0, 0)
                        }

                        // Reporting needs a login. Otherwise it opens ReportReasonFragment in
                        // ModalActivity for this post.
                        override fun onReportClick() {
                            if (!LoginManager.instance!!.isLoggedIn()) {
                                val dialogFragment = PhoneLoginDialog()
                                dialogFragment.show(
                                    requireActivity().supportFragmentManager,
                                    "content2")
                            } else {
                                val intent = Intent()
                                intent.setClass(requireActivity(), ModalActivity::class.java)
                                intent.putExtra("contentFragment",
                                    ReportReasonFragment::class.qualifiedName)
                                intent.putExtra("argument",
                                    ReportReasonFragment.createArguments(postId!!, 0))
                                startActivity(intent)
                            }
                        }
                    }
                    moreMenuDialog!!.show()
                }
            }

            else -> {
            }
        }
    }

    // mode 0 removes the shown user from the blacklist, mode 1 follows the shown user
    private inner class UserActionListener internal constructor(private val mode: Int) :
        View.OnClickListener {
        private val fragment: PostDetailFragment = this@PostDetailFragment
        /**
         * Both modes mark blacklistChanged, block input with the overlay, and send the author's
         * uid. The reply lands in onSuccess under the same op name.
         */
        override fun onClick(v: View?) {
            when (mode) {
                0 -> {
                    fragment.blacklistChanged = true
                    fragment.matchUtilView.setVisibility(View.VISIBLE)
                    val params = java.util.HashMap<String, String>()
                    params.put("uid", fragment.postDetail!!.iUid!!)
                    fragment.getWebUtil().postToServer(
                        "removeblacklist",
                        params,
                        null,
                        true,
                        true,
                        fragment
                    )
                }
                1 -> {
                    fragment.blacklistChanged = true
                    fragment.matchUtilView.setVisibility(View.VISIBLE)
                    val params = java.util.HashMap<String, String>()
                    params.put("uid", fragment.postDetail!!.iUid!!)
                    fragment.getWebUtil()
                        .postToServer(
                            "followuser",
                            params,
                            null,
                            true,
                            LoginManager.instance!!.isLoggedIn(),
                            fragment
                        )
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Returns true for every touch so the view consumes it. The two shared instances behave the
     * same way.
     */
    private class ConsumeTouchListener private constructor() : View.OnTouchListener {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            return true
        }

        companion object {
            val DEFAULT = ConsumeTouchListener()
            val ALTERNATE = ConsumeTouchListener()
        }
    }

    // ---- Web Response ----

    override fun onSuccess(op: String?, responseContent: String?) {
        // The overlay is hidden on every reply, whichever op it belongs to.
        matchUtilView.visibility = View.GONE
        val gson = Gson()

        when (op) {
            "gettopicpostinfo" -> {
                // Replaces postDetail and answerItems whole, then redraws. A reply position of -1
                // leaves votePosition unchanged.
                hasLoadedDetail = true
                postDetail = gson.fromJson(responseContent, ResultData.getDetailInfoResult::class.java)
                answerItems = postDetail!!.iAnswerList
                if (postDetail!!.iVotePosition != -1) {
                    votePosition = postDetail!!.iVotePosition
                }
                renderDetail()
            }

            "getnewanswernoti" -> {
                // The banner is hidden when the post is reported or the answer is null or blank.
                val newAnswerResult = gson.fromJson(responseContent,
                    ResultData.getNewAnserResult::class.java)
                if (newAnswerResult.iIsReported == 1 ||
                    newAnswerResult.iNewAnswer == null ||
                    newAnswerResult.iNewAnswer!!.trim().isEmpty()) {
                    topNewAnswerLayout.visibility = View.GONE
                } else {
                    // The anonymous avatar is used only when the answer's author is the post's
                    // author on an anonymous post.
                    if (newAnswerResult.iIsAnonymous == 1 &&
                        newAnswerResult.iUid == newAnswerResult.iPostUid) {
                        val namRequestBuilder = ImageLoader.loadCircular(requireContext())
                            .load(R.drawable.ic_default_ava)
                        namRequestBuilder.into(topNewAnswerAvaImv)
                        topNewAnswerNameTv.text = getString(R.string.user_anonymous)
                    } else {
                        val namRequestBuilder = ImageLoader.loadImage(requireContext(),
                            newAnswerResult.iAvatar, true)
                        namRequestBuilder.into(topNewAnswerAvaImv)
                        topNewAnswerNameTv.text = newAnswerResult.iUName
                    }
                    // The answer text is base64-decoded only when the reply flags it as encoded.
                    val newAnswer = if (newAnswerResult.iIsEncode == 1)
                        CommonUtil.decodeBase64(newAnswerResult.iNewAnswer)
                        else newAnswerResult.iNewAnswer
                    topNewAnswerContentTv.text = newAnswer
                    topNewAnswerLayout.visibility = View.VISIBLE
                    // The banner hides itself again 3000 ms after it appears.
                    topNewAnswerLayout.postDelayed(object : Runnable {
                        override fun run() {
                            topNewAnswerLayout.visibility = View.GONE
                        }
                    }, 3000)
                }
            }

            "cancelfollowuser", "followuser" -> {
                // Follow and unfollow share one reply shape. Only the follower status is copied
                // into postDetail before the button is redrawn.
                val followResult = gson.fromJson(responseContent,
                    ResultData.followResult::class.java)
                postDetail!!.iFollowerStatus = followResult.iFollowStatus
                updateFollowButton()
            }

            "postvote" -> {
                // Counts the vote locally instead of reloading. The total is kept as a string and
                // the chosen item's counters are raised in the current adapter.
                postDetail!!.iHaveVoted = 1
                // BigDecimal keeps the string count exact. For example, "12" becomes "13", and
                // toPlainString avoids exponent form. A non-numeric string makes the constructor
                // throw NumberFormatException.
                val originalVotes = BigDecimal(postDetail!!.iNumberOfVotes)
                val newVotes = originalVotes.add(BigDecimal(1))
                postDetail!!.iNumberOfVotes = newVotes.toPlainString()

                shareBtnAdapter.updateVoteNum(postDetail!!.iNumberOfVotes, true)

                addNewBtnView.visibility = View.GONE
                isTimeLimited = postDetail!!.iIsTimeLimit == 1
                // Time-limited posts open the cancel bar at once. Others first show the vote
                // animation dialog, and its callback opens the bar.
                if (isTimeLimited) {
                    // votePosition was set by onCardClick before the request, so it indexes the
                    // item the user picked.
                    val votedItem = timedVoteAdapter!!.dataList[votePosition]
                    votedItem.iIsMyVoted = 1
                    votedItem.iVotesNum++
                    votedItem.iMaxProgress++
                    timedVoteAdapter!!.notifyItemChanged(votePosition)
                    showAnimate(1)
                    expireTimeMillis =
                        SystemClock.elapsedRealtime() + countDownMillis.toLong()
                    startCountDown()
                } else {
                    val votedItem = voteAdapter!!.dataList[votePosition]
                    votedItem.iIsMyVoted = 1
                    votedItem.iVotesNum++
                    votedItem.iMaxProgress++
                    voteAdapter!!.notifyItemChanged(votePosition)
                    // The dialog receives the picked answer and the top vote thresholds.
                    // VoteAnimaCallback then starts the countdown.
                    val dialog = VoteAnimaDialogFragment()
                    val dialogArgs = Bundle()
                    dialogArgs.putSerializable("itemData", selectedAnswer!!)
                    dialogArgs.putIntegerArrayList("topVoteNums", postDetail!!.iTopVoteNums)
                    dialog.arguments = dialogArgs
                    dialog.callback = VoteAnimaCallback()
                    dialog.show(
                        requireActivity().supportFragmentManager, "content2")
                }
            }

            "cancelvote" -> {
                // Undoes the local vote: the total drops by one and the countdown is stopped
                // without sending a notice.
                bomCancelBtn.isEnabled = true
                postDetail!!.iHaveVoted = 0
                val previousVotes = BigDecimal(postDetail!!.iNumberOfVotes)
                val newVotes = previousVotes.subtract(BigDecimal(1))
                postDetail!!.iNumberOfVotes = newVotes.toPlainString()
                shareBtnAdapter.updateVoteNum(postDetail!!.iNumberOfVotes, false)
                expireTimeMillis = -1
                stopCountDown()
                hideAnimate(1)

                isTimeLimited = postDetail!!.iIsTimeLimit == 1
                if (isTimeLimited) {
                    val votedItem = timedVoteAdapter!!.dataList[votePosition]
                    votedItem.iIsMyVoted = 0
                    votedItem.iVotesNum--
                    votedItem.iMaxProgress--
                    timedVoteAdapter!!.notifyItemChanged(votePosition)
                    // For time-limited posts the add button comes back only if the post has not
                    // expired and is not the user's own. The early return clears the selection
                    // just as the end of this branch does.
                    if (TimeUtil.isExpired(postDetail!!.iEndTime) || postDetail!!.isMyPost == 1) {
                        addNewBtnView.visibility = View.GONE
                    } else {
                        addNewBtnView.visibility = View.VISIBLE
                        votePosition = -1
                        selectedAnswer = null
                        return
                    }
                } else {
                    val votedItem = voteAdapter!!.dataList[votePosition]
                    votedItem.iIsMyVoted = 0
                    votedItem.iVotesNum--
                    votedItem.iMaxProgress--
                    voteAdapter!!.notifyItemChanged(votePosition)
                    if (postDetail!!.isMyPost != 1) {
                        addNewBtnView.visibility = View.VISIBLE
                    } else {
                        addNewBtnView.visibility = View.GONE
                    }
                }
                // Clearing the selection here means a later notifyPostVote has nothing to send for
                // the cancelled vote.
                votePosition = -1
                selectedAnswer = null
            }

            "addfavorites" -> {
                // Favourite replies set the flag locally and update only the share bar's chosen
                // state.
                postDetail!!.iIsFavorite = 1
                shareBtnAdapter.setChosen(postDetail!!.iIsFavorite == 1)
            }

            "cancelfavorites" -> {
                postDetail!!.iIsFavorite = 0
                shareBtnAdapter.setChosen(postDetail!!.iIsFavorite == 1)
            }

            "removeblacklist" -> {
                // Only the blacklist status is copied from the reply, and updateFollowButton then
                // picks the matching button state.
                val blacklistStatus = gson.fromJson(responseContent,
                    ResultData.getBlacklistStatus::class.java)
                postDetail!!.iIsBlack = blacklistStatus.iIsBlack
                updateFollowButton()
            }
        }
    }

    override fun onError(op: String?, errorCode: Int, errorSubCode: Int,
        errorContent: String?) {
        // Every failure hides the overlay and shows the error. Only a failed cancel needs its
        // button re-enabled.
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(errorCode, errorContent)
        if (op == "cancelvote") {
            bomCancelBtn.isEnabled = true
        }
    }

    // ---- Receivers / Callbacks ----

    private val shareResultReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // No "sharesuccess" extra means no toast. "1", "0" and "-1" map to success, failure and
        // cancel toasts, and any other value returns silently.
        override fun onReceive(context: Context?, intent: Intent) {
            val success = intent.getStringExtra("sharesuccess") ?: return
            intent.getStringExtra("share_where")
            val toastResId: Int = when {
                success.equals("1", ignoreCase = true) -> R.string.share_succeed
                success.equals("0", ignoreCase = true) -> R.string.share_failed
                success.equals("-1", ignoreCase = true) -> R.string.share_canceld
                else -> return
            }
            screenUtil.showToast(getString(toastResId))
        }
    }

    private val answerItemCallback = AnswerItemCallback()

    private inner class AnswerItemCallback internal constructor() : VoteDetailAdapter.OnVoteItemListener {

        // Votes only when every check passes: logged in, item not already voted by the user, post
        // not reported, no earlier vote on the post, not past its end time, and user not muted.
        // The selection is stored before the request because the reply indexes with it.
        override fun onCardClick(index: Int, dataItem: ContentData.DetailVoteItem) {
            if (!LoginManager.instance!!.isLoggedIn()) {
                val dialogFragment = PhoneLoginDialog()
                dialogFragment.show(this@PostDetailFragment.requireActivity().supportFragmentManager,
                    "content2")
                return
            }
            if (dataItem.iIsMyVoted == 1) {
                return
            }
            if (postDetail!!.iIsReported == 1) {
                val context2 = this@PostDetailFragment.requireContext()
                ReportDialog(context2, "").show()
                return
            }

            if (postDetail!!.iHaveVoted == 1) {
                val phoneLoginTip: String = this@PostDetailFragment.getString(R.string.had_vote_tip)
                this@PostDetailFragment.screenUtil.showToast(phoneLoginTip)
                return
            }
            if (postDetail!!.iIsTimeLimit == 1) {
                if (TimeUtil.isExpired(postDetail!!.iEndTime)) {
                    val phoneLoginTip: String = this@PostDetailFragment.getString(R.string.vote_time_over)
                    this@PostDetailFragment.screenUtil.showToast(phoneLoginTip)
                    return
                }
            }
            if (postDetail!!.iIsMute == 1) {
                showMuteDialog(this@PostDetailFragment)
                return
            }
            this@PostDetailFragment.selectedAnswer = dataItem
            this@PostDetailFragment.votePosition = index
            val timelimited: Boolean = postDetail!!.iIsTimeLimit == 1
            this@PostDetailFragment.submitVote(this@PostDetailFragment, dataItem.iAnswerId)
        }

        override fun onCommentClick(convertView: View,
            index: Int, dataItem: ContentData.DetailVoteItem) {
            // Opens the answer's comment page. The fragment is built here with the post's state
            // and share bundle, handed to ModalActivity through its static configureFragment
            // field, and started with a scale animation from the tapped card.
            if (this@PostDetailFragment.shareBundle == null) {
                val content: String = postDetail!!.iPostQuestion
                val desc: String = postDetail!!.iPostDesc ?: ""
                val imgUrl: String = postDetail!!.iPostImg!![0]
                val url: String = ("http://vote.example/share?op=post&id="
                        + this@PostDetailFragment.postId!! + "&limit=" + postDetail!!.iIsTimeLimit)
                this@PostDetailFragment.shareBundle = ShareBundles.createShareBundle(
                    content,
                    CommonUtil.decodeBase64(desc),
                    imgUrl,
                    url)
            }
            // The page receives 1 for "isAnonymous" only when the post is anonymous and this
            // answer is by the post's author.
            val isMyPost = (postDetail!!.iIsAnonymous == 1
                    && dataItem.iUid == postDetail!!.iUid)
            // Copies the post's end time into the answer so the comment page receives it inside
            // the "answer" item.
            dataItem.iEndTime = postDetail!!.iEndTime
            val detailIntent = Intent(this@PostDetailFragment.requireActivity(),
                ModalActivity::class.java)
            val postId: String = this@PostDetailFragment.postId!!
            val postImgs: ArrayList<String> = postDetail!!.iPostImg!!
            val isTimeLimited: Boolean = postDetail!!.iIsTimeLimit == 1
            val reportStatus: Int = postDetail!!.iIsReported
            val blackStatus: Int = postDetail!!.iIsBlack
            val zhcStatus: Int = postDetail!!.iIsMute
            val zhcDescri: String = postDetail!!.iMuteDesc
            val topNums: ArrayList<Int> = postDetail!!.iTopVoteNums!!
            val commentShareBundle: Bundle = this@PostDetailFragment.shareBundle!!
            val detailExlBys = Bundle()
            detailExlBys.putString("iPostID", postId)
            detailExlBys.putStringArrayList("postImgDatas", postImgs)
            detailExlBys.putSerializable("answer", dataItem)
            detailExlBys.putBoolean("iIsTimeLimit", isTimeLimited)
            detailExlBys.putInt("isAnonymous", if ((isMyPost)) 1 else 0)
            detailExlBys.putInt("iIsReport", reportStatus)
            detailExlBys.putInt("iIsBlack", blackStatus)
            detailExlBys.putInt("isForbid", zhcStatus)
            detailExlBys.putString("forbidDescri", zhcDescri)
            detailExlBys.putIntegerArrayList("topVoteNums", topNums)
            detailExlBys.putBundle("shareBundle", commentShareBundle)

            val commentPage = DetailCommentPage()
            commentPage.setArguments(detailExlBys)
            commentPage.parentActivity = this@PostDetailFragment.requireActivity()
            ModalActivity.configureFragment = commentPage
            detailIntent.putExtra("isConfigurePage", true)
            ActivityUtil.startActivityWithScale(this@PostDetailFragment.requireActivity(),
                detailIntent, convertView)
        }

        // Opens the answer author's profile in ModalActivity.
        override fun onAvatarClick(index: Int, userInfo: ContentData.DetailVoteItem) {
            val intent = Intent()
            intent.setClass(this@PostDetailFragment.requireActivity(), ModalActivity::class.java)
            intent.putExtra(
                "contentFragment",
                OtherUserFragment::class.qualifiedName)
            val arg: Bundle = OtherUserFragment.buildArguments(
                userInfo.iUid, userInfo.iName, "0")
            intent.putExtra("argument", arg)
            this@PostDetailFragment.startActivity(intent)
        }
    }

    private val shareActionCallback = ShareActionCallback()

    private inner class ShareActionCallback internal constructor() : IndexedCallback<Int> {
        override fun onUserClick(index: Int,
            retActionData: Int) {
            (retActionData as Number).toInt()
        }

        // Acts only once postDetail exists. Index 2 toggles the favourite, 3 opens the share
        // dialog, and 4 shares through shareToWeibo. A reported post shows the report dialog
        // instead of any of these.
        override fun onItemClick(index: Int, retActionData: Int) {
            val actionCode: Int = (retActionData as Number).toInt()
            if (postDetail == null) {
                return
            }
            when (index) {
                2 -> {
                    if (postDetail!!.iIsReported == 1) {
                        val ctx: Context = this@PostDetailFragment.requireContext()
                        val reportTitle: String = ""
                        ReportDialog(ctx, reportTitle).show()
                    } else {
                        if (postDetail!!.iIsFavorite == 1) {
                            // Cancel favorite
                            matchUtilView.visibility = View.VISIBLE
                            val params: HashMap<String, String> = HashMap()
                            params.put("topPostId", postId!!)
                            webUtil.postToServer("cancelfavorites", params, null, true,
                                true, this@PostDetailFragment)
                        } else {
                            // Add favorite
                            matchUtilView.visibility = View.VISIBLE
                            val params: HashMap<String, String> = HashMap()
                            params.put("topPostId", postId!!)
                            webUtil.postToServer("addfavorites", params, null, true,
                                true, this@PostDetailFragment)
                        }
                    }
                }
                3 -> {
                    if (postDetail!!.iIsReported == 1) {
                        val ctx: Context = this@PostDetailFragment.requireContext()
                        ReportDialog(ctx, getString(R.string.post_reported_share)).show()
                    } else {
                        showShareDialog(this@PostDetailFragment, false)
                    }
                }
                4 -> {
                    if (postDetail!!.iIsReported == 1) {
                        val ctx: Context = this@PostDetailFragment.requireContext()
                        ReportDialog(ctx, getString(R.string.post_reported_share)).show()
                    } else {
                        shareToWeibo()
                    }
                }
                else -> {
                }
            }
        }
    }

    // ---- Inner Classes ----

    private inner class VoteAnimaCallback internal constructor() :
        VoteAnimaDialogFragment.VoteAnimaCallback {
        /**
         * Runs when the vote animation dialog reports back. It opens the cancel bar and starts the
         * six-second window, the same step time-limited posts run right after "postvote".
         */
        override fun onResult(aAnswerId: String) {
            this@PostDetailFragment.showAnimate(1)
            val nowElapse: Long = SystemClock.elapsedRealtime()
            expireTimeMillis = nowElapse + countDownMillis
            this@PostDetailFragment.startCountDown()
        }
    }

    /**
     * Unfollows the post's author. It marks blacklistChanged so onDestroyView broadcasts the
     * change, and shows the overlay until the reply.
     */
    private fun cancelFollowUser() {
        blacklistChanged = true
        matchUtilView.visibility = View.VISIBLE
        val map: HashMap<String, String> = HashMap()
        map.put("uid", postDetail!!.iUid)
        webUtil.postToServer("cancelfollowuser", map, null, true,
            LoginManager.instance!!.isLoggedIn(), this@PostDetailFragment)
    }

    /**
     * Sends the vote for one answer. The caller must have set selectedAnswer and votePosition
     * first.
     */
    private fun submitVote(detailFrag: PostDetailFragment, answerId: String) {
        matchUtilView.visibility = View.VISIBLE
        val params: HashMap<String, String> = HashMap()
        params.put("answerId", answerId)
        webUtil.postToServer("postvote", params, null, true, true, detailFrag)
    }

    /**
     * The warning dialog shows the mute description from postDetail. Any earlier one is dismissed
     * first.
     */
    private fun showMuteDialog(detailFrag: PostDetailFragment) {
        if (muteDialog != null) {
            muteDialog!!.dismiss()
        }
        muteDialog = WarningDialog(requireContext(), postDetail!!.iMuteDesc)
        muteDialog!!.show()
    }

    /**
     * Builds the cached share bundle if needed, then hands it to the hosting ModalActivity. This
     * assumes the fragment is hosted by ModalActivity.
     */
    private fun showShareDialog(detailFrag: PostDetailFragment, isTimeLine: Boolean) {
        if (shareBundle == null) {
            val content: String = postDetail!!.iPostQuestion
            var desc: String = postDetail!!.iPostDesc ?: ""
            desc = CommonUtil.decodeBase64(desc)
            val imgUrl: String = postDetail!!.iPostImg!![0]
            val url: String = ("http://vote.example/share?op=post&id="
                    + detailFrag.postId!! + "&limit=" + postDetail!!.iIsTimeLimit)
            shareBundle = ShareBundles.createShareBundle(content, desc, imgUrl, url)
        }
        (detailFrag.requireActivity() as ModalActivity).share(
            shareBundle!!, shareTag, isTimeLine, 0)
    }

    /**
     * Needs the target app installed. Otherwise it builds the bundle if missing and starts the
     * share with shareTag, so the result returns through the receiver.
     */
    private fun shareToWeibo() {
        if (!CommonUtil.isAppInstalled(
                MyApplication.instance.applicationContext,
                "com.sina.weibo")) {
            screenUtil.showToast(getString(R.string.weibo_not_installed))
            return
        }
        if (shareBundle == null) {
            val content: String = postDetail!!.iPostQuestion
            val desc: String = CommonUtil.decodeBase64(postDetail!!.iPostDesc)
            val imgUrl: String = postDetail!!.iPostImg!![0]
            val url: String = ("http://vote.example/share?op=post&id="
                    + postId!! + "&limit=" + postDetail!!.iIsTimeLimit)
            shareBundle = ShareBundles.createShareBundle(content, desc, imgUrl, url)
        }
        ShareWBEntryActivity.startShare(context, shareTag, shareBundle, 0)
    }

    /**
     * Sets the arrow and the description height for titleOpened. With animation, Viewctrl moves
     * between the two heights; without it, the layout snaps to the height, and the buffer view is
     * hidden when open and shown when collapsed.
     */
    private fun updateTitleOpen(needAnima: Boolean) {
        if (titleOpened) {
            screenUtil.setDrawableBackground(requireContext(), headTitleOpenBtn,
                R.drawable.ic_arrow_up)
            if (needAnima) {
                showAnimate(0)
            } else {
                screenUtil.setViewSize(headTitleInfoLayout, -1, openedTitleHeight)
                headTitleInfoBuffer.visibility = View.INVISIBLE
            }
        } else {
            screenUtil.setDrawableBackground(requireContext(), headTitleOpenBtn,
                R.drawable.ic_arrow_down)
            if (needAnima) {
                hideAnimate(0)
            } else {
                screenUtil.setViewSize(headTitleInfoLayout, -1, collapsedTitleHeight)
                headTitleInfoBuffer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends any pending vote notice before finishing the activity, so closing during the window
     * still counts as a final vote.
     */
    override fun shouldAllowBack(): Boolean {
        notifyPostVote()
        requireActivity().finish()
        return true
    }
}
