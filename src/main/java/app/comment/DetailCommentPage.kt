/*
 * Shows one answer of a post under the post's image pager and lists that answer's comments, loaded
 * a page at a time as the user pulls up, with an input bar for posting a new comment and a like
 * tap on each row. onCreate reads the arguments into fields, and onViewCreated builds the views
 * and starts the first load only when no adapter exists yet. Every server reply comes back through
 * onSuccess or onError, which branch on the operation name. Like replies first pass through a
 * wrapper callback that finds the liked row again. A tapped comment opens in
 * CommentDetailFragment, and a local broadcast later updates that row's reply count.
 */
package app.comment

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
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
import app.base.WebBaseFragment
import app.image.ImageLoader
import app.log.ErrorHandler
import app.log.LoginManager
import app.profile.OtherUserFragment
import app.profile.WarningDialog
import app.ui.ActivityUtil
import app.ui.gallery.ViewPagerAdapter
import app.util.CommonUtil
import app.util.TimeUtil
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.BezierRoundView
import java.nio.charset.Charset

/**
 * Puts topSpacing pixels above every row and nothing on the other sides; DetailCommentPage passes
 * screenUtil.scale(2).
 */
internal class TopSpacingDecoration(private val topSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val params = view.layoutParams as RecyclerView.LayoutParams

        params.getViewLayoutPosition()


        outRect!!.set(0, 0, 0, 0)
        outRect!!.set(0, topSpacing, 0, 0)
    }
}

// Swallows every touch event
internal object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true marks each event as handled, so matchUtilView, the view this is set on, keeps
     * every touch and passes none on to other handlers.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}

/**
 * The comments on one answer: the post's images, the answer, its comments (pulled up for more),
 * the input bar for a new comment, and a comment's replies opened in CommentDetailFragment. It
 * uses the comment_detail layout of CommentDetailFragment and the same operations: the answer's id
 * goes as "commentId" where CommentDetailFragment sends the comment's, and a comment is liked by its
 * id as "commentFormId".
 */
class DetailCommentPage : WebBaseFragment(), WebUtil.RequestCallback {
    // The post detail's activity, finished as well when the close button is tapped
    var parentActivity: Activity? = null
    /**
     * Public so that ImageClickListener can open the preview over it. Each entry is one pager
     * page, and an entry that trims to fewer than five characters shows the default image.
     */
    lateinit var topImgDatas: ArrayList<String>
    private lateinit var rootView: View
    /**
     * Read from the arguments and changed in place: a successful post raises its iCommentNum, and
     * its iAnswerId is the key for loading and posting comments.
     */
    private lateinit var answer: ContentData.DetailVoteItem
    /**
     * Only forwarded, as iPostID, to the CommentDetailFragment opened for a comment; getString
     * leaves it null when the argument is absent.
     */
    private var postId: String? = "-1"
    /**
     * A value of 1 hides the whole input bar and makes canComment show a ReportDialog, so liking
     * is refused as well.
     */
    private var isReport = 0
    /**
     * A value of 2 or 3 counts as banned, as does answer.iIsBlackComment == 1; a banned user gets
     * a disabled input with the banned hint.
     */
    private var isBlack = 0
    /**
     * A value of 1 disables the input with the forbidden hint, and canComment then shows a
     * WarningDialog with forbidDescription.
     */
    private var isForbid = 0
    private var forbidDescription = ""
    /**
     * Passed unchanged to CommentDetailFragment together with the other flags.
     */
    private var shareBundle: Bundle? = null
    private lateinit var commentNumTv: TextView
    private lateinit var inputEditTv: EditText
    /**
     * Cover view shown during the first load and while a comment is being posted; onSuccess and
     * onError both hide it again.
     */
    private lateinit var matchUtilView: View
    private lateinit var refreshView: SmartRefreshLayout
    /**
     * Built once, on the first onViewCreated. Later rebuilds of the view reuse it with its rows,
     * so the list is not reloaded.
     */
    private var commentAdapter: CommentPreviewAdapter? = null
    /**
     * Number of the last loaded page as the server reported it. Each request asks for currentPage
     * + 1, so starting at 0 makes the first request ask for page 1.
     */
    private var currentPage = 0
    /**
     * Row index for the like reply being handled, or -1. The like callback sets it just before
     * delegating to onSuccess, which resets it after updating the row.
     */
    private var likePosition = -1
    // The comment whose replies were opened last; its reply count follows comment2newpost.
    private var openedPosition = -1

