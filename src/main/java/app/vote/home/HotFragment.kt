/*
 * Shows a paged list of popular vote posts in a RecyclerView with pull-to-refresh and load-more,
 * fetched through webUtil under the "getpopularlist" operation. onViewCreated wires the views,
 * registers a local broadcast receiver, and either rebuilds the adapter from stored data or starts
 * the first request. onSuccess merges each returned page into popularList and the adapter, while
 * onError only ends the refresh state. The first response also fills video header fields, which
 * setupAdapter hands to HomeVoteAdapter along with one MediaPlayer shared through playerCallback.
 * Opening an item records its position so a later view-count broadcast can update that row.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.util.IndexedCallback

import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

import java.util.ArrayList
import java.util.HashMap

/**
 * Implements RequestCallback so the responses to its own postToServer calls come back through
 * onSuccess and onError.
 */
class HotFragment : WebBaseFragment(), WebUtil.RequestCallback {
    companion object {
        /**
         * Adapter position that gets the extra top offset in the list's item decoration.
         */
        private const val ZERO_INDEX = 0;
    }


    private val tag = HotFragment::class.java.simpleName
    /**
     * Sent as the "newId" parameter; reset to "-1" on refresh or first load, otherwise replaced by
     * iNewId from each response.
     */
    private var newId = "-1"//第一次传-1
    /**
     * Items gathered across pages; setupAdapter passes it to the adapter, and a pull-to-refresh
     * clears it before reloading.
     */
    private var popularList: ArrayList<ContentData.HomeVoteItem>? = null
    /**
     * Last page number reported by the server; requests send page + 1, so 0 asks for page 1.
     */
    private var page = 0//页数
    private var adapter: HomeVoteAdapter? = null
    private var videoUrl: String? = null //地址
    private var videoTitle: String? = null //标题
    private var videoThumbPic: String? = null //视频截图
    private var picUrl: String? = null
    /**
     * setupAdapter shows the adapter's header only when this is 1.
     */
    private var haveVideo: Int = 0//1有，0无
    private var videoId: Int = 0 //视频id, 无传-1
    private lateinit var rootView: View
    lateinit var showListView: RecyclerView
    /**
     * Set after the first successful response and kept across view recreation, so onViewCreated
     * reuses popularList instead of fetching, and header video fields are read from the first
     * response only.
     */
    private var hasLoaded = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Keeps the receiver from being registered twice or unregistered when it was never registered.
     */
    private var receiverRegistered = false
    private lateinit var matchUtilView: View
    lateinit var titleLayout: View
    private lateinit var mRefreshView: SmartRefreshLayout

    /**
     * Position of the last opened item, or -1; lookNumReceiver reads it once and resets it.
     */
    private var detailPosition: Int = -1//位置
    /**
     * Read by onResume to decide whether to rebind the list; set by pausePlayer and releasePlayer.
     */
    private var wasPlaying = false

    /**
     * Both clicks open ModalActivity, which is given the fragment class name to host and that
     * fragment's argument bundle.
     */
    private val itemListener = object : IndexedCallback<ContentData.HomeVoteItem> {
        override fun onUserClick(position: Int, entry: ContentData.HomeVoteItem) {
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", OtherUserFragment::class.java.name)
            intent.putExtra("argument", OtherUserFragment.buildArguments(entry.iUid, entry.iUName, "0"))
            startActivity(intent)
        }

        override fun onItemClick(position: Int, entry: ContentData.HomeVoteItem) {
            // Stored before launching so the view-count broadcast sent back from the detail screen
            // can find this row; the receiver treats it as counting the header row when one is
            // shown.
            this@HotFragment.detailPosition = position
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PostDetailFragment::class.java.name)
            intent.putExtra("argument", PostDetailFragment.newArguments(entry.iPostID, "0"))
            startActivity(intent)

        }


    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_main, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleTv = rootView.findViewById<TextView>(R.id.main_head_title_tv)
        screenUtil.setScaledTextSize(titleTv, 45f)
        screenUtil.setPaddingScaled(titleTv, 32, -1, -1, -1)
        titleTv.minHeight = screenUtil.scale(100)

        val titleHintTv = rootView.findViewById<TextView>(R.id.main_head_title_hint)
        screenUtil.setScaledTextSize(titleHintTv, 25f)
        screenUtil.setPaddingScaled(titleHintTv, 32, -1, 32, -1)
        titleHintTv.minHeight = screenUtil.scale(100)

        val titleLineV = rootView.findViewById<View>(R.id.homeHot_titleLine)
        screenUtil.setViewSize(titleLineV, ViewGroup.LayoutParams.MATCH_PARENT, 1)

