/*
 * Shows one comment with a header of post images and the paged list of replies under it, and lets
 * the user reply, like replies, share or report. onCreate reads the arguments into fields, and
 * onViewCreated uses those fields to size and fill the views and then requests the first page of
 * replies through webUtil, with this fragment as the callback. Every server reply comes back to
 * onSuccess or onError, which branch on the operation name: list pages are appended, a posted
 * reply is put at the top, and like changes update one row. The report, black and forbid flags
 * from the arguments gate input and clicks throughout. A local broadcast receiver, registered in
 * onViewCreated and removed in onDestroyView, turns share results into toasts.
 */
package app.comment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.log.LoginManager
import app.profile.OtherUserFragment
import app.profile.WarningDialog
import app.report.ReportReasonFragment
import app.ui.ActivityUtil
import app.ui.gallery.ViewPagerAdapter
import app.image.ImageLoader
import app.util.TimeUtil
import app.util.ViewUtil
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.BezierRoundView
import com.wt.vote.wxapi.ShareQQEntryActivity
import com.wt.vote.wxapi.ShareWBEntryActivity
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

/**
 * Implements RequestCallback so list loads and reply posts report back to its own onSuccess and
 * onError; like requests go through a separate wrapper callback that forwards to them.
 */
class CommentDetailFragment : WebBaseFragment(), WebUtil.RequestCallback {
    /**
     * Must be assigned by whoever opens this fragment before the close button is pressed, because
     * that button finishes it; reading a lateinit that was never assigned throws.
     */
    lateinit var parentActivity: Activity