    /**
     * Reads every argument; postImgDatas and answer must be present, because the !! and the cast
     * throw on a missing value. The receiver is registered here and removed in onDestroy, so it
     * stays active while only the view is torn down, and it touches only the adapter, which
     * survives that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        postId = args.getString("iPostID")
        topImgDatas = args.getStringArrayList("postImgDatas")!!
        answer = args.getSerializable("answer") as ContentData.DetailVoteItem
        isReport = args.getInt("iIsReport")
        isBlack = args.getInt("iIsBlack")
        isForbid = args.getInt("isForbid")
        forbidDescription = args.getString("forbidDescri", "")
        shareBundle = args.getBundle("shareBundle")
        // ADJUST_PAN makes the window pan to keep the focused input visible instead of resizing
        // the layout; the mode is set on the host activity's window, not only on this fragment.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        LocalBroadcastManager.getInstance(MyApplication.instance)
                .registerReceiver(replyReceiver, IntentFilter("com.wt.vote.comment2newpost"))
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(MyApplication.instance).unregisterReceiver(replyReceiver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.comment_detail, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val topCloseBtn = rootView.findViewById<Button>(R.id.CommenMain2_topCloseBtn)
        screenUtil.setViewSize(topCloseBtn, 72, 72)
        screenUtil.setMarginsScaled(topCloseBtn, 32, 32, -1, -1)
        topCloseBtn.setOnClickListener(clickListener)
        // The more menu of the shared layout is hidden on this page.
        rootView.findViewById<View>(R.id.CommenMain2_topMoreBtn).visibility = View.GONE
        rootView.findViewById<View>(R.id.comment_detail_top_naviLeft).setOnClickListener(clickListener)
        rootView.findViewById<View>(R.id.comment_detail_top_naviRight).setOnClickListener(clickListener)

        // The post's images; only real ones carry the index tag that opens the preview
        val topViewPager = rootView.findViewById<ViewPager>(R.id.CommenMain2_topImvViewPager)
        screenUtil.setViewSize(topViewPager, -1, 405)
        val topViews = ArrayList<View>()
        for (i in topImgDatas.indices) {
            val imageView = ImageView(requireContext())
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Example: an entry of "  a.b " trims to "a.b", which is three characters, so it gets
            // the default image with no tag and no click. Real images keep their index i into
            // topImgDatas, and ImageClickListener opens the preview at that index.
            if (topImgDatas[i].trim { it <= ' ' }.length < 5) {
                ImageLoader.with(requireContext()).load(R.drawable.default_post_img).into(imageView)
            } else {
                ImageLoader.load(requireContext(), topImgDatas[i]).into(imageView)
                imageView.setTag(R.id.tig_img, i)
                imageView.setOnClickListener(ImageClickListener(this))
            }
            topViews.add(imageView)
        }
        val topViewAdapter = ViewPagerAdapter()
        topViewAdapter.setViews(topViews, true)
        topViewPager.adapter = topViewAdapter
        val topImvPoints = rootView.findViewById<BezierRoundView>(R.id.CommenMain2_topImvPoints)
        // The indicator width grows by 50 scaled units per image; for example, three images give
        // 150.
        screenUtil.setViewSize(topImvPoints, 50 * topImgDatas.size, 25)
        topImvPoints.setPointSize(screenUtil.scale(8), screenUtil.scale(8))
        topImvPoints.attachViewPager(topViewPager, topImgDatas.size)

        // The answer, shown as on the post page
        rootView.findViewById<View>(R.id.CommenMain2_ContentView).setOnClickListener(clickListener)
        val avaImv = rootView.findViewById<ImageView>(R.id.CommenMain2_AvaImv)
        screenUtil.setViewSize(avaImv, 65, 65)
        var name = getString(R.string.post_hideName)
        // isAnonymous is read straight from the arguments. When it is 1, the anonymous avatar and
        // the hidden-name text are shown and the avatar gets no click; otherwise the answerer's
        // avatar opens their profile.
        if (requireArguments().getInt("isAnonymous") == 1) {
            ImageLoader.with(requireContext()).load(R.drawable.ic_anonymous_avatar).into(avaImv)
        } else {
            ImageLoader.loadImage(requireContext(), answer.iAvatarURL, true).into(avaImv)
            name = answer.iName
            avaImv.setOnClickListener(clickListener)
        }
        // iIsEncode == 1 means the answer text arrives Base64-encoded and is decoded before
        // display.
        val info = if (answer.iIsEncode == 1) CommonUtil.decodeBase64(answer.iAnswerInfo) else answer.iAnswerInfo
        val infoSpan = SpannableString("$name $info")
        // Only the name's characters are grey: for the name "Ann" the span covers 0 to 3, leaving
        // the space and the answer text in the default color.
        infoSpan.setSpan(ForegroundColorSpan(Color.parseColor("#919191")), 0, name.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val infoTv = rootView.findViewById<TextView>(R.id.CommenMain2_InfoTv)
        screenUtil.setScaledTextSize(infoTv, 28f)
        screenUtil.setMarginsScaled(infoTv, 15, 32, -1, -1)
        infoTv.text = infoSpan
        val voteNumTv = rootView.findViewById<TextView>(R.id.CommenMain2_LikeNumTv)
        screenUtil.setScaledTextSize(voteNumTv, 28f)
        voteNumTv.setCompoundDrawables(ImageLoader.getSizedDrawable(requireContext(),
                R.drawable.ic_vote_when_not_voted, screenUtil.scale(38), screenUtil.scale(38)), null, null, null)
        voteNumTv.text = answer.iVotesNum.toString()
        // A timed post shows no vote counts before its end time, as on the post page
        if (requireArguments().getBoolean("iIsTimeLimit") && !TimeUtil.isExpired(answer.iEndTime)) {
            // INVISIBLE rather than GONE keeps the count's space, so the row layout does not
            // shift.
            voteNumTv.visibility = View.INVISIBLE
        }
        commentNumTv = rootView.findViewById(R.id.CommenMain2_CommentNumTv)
        screenUtil.setScaledTextSize(commentNumTv, 28f)
        screenUtil.setMarginsScaled(commentNumTv, -1, -1, 50, -1)
        commentNumTv.setCompoundDrawables(ImageLoader.getSizedDrawable(requireContext(),
                R.drawable.ic_comment_when_not_voted, screenUtil.scale(36), screenUtil.scale(30)), null, null, null)
        // Starts from the answer's count and is raised by one after each successful post.
        commentNumTv.text = answer.iCommentNum.toString()
        val timeTv = rootView.findViewById<TextView>(R.id.CommenMain2_CommentTimeTv)
        screenUtil.setScaledTextSize(timeTv, 28f)
        timeTv.text = TimeUtil.getTimeAgo(answer.iAnswerDate)

        // The input bar
        inputEditTv = rootView.findViewById(R.id.CommenMain2_inputEditTv)
        screenUtil.setScaledTextSize(inputEditTv, 28f)
        screenUtil.setMaxLength(inputEditTv, 300)
        val inputOkBtn = rootView.findViewById<Button>(R.id.CommenMain2_inputOkBtn)
        inputOkBtn.setOnClickListener(clickListener)
        val inputAvaImv = rootView.findViewById<ImageView>(R.id.CommenMain2_inputAvaImv)
        screenUtil.setViewSize(inputAvaImv, 50, 50)
        // Logged-in users see their own avatar next to the input; other users see the default head
        // image.
        if (LoginManager.instance!!.isLoggedIn()) {
            ImageLoader.loadBitmap(this, LoginManager.instance!!.userInfo!!.iAvatarURL, false).into(inputAvaImv)
        } else {
            ImageLoader.loadCircular(requireContext()).load(R.drawable.default_head_img).into(inputAvaImv)
        }
        if (isReport == 1) {
            rootView.findViewById<View>(R.id.CommenMain2_inputLayout).visibility = View.GONE
        }
        // When both conditions hold, banned takes precedence over forbidden in choosing the hint.
        // Either one disables the field and hides the send button, and the combined flag is also
        // passed to CommentPreviewAdapter.
        val isBanned = isBlack == 2 || isBlack == 3 || answer.iIsBlackComment == 1
        if (isBanned || isForbid == 1) {
            inputEditTv.hint = getString(if (isBanned) R.string.banned_user_content_tips else R.string.user_is_forbidden)
            inputEditTv.isEnabled = false
            inputOkBtn.visibility = View.GONE
        }
        matchUtilView = rootView.findViewById(R.id.CommenMain2_matchUtilView)
        matchUtilView.setOnTouchListener(ConsumeTouchListener)

        // The comments; the adapter and its rows outlive a recreated view
        val listView = rootView.findViewById<RecyclerView>(R.id.CommenMain2_ListView)
        listView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.addItemDecoration(TopSpacingDecoration(screenUtil.scale(2)))
        refreshView = rootView.findViewById(R.id.CommenMain2_pullRefreshView)
        // Pull-down refresh is off; only pulling up loads the next page.
        refreshView.setEnableRefresh(false)
        refreshView.setEnableLoadMore(true)
        refreshView.setOnLoadMoreListener { loadComments(true) }
        // The first load starts only when the adapter is created, so currentPage and the rows
        // carry over when the view is rebuilt.
        if (commentAdapter == null) {
            commentAdapter = CommentPreviewAdapter(requireContext(), ArrayList(), isBanned || isForbid == 1,
                    commentListener)
            loadComments(false)
        }
        listView.adapter = commentAdapter
    }

    /**
     * Requests page currentPage + 1 of the answer's comments, and the result lands in onSuccess
     * under getcommentformlist. Only the first load shows the cover view, because a load-more
     * shows its progress in refreshView instead.
     */
    private fun loadComments(isLoadMore: Boolean) {
        if (!isLoadMore) {
            matchUtilView.visibility = View.VISIBLE
        }
        val params = HashMap<String, String>()
        params["commentId"] = answer.iAnswerId
        params["page"] = (currentPage + 1).toString()
        webUtil.postToServer("getcommentformlist", params, null, true,
                LoginManager.instance!!.isLoggedIn(), this)
    }