        //列表控件
        this.showListView =
            rootView.findViewById<RecyclerView>(R.id.homeHot_showRecyclerView)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        showListView.layoutManager = layoutManager
        // Gap added below every item.
        val scaledItemInterval = screenUtil.scale(30)
        val mItemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                child: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position = parent.getChildAdapterPosition(child)
                outRect.left = 0
                // The first item is pushed down by scale(110), matching the top margin given to
                // the refresh header below, so it starts under the title layout.
                outRect.top = if (position == ZERO_INDEX) {
                    screenUtil.scale(110)
                } else 0
                outRect.right = 0
                outRect.bottom = scaledItemInterval
            }
        }
        showListView.addItemDecoration(mItemDecoration)
        this.matchUtilView = rootView.findViewById<View>(R.id.homeHotMatchUtilView)
        val dimWindow = matchUtilView
        // While visible, this view swallows every touch; it is shown during the first load and
        // hidden again in onSuccess and onError.
        dimWindow.setOnTouchListener(TouchConsumer)

        val refreshView = rootView.findViewById<View>(R.id.homeHot_refreshHeader)
        screenUtil.setMarginsScaled(refreshView, 0, screenUtil.scale(110), 0, 0)
        this.mRefreshView = rootView.findViewById<SmartRefreshLayout>(R.id.homeHot_pullRefreshView)
        mRefreshView.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Resets paging so the request asks for page 1 with newId "-1"; passing true skips
                // the blocking overlay.
                page = 0
                newId = "-1"
                popularList?.clear()
                loadPopularList(true)
            }
        })
        mRefreshView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // Keeps page and newId from the last response, so the next page is requested.
                loadPopularList(true)
            }
        })

        if (!receiverRegistered) {
            val voteComplete = IntentFilter("com.wt.vote.detail.looknum")
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .registerReceiver(lookNumReceiver, voteComplete)
            receiverRegistered = true
        }
        // After a view recreation the stored list is shown again without a request; otherwise the
        // first load runs with the overlay shown.
        if (hasLoaded) {
            setupAdapter()
        } else {
            loadPopularList(false)
        }

        //标题
        titleLayout = rootView.findViewById(R.id.homeHot_titleLayout)
        // Raises the title above the list in its parent's drawing order.
        titleLayout.bringToFront()


        //列表滑动事件
        showListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
                debugLog(tag, "onScrollStateChanged=1==" + recyclerView.canScrollVertically(-1))
                debugLog(tag, "onScrollStateChanged=2==" + recyclerView.canScrollVertically(0))
                debugLog(tag, "onScrollStateChanged=3==" + recyclerView.canScrollVertically(1))
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val topRowVerticalPosition: Int =
                    if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                debugLog(tag, "onScrolled==topRowVerticalPosition=$topRowVerticalPosition")
                debugLog(tag, "onScrolled==dy=$dy")
                // At rest the first row sits scale(110) down, so the title shows; once scrolling
                // brings the first visible row's top above scale(80), or an empty list gives 0,
                // the title is hidden.
                if (topRowVerticalPosition < screenUtil.scale(80)) {
                    titleLayout.visibility = View.GONE
                } else {
                    titleLayout.visibility = View.VISIBLE
                }
            }
        })
    }


    //    播放数据回传
    private val playerCallback = object : HomeVoteAdapter.PlaybackListener {
        // Drops any current player, so the next getPlayer call builds a fresh one.
        override fun onPlaybackStarted() {
            releasePlayer()
        }

        // Clears the header video fields, so an adapter rebuilt later by setupAdapter shows no
        // header.
        override fun onPlaybackStopped() {
            haveVideo = 0
            videoId = -1
            videoTitle = null
            videoThumbPic = null
            picUrl = null
            videoUrl = null
            releasePlayer()
        }

        // Returns the single shared player: an existing one is stopped if playing and reset to the
        // idle state, otherwise a new one is created with error and info listeners.
        override fun getPlayer(): MediaPlayer {
            debugLog(tag, "getMediaPlayer mPlayer==$mediaPlayer")
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                }
                it.reset()
            } ?: run {
                mediaPlayer = MediaPlayer()
                mediaPlayer!!.setOnErrorListener(MediaErrorListener())
                mediaPlayer!!.setOnInfoListener(MediaInfoListener())
            }

            return mediaPlayer!!
        }
    }


    private val lookNumReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            debugLog(tag, "Received Share Result")
            if (intent.action.equals("com.wt.vote.detail.looknum")) {
                val lookNum = intent.getStringExtra("lookNum")
                debugLog(tag, "detailPosition===$detailPosition;  num===$lookNum, adapter==$adapter")
                adapter?.apply {
                    // A missing extra is written as "0".
                    val num = lookNum ?: "0"
                    // With the header shown, the list entry is one index lower: position 3 updates
                    // dataList[2] and notifies item 2.
                    if (detailPosition != -1) {
                        // With the video header shown, list items start one row later
                        if (showHeader) {
                            dataList[detailPosition - 1].iNumberOfViews = num
                            notifyItemChanged(detailPosition - 1)
                        } else {
                            dataList[detailPosition].iNumberOfViews = num;
                            notifyItemChanged(detailPosition)
                        }

                    }
                }
                // Reset so a broadcast not preceded by a new click changes nothing.
                this@HotFragment.detailPosition = -1
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Player and receiver belong to the view; clearing receiverRegistered lets the next
        // onViewCreated register again.
        releasePlayer()
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .unregisterReceiver(
                    lookNumReceiver
                )
            receiverRegistered = false
        }

    }

    override fun onResume() {
        super.onResume()
        debugLog(tag, "onResume isPlayer==$wasPlaying")
        // When a player was active at pause or release, every row is rebound so the adapter can
        // redraw its playback state.
        if (adapter != null && wasPlaying) {
            debugLog(tag, "notifyDataSetChanged==")
            adapter?.notifyDataSetChanged()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending list requests so no callback arrives after the fragment is destroyed.
        webUtil.cancelRequests("getpopularlist")
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        debugLog(tag, "aJSONString==$aJSONString")
        if (aOp.equals("getpopularlist")) {
            // Both refresh and load-more are ended whichever one started the request.
            mRefreshView.finishRefresh(true)
            mRefreshView.finishLoadMore(true)
            matchUtilView.visibility = View.GONE
            val gson = Gson()
            val data =
                gson.fromJson(aJSONString, ResultData.HomeHotResult::class.java)
            // Header video fields come from the first response only; later pages and refreshes
            // keep them.
            if (!hasLoaded) {
                haveVideo = data.iHaveVideo
                videoId = data.iVideoId
                videoTitle = data.iVideoTitle
                videoThumbPic = data.iVideoThumPic
                picUrl = data.iPic
                videoUrl = data.iVideo
            }
            hasLoaded = true
            newId = data.iNewId
            page = data.iPage
            debugLog(tag, "mPage==$page")
            if (popularList == null)
                popularList = ArrayList()
            // A null or empty page adds nothing but still updates page and newId above.
            if (data.iPopularList != null && data.iPopularList.size > 0)
                popularList!!.addAll(data.iPopularList)
            if (adapter != null && showListView.adapter != null) {
                // The first page replaces the adapter's data, later pages append to it
                if (page == 1) {
                    adapter!!.dataList.clear()
                }
                if (data.iPopularList != null) {
                    adapter!!.dataList.addAll(data.iPopularList)
                }
                adapter!!.notifyDataSetChanged()
            } else {
                setupAdapter()//更新
            }
        }
    }

    /**
     * Creates a new adapter on each call, copying the header fields as they stand, so it must run
     * after those fields are set.
     */
    fun setupAdapter() {
        adapter = HomeVoteAdapter(context, popularList, itemListener)
        adapter!!.showHeader = haveVideo == 1
        adapter!!.headerImageUrl = picUrl
        adapter!!.headerTitle = videoTitle
        adapter!!.headerSubtitle = videoUrl
        adapter!!.headerCoverUrl = videoThumbPic
        adapter!!.listener = playerCallback
        showListView.adapter = adapter
    }

    /**
     * Ends both refresh states as failed and hides the overlay; page and newId stay unchanged, so
     * a retry asks for the same page.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        mRefreshView.finishRefresh(false)
        mRefreshView.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * With isMore false the paging is reset and the touch-blocking overlay shown; pages hold 10
     * items, and after a response with page 2 the request sends "3".
     */
    private fun loadPopularList(isMore: Boolean) {
        val params: MutableMap<String, String?> = HashMap<String, String?>()
        if (!isMore) {
            page = 0
            newId = "-1"
            matchUtilView.visibility = View.VISIBLE
        }
        params["newId"] = newId
        params["page"] = (page + 1).toString()
        params["pageSize"] = 10.toString()
        webUtil.postToServer("getpopularlist", params, null, true, false, this)
    }



    //    停止视频
    fun pausePlayer() {
        // Uses stop rather than pause, and records whether anything was playing for onResume.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
            wasPlaying = true
        } else {
            wasPlaying = false
        }
    }

    //   释放视频
    private fun releasePlayer() {
        // wasPlaying records whether a player existed at all, even if idle.
        val hadPlayer = mediaPlayer != null
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.release()
        mediaPlayer = null
        // The adapter's reference is cleared as well so it does not keep the released player.
        adapter?.mediaPlayer = null
        wasPlaying = hadPlayer
    }

    override fun onPause() {
        super.onPause()
        // Playback is stopped whenever the fragment leaves the foreground.
        pausePlayer()
    }

    // Debug logging; output is disabled.
    private fun debugLog(tag: String, msg: String) {
    }

    internal object TouchConsumer : View.OnTouchListener {
        // consume touch events and do nothing...
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returning true consumes the touch so views underneath never receive it.
            return true
        }
    }
}