    /**
     * Must also be set before the close or right navigation button is used, since both call its
     * onBackPressed.
     */
    lateinit var lastActivity: Activity
    private lateinit var rootView: View
    private lateinit var topBgViewPager: ViewPager
    private lateinit var topImvPoints: BezierRoundView
    private lateinit var itemContentView: View
    private lateinit var itemAvaImv: ImageView
    private lateinit var itemInfoTv: TextView
    private lateinit var likeNumTv: TextView
    private lateinit var commentNumTv: TextView
    private lateinit var voteTimeTv: TextView
    private var mRefreshView: SmartRefreshLayout? = null
    private var showListView: RecyclerView? = null
    private var commentAdapter: CommentAdapter? = null
    /**
     * Set after the first page arrives, so a recreated view reuses the adapter instead of
     * requesting page one again.
     */
    private var isListLoaded = false
    /**
     * Set once a reply posts successfully; onDestroyView then broadcasts the updated reply count.
     */
    private var commentPosted = false
    /**
     * True when isBlack is 2 or 3. Together with isForbid it is passed to each CommentAdapter.
     */
    private var isBanned = false
    private lateinit var bomInputLayout: View
    private lateinit var inputAvaImv: ImageView
    private lateinit var inputOkBtn: Button
    private lateinit var inputEditTv: EditText
    private var matchUtilView: View? = null
    /**
     * Flags taken from the arguments. isReport 1 hides the input bar and sends most actions to
     * ReportDialog; isForbid 1 disables input, and the forbid dialog shows forbidDescription.
     */
    private var isReport = 0
    private var isBlack = 0
    private var isForbid = 0
    private var forbidDescription = ""
    private var commentDialog: WarningDialog? = null
    private var moreDialog: ShareDialog? = null
    private var commentList: ArrayList<ContentData.CommentItem>? = null
    /**
     * Last page number reported by the server; the next request asks for the page after it.
     */
    private var currentPage = 0
    /**
     * Id of the reply row being answered. When it is blank, the next post goes to the comment
     * itself. It is cleared after a post succeeds.
     */
    private var replyFormId = ""
    /**
     * Row index waiting for a like change, or -1.
     */
    private var likePosition = -1
    private lateinit var commentItem: ContentData.CommentItem
    lateinit var topImgDatas: ArrayList<String>
    private lateinit var topBgViews: ArrayList<View>
    private var activityCallback: NavigationHost? = null
    private val tag = CommentDetailFragment::class.java.simpleName
    /**
     * The default "-1" stays when there are no arguments; the report screen receives this value.
     */
    private var postId: String? = "-1"
    private var currentCommentId: String? = "-1"
    /**
     * When null, every share item in the menu does nothing.
     */
    private var shareBundle: Bundle? = null
    /**
     * Listens for share results on the action built from shareTag. The codes "1", "0" and "-1"
     * show success, cancel and failure toasts, and any other code is ignored.
     */
    private val shareResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val shareResultCode = intent.getStringExtra("sharesuccess")
            if (shareResultCode != null) {
                intent.getStringExtra("share_where")
                if (shareResultCode.equals("1", ignoreCase = true)) {
                    screenUtil.showToast(getString(R.string.share_success))
                } else if (shareResultCode.equals("0", ignoreCase = true)) {
                    screenUtil.showToast(getString(R.string.share_cancel))
                } else if (shareResultCode.equals("-1", ignoreCase = true)) {
                    screenUtil.showToast(getString(R.string.share_failure))
                }
            }
        }
    }
    /**
     * Prevents registering the receiver twice and unregistering one that was never registered.
     */
    private var isReceiverRegistered = false
    /**
     * Forms the broadcast action suffix, giving com.wt.vote.shareComment2, and is passed to every
     * share call so that results come back to this receiver.
     */
    private val shareTag = "Comment2"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity must implement NavigationHost; the cast fails otherwise.
        if (null == activityCallback) {
            activityCallback = activity as NavigationHost?
        }
        // The arguments must carry postImgDatas and a serializable comment, because the !! and the
        // cast throw if either is missing. Reply requests use that comment's id.
        if (null != arguments) {
            postId = requireArguments().getString("iPostID")
            topImgDatas = requireArguments().getStringArrayList("postImgDatas")!!
            val answerId = requireArguments().getString("answerId", "-1")
            commentItem = requireArguments().getSerializable("comment") as ContentData.CommentItem
            currentCommentId = commentItem.iCommentId
            isReport = requireArguments().getInt("iIsReport")
            isBlack = requireArguments().getInt("iIsBlack")
            isForbid = requireArguments().getInt("isForbid")
            forbidDescription = requireArguments().getString("forbidDescri", "")
            shareBundle = requireArguments().getBundle("shareBundle")
        }
        // Pan mode shifts the window so the focused input stays visible, instead of resizing the
        // layout.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the root's layout params are not applied. screenUtil is
        // created here because onViewCreated sizes every view with it.
        rootView = inflater.inflate(R.layout.comment_detail, null)
        screenUtil = ViewUtil(context)
        screenWidth = screenUtil.screenWidth
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses the share menu so it does not outlive the view.
        moreDialog?.dismiss()
        moreDialog = null
        // Sends the new reply count to listeners of this action, but only if a reply was posted
        // while this view existed.
        if (commentPosted) {
            val nextIntent = Intent("com.wt.vote.comment2newpost")
            nextIntent.putExtra("commentNum", commentItem.iCommentNum)
            LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(nextIntent)
        }
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance)
                    .unregisterReceiver(shareResultReceiver)
            isReceiverRegistered = false
        }
        val mInputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        mInputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topCloseBtn = rootView.findViewById<Button>(R.id.CommenMain2_topCloseBtn)
        screenUtil.setViewSize(topCloseBtn, 72, 72)
        screenUtil.setMarginsScaled(topCloseBtn, 32, 32, -1, -1)
        topCloseBtn.setOnClickListener(clickListener)
        val topMoreBtn = rootView.findViewById<Button>(R.id.CommenMain2_topMoreBtn)
        screenUtil.setViewSize(topMoreBtn, 72, 72)
        topMoreBtn.setOnClickListener(clickListener)
        screenUtil.setMarginsScaled(topMoreBtn, -1, 32, 32, -1)
        topBgViewPager = rootView.findViewById(R.id.CommenMain2_topImvViewPager)
        screenUtil.setViewSize(topBgViewPager, -1, 405)
        // Keeps up to two image pages on each side of the current one built.
        topBgViewPager!!.offscreenPageLimit = 2
        topImvPoints = rootView.findViewById(R.id.CommenMain2_topImvPoints)
        val topNaviLayout = rootView.findViewById<View>(R.id.comment_detail_top_naviLayout)
        screenUtil.setViewSize(topNaviLayout, -1, 100)
        val topNaviLeftBtn = rootView.findViewById<Button>(R.id.comment_detail_top_naviLeft)
        screenUtil.setViewSize(topNaviLeftBtn, 64, 64)
        screenUtil.setMarginsScaled(topNaviLeftBtn, 32, -1, -1, -1)
        topNaviLeftBtn.setOnClickListener(clickListener)
        val topNaviRightBtn = rootView.findViewById<Button>(R.id.comment_detail_top_naviRight)
        screenUtil.setViewSize(topNaviRightBtn, 64, 64)
        screenUtil.setMarginsScaled(topNaviRightBtn, -1, -1, 32, -1)
        topNaviRightBtn.setOnClickListener(clickListener)
        val topNaviBomLine = rootView.findViewById<View>(R.id.comment_detail_top_bomLine)
        screenUtil.setViewSize(topNaviBomLine, -1, 2)
        itemContentView = rootView.findViewById(R.id.CommenMain2_ContentView)
        itemContentView.setOnClickListener(clickListener)
        itemAvaImv = rootView.findViewById(R.id.CommenMain2_AvaImv)
        screenUtil.setViewSize(itemAvaImv, 65, 65)
        itemAvaImv!!.setOnClickListener(clickListener)
        itemInfoTv = rootView.findViewById(R.id.CommenMain2_InfoTv)
        screenUtil.setScaledTextSize(itemInfoTv, 28f)
        itemInfoTv!!.minHeight = screenUtil.scale(65)
        screenUtil.setMarginsScaled(itemInfoTv, 15, 32, -1, -1)
        likeNumTv = rootView.findViewById(R.id.CommenMain2_LikeNumTv)
        screenUtil.setScaledTextSize(likeNumTv, 28f)
        screenUtil.setMarginsScaled(likeNumTv, -1, 15, -1, -1)
        likeNumTv!!.setCompoundDrawables(
                ImageLoader.getSizedDrawable(requireContext(), R.drawable.public2zan_selector,
                        screenUtil.scale(36), screenUtil.scale(30)), null, null,
                null)
        likeNumTv!!.compoundDrawablePadding = screenUtil.scale(4)
        commentNumTv = rootView.findViewById(R.id.CommenMain2_CommentNumTv)
        screenUtil.setMarginsScaled(commentNumTv, -1, -1, 50, -1)
        screenUtil.setScaledTextSize(commentNumTv, 28f)
        commentNumTv!!.compoundDrawablePadding = screenUtil.scale(4)
        commentNumTv!!.setCompoundDrawables(
                ImageLoader.getSizedDrawable(requireContext(), R.drawable.c_details_img4,
                        screenUtil.scale(36), screenUtil.scale(30)), null, null, null)
        voteTimeTv = rootView.findViewById(R.id.CommenMain2_CommentTimeTv)
        screenUtil.setScaledTextSize(voteTimeTv, 28f)
        val topBomSpaceView = rootView.findViewById<View>(R.id.comment_detail_item_bomSpace)
        screenUtil.setViewSize(topBomSpaceView, -1, 20)
        showListView = rootView.findViewById(R.id.CommenMain2_ListView)
        showListView!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Each row gets scale(2) of space above it through SpaceItemDecoration.
        val itemSpacing = screenUtil.scale(2)
        showListView!!.addItemDecoration(SpaceItemDecoration(itemSpacing))
        bomInputLayout = rootView.findViewById(R.id.CommenMain2_inputLayout)
        screenUtil.setPaddingScaled(bomInputLayout, 32, 30, 32, 30)
        inputAvaImv = rootView.findViewById(R.id.CommenMain2_inputAvaImv)
        screenUtil.setViewSize(inputAvaImv, 50, 50)
        inputOkBtn = rootView.findViewById(R.id.CommenMain2_inputOkBtn)
        screenUtil.setViewSize(inputOkBtn, 56.633f.toInt(), 38.827f.toInt())
        inputOkBtn!!.setOnClickListener(clickListener)
        inputEditTv = rootView.findViewById(R.id.CommenMain2_inputEditTv)
        screenUtil.setViewSize(inputEditTv, -1, 80)
        screenUtil.setMarginsScaled(inputEditTv, 15, -1, 15, -1)
        screenUtil.setScaledTextSize(inputEditTv, 28f)
        screenUtil.setPaddingScaled(inputEditTv, 30, 15, 30, 20)
        // Passes 300 as the input's maximum length.
        screenUtil.setMaxLength(inputEditTv, 300)
        matchUtilView = rootView.findViewById(R.id.CommenMain2_matchUtilView)
        // The overlay swallows every touch while visible, so nothing under it can be tapped during
        // the first load or a post.
        matchUtilView!!.setOnTouchListener(TouchConsumer.CONSUMER)
        // A reported item hides the whole input bar.
        if (isReport == 1) {
            bomInputLayout!!.visibility = View.GONE
        }
        // Banned is checked before forbid, so a user who is both sees the banned hint. A
        // blacklisted parent comment disables input in the same way.
        isBanned = isBlack == 2 || isBlack == 3
        if (isBanned || commentItem.iIsBlackComment == 1) {
            itemContentView.isEnabled = false
            inputEditTv!!.hint = getString(R.string.banned_user_content_tips)
            inputEditTv!!.isEnabled = false
            inputOkBtn!!.visibility = View.GONE
            inputOkBtn!!.isEnabled = false
        } else if (isForbid == 1) {
            itemContentView.isEnabled = false
            inputEditTv!!.hint = getString(R.string.user_is_forbidden)
            inputEditTv!!.isEnabled = false
            inputOkBtn!!.visibility = View.GONE
            inputOkBtn!!.isEnabled = false
        }
        mRefreshView = rootView.findViewById(R.id.CommenMain2_pullRefreshView)
        mRefreshView!!.setEnableRefresh(false)
        mRefreshView!!.setEnableLoadMore(true)
        // Pull-to-refresh is off and only load-more is on, so pulling up asks for the next page
        // without showing the overlay.
        mRefreshView!!.setOnLoadMoreListener { refreshLayout -> loadComments(true) }
        if (!isReceiverRegistered) {
            val filter = IntentFilter("com.wt.vote.share$shareTag")
            LocalBroadcastManager.getInstance(MyApplication.instance)
                    .registerReceiver(shareResultReceiver, filter)
            isReceiverRegistered = true
        }
        // One ImageView per header entry. Valid entries are tagged with their index so
        // TopImageClickListener knows which picture was tapped.
        topBgViews = arrayListOf()
        for (i in topImgDatas.indices) {
            val singleImage = ImageView(requireContext())
            singleImage.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            singleImage.scaleType = ImageView.ScaleType.CENTER_CROP
            val current = topImgDatas[i]
            // Entries too short to be an image address fall back to the default picture
            if (current.trim { it <= ' ' }.length < 5) {
                // For example, " ab " trims to 2 characters, so it gets the default picture and no
                // click listener.
                ImageLoader.with(requireContext()).load(R.drawable.default_post_img).into(singleImage)
            } else {
                ImageLoader.load(requireContext(), current).into(singleImage)
                singleImage.setTag(R.id.tig_img, i)
                singleImage.setOnClickListener(TopImageClickListener(this))
            }
            topBgViews.add(singleImage)
        }
        val topImgViewAdapter = ViewPagerAdapter()
        topImgViewAdapter.setViews(topBgViews, true)
        topBgViewPager!!.adapter = topImgViewAdapter
        val pointSpace = 25
        val pointSize = screenUtil.scale(8)
        // The width is two pointSpace units per image. Three images give 25*3 + 25*3 = 150, which
        // is passed to setViewSize with a height of 25.
        val cicleImageAreaWidth = pointSpace * topImgDatas.size + pointSpace * topImgDatas.size
        screenUtil.setViewSize(topImvPoints, cicleImageAreaWidth, 25)
        topImvPoints!!.setPointSize(pointSize, pointSize)
        topImvPoints!!.attachViewPager(topBgViewPager!!, topImgDatas.size)
        val loginManager = LoginManager.instance!!
        if (loginManager.isLoggedIn()) {
            // A logged-in user sees their own avatar beside the input; everyone else sees the
            // default head image.
            ImageLoader.loadBitmap(this, LoginManager.instance!!.userInfo!!.iAvatarURL, false)
                    .into(inputAvaImv!!)
        } else {
            ImageLoader.loadCircular(requireContext()).load(R.drawable.default_head_img).into(inputAvaImv!!)
        }
        ImageLoader.loadBitmap(this, commentItem.iUAvatarURL, false).into(itemAvaImv!!)
        // A null comment is shown as just the name followed by a space.
        var itemBaseStr = commentItem.iComment
        if (null == itemBaseStr) {
            itemBaseStr = ""
        } else {
            // Comments arrive URL-safe Base64 encoded; the raw text is kept if decoding fails
            try {
                // The decoded bytes are read as UTF-8, matching the charset used when a reply is
                // posted.
                itemBaseStr = String(Base64.decode(itemBaseStr, Base64.URL_SAFE or Base64.NO_WRAP),
                        Charset.forName("utf-8"))
            } catch (e: Exception) {
            }
        }
        // The name is followed by one space and then the decoded text; only the name's characters
        // are colored gray.
        val itemInfoStr = commentItem.iUName + " " + itemBaseStr
        val itemInfoSpan: Spannable = SpannableString(itemInfoStr)
        val itemInfoColor = Color.parseColor("#919191")
        itemInfoSpan.setSpan(ForegroundColorSpan(itemInfoColor), 0, commentItem.iUName.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        itemInfoTv!!.text = itemInfoSpan
        likeNumTv!!.text = commentItem.iLikesNum.toString()
        commentNumTv!!.text = commentItem.iCommentNum.toString()
        voteTimeTv!!.text = TimeUtil.getTimeAgo(commentItem.iDate)
        // After a view is recreated, the list loaded earlier is reused; otherwise page one is
        // requested.
        if (isListLoaded) {
            if (null == commentAdapter) {
                val currentLoginManager = LoginManager.instance!!
                val loginUserID = if (currentLoginManager.isLoggedIn()) LoginManager.instance!!.userInfo!!.iUserID else "-1"
                commentAdapter = CommentAdapter(requireContext(), commentList!!, commentItemListener,
                        commentItem.iUid, loginUserID, isBanned || isForbid == 1)
            }
            showListView!!.adapter = commentAdapter
        } else {
            loadComments(false)
        }
    }

    /**
     * Posts the comment id and the next page number. Only the first load shows the blocking
     * overlay; load-more relies on the refresh footer, which onSuccess and onError close.
     */
    private fun loadComments(isLoadMore: Boolean) {
        if (!isLoadMore) {
            matchUtilView!!.visibility = View.VISIBLE
        }
        val postParams = HashMap<String, String>()
        postParams["commentId"] = currentCommentId!!
        // With currentPage 0 the first request asks for page 1; after a reply that reports iPage
        // 2, the next request asks for page 3.
        postParams["page"] = (currentPage + 1).toString()
        webUtil!!.postToServer("getcommentformlist", postParams, null, true,
                LoginManager.instance!!.isLoggedIn(), this)
    }

    /**
     * Hides the overlay and ends load-more for every operation, then branches on aOp, comparing it
     * without regard to case.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView!!.visibility = View.GONE
        mRefreshView!!.finishLoadMore(true)
        val parser = Gson()
        if (aOp.equals("getcommentformlist", ignoreCase = true)) {
            val resultData = parser.fromJson(aJSONString, ResultData.getCommentListResult::class.java)
            isListLoaded = true
            // The server's page number, not a local counter, decides the next request; a missing
            // iPage throws.
            currentPage = resultData.iPage!!
            val moreComments = resultData.iCommentList
            if (commentList == null) {
                commentList = arrayListOf()
            }
            moreComments?.let { commentList!!.addAll(it) }
            // When an adapter is already attached, the new rows go to its list and the whole list
            // is redrawn; the return skips building a new adapter.
            if (commentAdapter != null && showListView!!.adapter != null) {
                moreComments?.let { commentAdapter!!.dataList.addAll(it) }
                commentAdapter!!.notifyDataSetChanged()
                return
            }
            // On the first page, builds the adapter over commentList with the logged-in user id
            // (or "-1"), the comment author's id, and whether input is blocked.
            val loginManager = LoginManager.instance!!
            val loginUserID = if (loginManager.isLoggedIn()) LoginManager.instance!!.userInfo!!.iUserID else "-1"
            commentAdapter = CommentAdapter(requireContext(), commentList!!, commentItemListener,
                    commentItem.iUid, loginUserID, isBanned || isForbid == 1)
            showListView!!.adapter = commentAdapter
        } else if (aOp.equals("postcommentform", ignoreCase = true)) {
            // New replies come back in the same list shape as a page.
            val resultData = parser.fromJson(aJSONString, ResultData.getCommentListResult::class.java)
            replyFormId = ""
            if (commentList == null) {
                commentList = arrayListOf()
            }
            // Inserted at index 0 so the newest reply shows first.
            resultData.iCommentList?.let { commentList!!.addAll(0, it) }
            if (commentAdapter != null && showListView!!.adapter != null) {
                resultData.iCommentList?.let { commentAdapter!!.dataList.addAll(0, it) }
                commentAdapter!!.notifyDataSetChanged()
            } else {
                val loginManager = LoginManager.instance!!
                val loginUserID = if (loginManager.isLoggedIn()) LoginManager.instance!!.userInfo!!.iUserID else "-1"
                commentAdapter = CommentAdapter(requireContext(), commentList!!, commentItemListener,
                        commentItem.iUid, loginUserID, isBanned || isForbid == 1)
                showListView!!.adapter = commentAdapter
            }
            // The shown count goes up by one for each successful post, and commentPosted makes
            // onDestroyView broadcast it.
            commentItem.iCommentNum++
            commentNumTv!!.text = commentItem.iCommentNum.toString()
            // The delay lets the adapter lay out the inserted row before the list scrolls to it.
            showListView!!.postDelayed({ showListView!!.smoothScrollToPosition(0) }, 100)
            inputEditTv!!.setText("")
            commentPosted = true
        } else if (aOp.equals("postcommentformlike", ignoreCase = true)) {
            // A likePosition of -1 means the liked row is gone. It is reset once applied.
            if (likePosition != -1) {
                // Raises the count by one, sets the liked flag, and redraws only that row.
                commentAdapter!!.dataList[likePosition].iLikesNum++
                commentAdapter!!.dataList[likePosition].iIsLiked = 1
                commentAdapter!!.notifyItemRangeChanged(likePosition, 1)
                likePosition = -1
            }
        } else if (aOp.equals("cancelcommentformlike", ignoreCase = true)) {
            if (likePosition != -1) {
                // Mirrors the like case: the count goes down by one and the flag is cleared.
                commentAdapter!!.dataList[likePosition].iLikesNum--
                commentAdapter!!.dataList[likePosition].iIsLiked = 0
                commentAdapter!!.notifyItemRangeChanged(likePosition, 1)
                likePosition = -1
            }
        }
    }

    /**
     * Any failed request, including like requests routed through the wrapper, clears the overlay
     * and marks load-more as failed; likePosition is left unchanged.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView!!.visibility = View.GONE
        mRefreshView!!.finishLoadMore(false)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Passes the stored share bundle and shareTag to ModalActivity.share. alternate is false for
     * the first menu item and true for the second, and the host activity must be a ModalActivity.
     */
    private fun reopenModal(alternate: Boolean) {
        if (null != shareBundle) {
            val modalActivity = requireActivity() as ModalActivity
            modalActivity.share(shareBundle!!, shareTag, alternate, 0)
        }
    }

    /**
     * One listener serves every button and clickable view. Most branches check login, report and
     * forbid flags first and return early.
     */
    private var clickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.CommenMain2_topCloseBtn -> {
                // Close finishes parentActivity, sends back to lastActivity, and then finishes the
                // host activity with a fade.
                parentActivity.finish()
                lastActivity.onBackPressed()
                shouldAllowBack()
            }
            R.id.comment_detail_top_naviLeft -> shouldAllowBack()
            R.id.comment_detail_top_naviRight -> {
                lastActivity.onBackPressed()
                shouldAllowBack()
            }
            R.id.CommenMain2_topMoreBtn -> {
                // A reported item gets the report dialog instead of the share menu.
                if (isReport == 1) {
                    ReportDialog(requireContext(), "").show()
                    return@OnClickListener
                }
                // Any earlier menu is dismissed before a new one replaces it, so only one is open.
                if (null != moreDialog) {
                    moreDialog!!.dismiss()
                }
                moreDialog = ShareDialog(requireContext(), true)
                moreDialog!!.listener = object : ShareDialog.ShareCallback {
                    override fun onReportClick() {
                        // Opens the report reasons screen for this post inside ModalActivity,
                        // passing 0 as its second argument.
                        val nextIntent = Intent()
                        nextIntent.setClass(requireActivity(), ModalActivity::class.java)
                        nextIntent.putExtra("contentFragment",
                                ReportReasonFragment::class.java.name)
                        nextIntent.putExtra("argument",
                                ReportReasonFragment.createArguments(postId!!, 0))
                        startActivity(nextIntent)
                    }

                    override fun onFirstItemClick() {
                        reopenModal(false)
                    }

                    override fun onSecondItemClick() {
                        reopenModal(true)
                    }

                    override fun onThirdItemClick() {
                        // Searches installed packages for a name containing the Weibo package; if
                        // none is found, a toast is shown instead of sharing.
                        if (null != shareBundle) {
                            val context = MyApplication.instance.applicationContext
                            val packageManager = context.packageManager
                            val packageInfo = packageManager.getInstalledPackages(0)
                            var isInstalled = false
                            for (i in packageInfo.indices) {
                                val installedName = packageInfo[i].packageName
                                if (installedName.contains("com.sina.weibo")) {
                                    isInstalled = true
                                    break
                                }
                            }
                            if (!isInstalled) {
                                screenUtil.showToast(getString(R.string.share_not_install_sina))
                            } else {
                                ShareWBEntryActivity.startShare(this@CommentDetailFragment.context, shareTag, shareBundle, 0)
                            }
                        }
                    }

                    override fun onFourthItemClick() {
                        // Same check as the item above, but for the QQ package before sharing
                        // through ShareQQEntryActivity.
                        if (null != shareBundle) {
                            val appContext = MyApplication.instance.applicationContext
                            val pm = appContext.packageManager
                            val packages = pm.getInstalledPackages(0)
                            var isInstalled = false
                            for (i in packages.indices) {
                                val installedName = packages[i].packageName
                                if (installedName.contains("com.tencent.mobileqq")) {
                                    isInstalled = true
                                    break
                                }
                            }
                            if (!isInstalled) {
                                screenUtil.showToast(getString(R.string.share_not_install_qq))
                            } else {
                                ShareQQEntryActivity.startShare(context, shareTag, shareBundle, 0, 0)
                            }
                        }
                    }
                }
                moreDialog!!.show()
            }
            R.id.CommenMain2_ContentView -> {
                // Tapping the main comment checks login first, then report, then forbid. Only
                // after those checks pass is the input focused with the general hint and the
                // keyboard requested.
                if (!LoginManager.instance!!.isLoggedIn()) {
                    val loginDialog = PhoneLoginDialog()
                    loginDialog.show(requireActivity().supportFragmentManager, "content2")
                    return@OnClickListener
                }
                if (isReport == 1) {
                    ReportDialog(requireContext(), "").show()
                    return@OnClickListener
                }
                if (isForbid == 1) {
                    showForbidDialog()
                    return@OnClickListener
                }
                inputEditTv!!.hint = getString(R.string.comment_input_hint)
                inputEditTv!!.requestFocus()
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(inputEditTv, InputMethodManager.SHOW_IMPLICIT)
            }
            R.id.CommenMain2_AvaImv -> {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment",
                        OtherUserFragment::class.java.name)
                intent.putExtra("argument",
                        OtherUserFragment.buildArguments(commentItem.iUid, commentItem.iUName, "0"))
                startActivity(intent)
            }
            R.id.CommenMain2_inputOkBtn -> {
                if (isReport == 1) {
                    ReportDialog(requireContext(), "").show()
                    return@OnClickListener
                }
                if (isForbid == 1) {
                    showForbidDialog()
                    return@OnClickListener
                }
                // Input that is empty or only whitespace is ignored, and no request is sent.
                val editString = inputEditTv!!.text.toString()
                if (editString.trim { it <= ' ' }.isEmpty()) {
                    return@OnClickListener
                }
                val mInputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                mInputManager.hideSoftInputFromWindow(inputEditTv!!.windowToken, 0)
                // The overlay blocks touches until onSuccess or onError hides it.
                matchUtilView!!.visibility = View.VISIBLE
                val postParams = HashMap<String, String>()
                // A chosen reply row adds commentFormId so the post answers that row; otherwise
                // only commentId is sent.
                if (replyFormId.trim { it <= ' ' }.isNotEmpty()) {
                    postParams["commentFormId"] = replyFormId
                }
                postParams["commentId"] = currentCommentId!!
                var base64Str = ""
                // Encoded URL-safe without line breaks, the same flags used to decode comment text
                // in onViewCreated. If encoding fails, the comment is sent empty.
                try {
                    base64Str = Base64.encodeToString(editString.toByteArray(charset("utf-8")),
                            Base64.URL_SAFE or Base64.NO_WRAP)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                postParams["comment"] = base64Str
                webUtil!!.postToServer("postcommentform", postParams, null,
                        true, true, this)
            }
        }
    }

    /**
     * Handles row events from CommentAdapter: avatar taps open profiles, row taps pick a reply
     * target, and onError sends like or cancel requests.
     */
    private var commentItemListener: ResultCallback<ContentData.CommentItem> = object : ResultCallback<ContentData.CommentItem> {
        // Opens the tapped row's user profile in ModalActivity, whatever the code.
        override fun onResult(code: Int, itemData: ContentData.CommentItem) {
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment",
                    OtherUserFragment::class.java.name)
            intent.putExtra("argument", OtherUserFragment.buildArguments(
                    itemData.iUid, itemData.iUName, "0"))
            startActivity(intent)
        }

        // A row tap either blocks input, using the same hints as onViewCreated, or makes that row
        // the reply target. The banned check here also looks at the tapped row's own blacklist
        // flag.
        override fun onItemClick(itemView: View, type: Int, bean: ContentData.CommentItem) {
            val loginManager = LoginManager.instance!!
            if (!loginManager.isLoggedIn()) {
                val loginDialog = PhoneLoginDialog()
                loginDialog.show(requireActivity().supportFragmentManager, "content2")
                return
            }
            if (isReport == 1) {
                ReportDialog(requireContext(), "").show()
            } else if (isForbid == 1) {
                itemContentView.isEnabled = false
                inputEditTv!!.hint = getString(R.string.user_is_forbidden)
                inputEditTv!!.isEnabled = false
                inputOkBtn!!.visibility = View.GONE
                inputOkBtn!!.isEnabled = false
            } else if (isBlack == 2 || isBlack == 3 || bean.iIsBlackComment == 1 || commentItem.iIsBlackComment == 1) {
                itemContentView.isEnabled = false
                inputEditTv!!.hint = getString(R.string.banned_user_content_tips)
                inputEditTv!!.isEnabled = false
                inputOkBtn!!.visibility = View.GONE
                inputOkBtn!!.isEnabled = false
            } else {
                itemContentView.isEnabled = true
                inputEditTv!!.isEnabled = true
                inputOkBtn!!.visibility = View.VISIBLE
                inputOkBtn!!.isEnabled = true
                // Stored so the next post from the OK button carries this row's id.
                replyFormId = bean.iCommentFormId
                inputEditTv!!.hint = getString(R.string.answer_tips, bean.iUName)
                inputEditTv!!.requestFocus()
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(inputEditTv, InputMethodManager.SHOW_IMPLICIT)
            }
        }

        // When likeOrCancel is true a like is sent, otherwise a cancel. The reply finds the liked
        // row again, so onSuccess updates that row's count and flag.
        override fun onError(position: Int, likeOrCancel: Boolean, commentFormId: String) {
            // A reported item never sends like changes.
            if (isReport == 1) {
                ReportDialog(requireContext(), "").show()
                return
            }
            // The row object is captured before the request because positions can shift while it
            // is in flight. If the row sat at 2 and a new reply is then inserted at 0, the
            // identity search finds it at 3.
            val likedItem = commentAdapter!!.dataList[position]
            val reply = object : WebUtil.RequestCallback {
                override fun onSuccess(aOp: String?, aJSONString: String?) {
                    // indexOfFirst returns -1 when the row is no longer in the list, which makes
                    // onSuccess skip the update.
                    likePosition = commentAdapter!!.dataList.indexOfFirst { it === likedItem }
                    this@CommentDetailFragment.onSuccess(aOp, aJSONString)
                }

                override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
                    this@CommentDetailFragment.onError(aOp, genericErrorCode, detailErrorCode, errorJsonMsg)
                }
            }
            if (likeOrCancel) {
                val postParams = HashMap<String, String>()
                postParams["commentFormId"] = commentFormId
                webUtil!!.postToServer("postcommentformlike", postParams, null, true, true,
                        reply)
            } else {
                val postParams = HashMap<String, String>()
                postParams["commentFormId"] = commentFormId
                webUtil!!.postToServer("cancelcommentformlike", postParams,
                        null, true, true, reply)
            }
        }
    }

    /**
     * Replaces any open forbid dialog with a new one that shows forbidDescription.
     */
    private fun showForbidDialog() {
        if (null != commentDialog) {
            commentDialog!!.dismiss()
        }
        commentDialog = WarningDialog(requireContext(), forbidDescription)
        commentDialog!!.show()
    }

    /**
     * Puts spacing pixels above every row, including the first, and nothing at the sides or
     * bottom.
     */
    private class SpaceItemDecoration internal constructor(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val mLayoutParams = view.layoutParams as RecyclerView.LayoutParams
            mLayoutParams.getViewLayoutPosition()
            outRect.set(0, 0, 0, 0)
            outRect.set(0, spacing, 0, 0)
        }
    }

    /**
     * Hides the keyboard, finishes the host activity with a fade, and always returns true. The
     * navigation buttons and the close button call it directly.
     */
    override fun shouldAllowBack(): Boolean {
        val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        ActivityUtil.finishWithFade(requireActivity())
        return true
    }

    /**
     * Returns true for every event, so a view using it takes all touches; one stateless instance
     * is shared.
     */
    private class TouchConsumer : View.OnTouchListener {
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            return true
        }

        companion object {
            val CONSUMER = TouchConsumer()
        }
    }
}