    /**
     * Hides the cover view and ends any load-more for every operation, including likes and posts,
     * then updates the list according to the operation name.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility = View.GONE
        refreshView.finishLoadMore()
        val adapter = commentAdapter!!
        when (aOp) {
            "getcommentformlist" -> {
                // currentPage takes the page number from the reply even when iCommentList is null,
                // and new rows are added at the end of the list.
                val result = Gson().fromJson(aJSONString, ResultData.getCommentListResult::class.java)
                currentPage = result.iPage
                result.iCommentList?.let { adapter.dataList.addAll(it) }
                adapter.notifyDataSetChanged()
            }
            "postcommentform" -> {
                // The reply holds the new comment, shown first
                val result = Gson().fromJson(aJSONString, ResultData.getCommentListResult::class.java)
                // The comment count grows by exactly one per successful post, whatever the size of
                // the list. The input is cleared only here, so the typed text survives a failed
                // post.
                result.iCommentList?.let { adapter.dataList.addAll(0, it) }
                adapter.notifyDataSetChanged()
                answer.iCommentNum++
                commentNumTv.text = answer.iCommentNum.toString()
                inputEditTv.setText("")
            }
            "postcommentformlike", "cancelcommentformlike" -> if (likePosition != -1) {
                val item = adapter.dataList[likePosition]
                item.iIsLiked = if (aOp == "postcommentformlike") 1 else 0
                item.iLikesNum += if (item.iIsLiked == 1) 1 else -1
                adapter.notifyItemChanged(likePosition)
                likePosition = -1
            }
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // currentPage is not advanced on failure, so the next pull-up asks for the same page
        // again; finishLoadMore(false) reports the load as failed.
        refreshView.finishLoadMore(false)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    // Login, then report, then mute decide whether the user may comment or like
    private fun canComment(): Boolean {
        // Each failing check shows its own dialog and returns false, so the user sees only the
        // first reason. The send button and like taps both go through here.
        if (!LoginManager.instance!!.isLoggedIn()) {
            PhoneLoginDialog().show(requireActivity().supportFragmentManager, "content2")
            return false
        }
        if (isReport == 1) {
            ReportDialog(requireContext(), "").show()
            return false
        }
        if (isForbid == 1) {
            WarningDialog(requireContext(), forbidDescription).show()
            return false
        }
        return true
    }

    /**
     * Opens a user's profile as OtherUserFragment inside a ModalActivity, passing the fragment's
     * class name and its built arguments as extras.
     */
    private fun openUser(uid: String, name: String) {
        val intent = Intent(requireActivity(), ModalActivity::class.java)
        intent.putExtra("contentFragment", OtherUserFragment::class.java.name)
        intent.putExtra("argument", OtherUserFragment.buildArguments(uid, name, "0"))
        startActivity(intent)
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            // The close button and the right nav button also finish the post detail activity
            // before this page fades out; the left nav button closes only this page.
            R.id.CommenMain2_topCloseBtn, R.id.comment_detail_top_naviRight -> {
                parentActivity?.finish()
                shouldAllowBack()
            }
            R.id.comment_detail_top_naviLeft -> shouldAllowBack()
            R.id.CommenMain2_AvaImv -> openUser(answer.iUid, answer.iName)
            R.id.CommenMain2_ContentView -> {
                // Tapping the answer focuses the input and asks for the keyboard, as a shortcut to
                // replying.
                inputEditTv.requestFocus()
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.showSoftInput(inputEditTv, InputMethodManager.SHOW_IMPLICIT)
            }
            R.id.CommenMain2_inputOkBtn -> {
                val text = inputEditTv.text.toString()
                // Whitespace-only text is ignored without any message; canComment shows its own
                // dialog when it refuses.
                if (text.trim { it <= ' ' }.isEmpty() || !canComment()) {
                    return@OnClickListener
                }
                val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(inputEditTv.windowToken, 0)
                // The cover view stays up until onSuccess or onError handles the reply.
                matchUtilView.visibility = View.VISIBLE
                val params = HashMap<String, String>()
                params["commentId"] = answer.iAnswerId
                // The text is sent as UTF-8 bytes in URL-safe Base64 with no line breaks and with
                // padding kept, so "hi" becomes "aGk=".
                params["comment"] = Base64.encodeToString(text.toByteArray(Charset.forName("utf-8")),
                        Base64.URL_SAFE or Base64.NO_WRAP)
                webUtil.postToServer("postcommentform", params, null, true, true, this)
            }
        }
    }

    /**
     * Row callbacks from CommentPreviewAdapter: onResult opens the commenter's profile, onError
     * handles a like tap, and onItemClick opens the comment's replies.
     */
    private val commentListener = object : ResultCallback<ContentData.CommentItem> {
        override fun onResult(position: Int, item: ContentData.CommentItem) {
            openUser(item.iUid, item.iUName)
        }

        // A like tap: true asks to like, false to take the like back
        override fun onError(position: Int, likeOrCancel: Boolean, commentId: String) {
            if (!canComment()) {
                return
            }
            // The row object is captured rather than its index, because rows can move before the
            // reply arrives, for instance when a new comment is inserted at index 0. The reply
            // then finds the row again by identity.
            val likedItem = commentAdapter!!.dataList[position]
            val params = HashMap<String, String>()
            params["commentFormId"] = commentId
            webUtil.postToServer(if (likeOrCancel) "postcommentformlike" else "cancelcommentformlike",
                    params, null, true, true, object : WebUtil.RequestCallback {
                override fun onSuccess(aOp: String?, aJSONString: String?) {
                    likePosition = commentAdapter!!.dataList.indexOfFirst { it === likedItem }
                    this@DetailCommentPage.onSuccess(aOp, aJSONString)
                }

                override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
                    this@DetailCommentPage.onError(aOp, genericErrorCode, detailErrorCode, errorJsonMsg)
                }
            })
        }

        override fun onItemClick(itemView: View, position: Int, item: ContentData.CommentItem) {
            // openedPosition lets replyReceiver update this row's reply count later. The new page
            // gets this page's arguments plus answerId and the comment itself.
            openedPosition = position
            val args = Bundle()
            args.putString("iPostID", postId)
            args.putStringArrayList("postImgDatas", topImgDatas)
            args.putString("answerId", answer.iAnswerId)
            args.putSerializable("comment", item)
            args.putInt("iIsReport", isReport)
            args.putInt("iIsBlack", isBlack)
            args.putInt("isForbid", isForbid)
            args.putString("forbidDescri", forbidDescription)
            args.putBundle("shareBundle", shareBundle)
            val commentPage = CommentDetailFragment()
            commentPage.arguments = args
            // Its close button finishes the post detail and this page as well
            commentPage.parentActivity = parentActivity ?: requireActivity()
            commentPage.lastActivity = requireActivity()
            // The fragment instance is handed over through the static
            // ModalActivity.configureFragment, and the intent carries only isConfigurePage.
            ModalActivity.configureFragment = commentPage
            val intent = Intent(requireActivity(), ModalActivity::class.java)
            intent.putExtra("isConfigurePage", true)
            // The modal opens with a scale animation starting from the tapped row.
            ActivityUtil.startActivityWithScale(requireActivity(), intent, itemView)
        }
    }

    private val replyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Ignored until a comment has been opened. After that, the opened row's iCommentNum
            // becomes the broadcast's commentNum (0 when that extra is missing), and only that row
            // is redrawn.
            if (openedPosition == -1 || commentAdapter == null) {
                return
            }
            commentAdapter!!.dataList[openedPosition].iCommentNum = intent.getIntExtra("commentNum", 0)
            commentAdapter!!.notifyItemChanged(openedPosition)
        }
    }

    /**
     * Hides the keyboard and finishes the host activity with a fade, always returning true; the
     * close and nav buttons call it as well.
     */
    override fun shouldAllowBack(): Boolean {
        val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(rootView.windowToken, 0)
        ActivityUtil.finishWithFade(requireActivity())
        return true
    }
}
