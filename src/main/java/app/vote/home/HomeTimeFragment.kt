/*
 * Shows a paged home timeline of vote items that the fragment fetches from the server through
 * WebUtil and gets back in onSuccess or onError. loadHomeList requests a page of "gethometimelist"
 * and appends the result, while pull-to-refresh requests "getnewhometimelist" relative to the
 * first shown post and prepends the result. The cursor (currentPage, latestId) comes from each
 * page response and is sent back on the next load-more. voteItems and hasLoaded outlive the view,
 * so a recreated view rebuilds its adapter without refetching. A tapped row's position is kept so
 * that a local "com.wt.vote.detail.looknum" broadcast can update that row's view count.
 */
package app.vote.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.util.IndexedCallback

import java.util.HashMap

class HomeTimeFragment : WebBaseFragment(), WebUtil.RequestCallback {
    lateinit var rootView: View
    lateinit var showListView: RecyclerView
    /**
     * Guards the local receiver so it is registered at most once per view and unregistered only if
     * registered.
     */
    var receiverRegistered = false
    lateinit var titleLayout: View
    /**
     * Overlay shown during a fresh (non load-more) load and hidden on any response; TouchConsumer
     * makes it swallow touches meanwhile.
     */
    lateinit var matchUtilView: View
    /**
     * Set once a "gethometimelist" response arrives; onViewCreated then reuses voteItems instead
     * of requesting again.
     */
    private var hasLoaded = false
    val logTag: String = HomeTimeFragment::class.java.simpleName

    //当前页数
    var currentPage = 0

    /**
     * Created lazily on the first response and kept across view recreation, since it belongs to
     * the fragment rather than the view.
     */
    var voteItems: ArrayList<ContentData.HomeVoteItem>? = null
    var adapter: HomeVoteAdapter2? = null

    /**
     * 刷新加载控件
     */
    private lateinit var refreshLayout: SmartRefreshLayout

    /**
     * "-1" marks a fresh start; each page response replaces it with iNewId, which is sent as
     * "newId" on the next page request.
     */
    private var latestId: String = "-1"
    /**
     * Both refresh indicators are finished and the overlay hidden whatever the operation, then the
     * operation name decides between appending a page and prepending newer items.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        log(logTag, "aJSONString==$aJSONString")
        refreshLayout.finishRefresh(true)
        refreshLayout.finishLoadMore(true)
        matchUtilView.visibility = View.GONE
        val parser = Gson()
        if (aOp.equals("gethometimelist")) {
            hasLoaded = true
            val itemData: ResultData.HomeIndexResult = parser.fromJson(
                aJSONString,
                ResultData.HomeIndexResult::class.java
            )
            // Stores the server's cursor so the next load-more continues from this page.
            latestId = itemData.iNewId
            currentPage = itemData.iPage
            if (voteItems == null) {
                voteItems = ArrayList()
            }
            if (itemData.iTopicList != null && itemData.iTopicList.isEmpty().not()) {
                voteItems!!.addAll(itemData.iTopicList)
            }
            // The adapter is rebuilt when none exists or when the RecyclerView has none attached,
            // as happens after the view is recreated.
            if (adapter == null || showListView.adapter == null) {
                setupAdapter()
            } else {
                itemData.iTopicList?.let { adapter!!.dataList.addAll(it) }
                adapter!!.notifyDataSetChanged()
            }
        } else if (aOp.equals("getnewhometimelist")) {
            val itemData: ResultData.HomeIndexResult = parser.fromJson(
                aJSONString,
                ResultData.HomeIndexResult::class.java
            )
            if (voteItems == null) {
                voteItems = ArrayList()
            }
            if (itemData.iTopicList != null && itemData.iTopicList.isEmpty().not()) {
                // Newer items go in at index 0 so they appear above those already shown.
                voteItems!!.addAll(0, itemData.iTopicList)
            }
            if (adapter == null || showListView.adapter == null) {
                setupAdapter()
            } else {
                itemData.iTopicList?.let { adapter!!.dataList.addAll(0, it) }
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Finishing with false lets the refresh layout show the failure, and hiding the overlay lets
     * touches reach the list again.
     */
    override fun onError(
        aOp: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?
    ) {
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * The receiver is tied to the view's lifetime; clearing the flag lets onViewCreated register
     * it again for a new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .unregisterReceiver(lookNumReceiver)
            receiverRegistered = false
        }
    }


    /**
     * A fresh load resets the cursor and shows the overlay. Example: a fresh load sends newId=-1,
     * page=1 and pageSize=10; if the response has iPage=1, the next load-more sends page=2 with
     * the returned iNewId.
     */
    fun loadHomeList(isLoadMore: Boolean) {

        if (isLoadMore.not()) {
            currentPage = START_INDEX
            latestId = "-1"
            matchUtilView.visibility = View.VISIBLE
        }
        val params = HashMap<String, String>()
        params["newId"] = latestId
        params["page"] =( currentPage + 1).toString()
        params["pageSize"] =(START_INDEX + 10).toString()

        webUtil.postToServer(
            "gethometimelist", params, null, true, false,
            this
        )
    }

    /**
     * Builds a new adapter over voteItems; it is called for the first response or when a recreated
     * view has no adapter yet.
     */
    fun setupAdapter() {
        adapter = HomeVoteAdapter2(
            context,
            voteItems,
            itemListener
        )
        showListView.adapter = adapter
    }

    /**
     * onUserClick opens the author's profile and onItemClick opens the post detail. Both
     * start ModalActivity with a fragment class name and an "argument" bundle.
     */
    private val itemListener: IndexedCallback<ContentData.HomeVoteItem> =
        object : IndexedCallback<ContentData.HomeVoteItem> {
            override fun onUserClick(
                position: Int,
                itemData: ContentData.HomeVoteItem
            ) {
                //进入对方个人界面
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", OtherUserFragment::class.java.name)
                val uid: String = itemData.iUid
                val userName: String = itemData.iUName
                val queryParams = Bundle()
                queryParams.putString(OtherUserFragment.ARG_ARTILCE_UID, uid)
                queryParams.putString(OtherUserFragment.ARG_ARTILCE_USERNAME, userName)
                queryParams.putString("notiId", "0")
                intent.putExtra("argument", queryParams)
                startActivity(intent)
            }


            override fun onItemClick(
                position: Int,
                itemData: ContentData.HomeVoteItem
            ) {
                // Remembered so that lookNumReceiver knows which row to update when the detail
                // screen broadcasts a view count.
                clickedPosition = position
                //进入详情
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                intent.putExtra("contentFragment", PostDetailFragment::class.java.name)
                val postId: String = itemData.iPostID
                val queryParams = Bundle()
                queryParams.putString("iPostID", postId)
                queryParams.putString("notiId", "0")
                intent.putExtra("argument", queryParams)
                startActivity(intent)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_home_time_main, container, false)
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val titleTv = rootView.findViewById<View?>(R.id.title_tv) as TextView
        screenUtil.setScaledTextSize(titleTv, 45f)
        screenUtil.setPaddingScaled(titleTv, 32, 0, 0, 0)
        titleTv.minHeight = screenUtil.scale(50 * 2)

        val titleHintTv = rootView.findViewById<View?>(R.id.hint_tv) as TextView
        screenUtil.setScaledTextSize(titleHintTv, 25f)
        screenUtil.setPaddingScaled(titleHintTv, 32, 0, 32, 0)
        titleHintTv.minHeight = screenUtil.scale(50 * 2)

        val titleLine = rootView.findViewById<View?>(R.id.homeTime_titleLine)
        screenUtil.setViewSize(titleLine, -1, 1)


        //setup showListView
        showListView = rootView.findViewById<View?>(R.id.homeTime_showRecyclerView) as RecyclerView
        showListView.layoutManager = LinearLayoutManager(context)
        // Scaled bottom gap given to every row by the decoration below.
        val margin = screenUtil.scale(15 * 2)
        val middleDividerDecoration: RecyclerView.ItemDecoration =
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    outRect.left = 0
                    val pos = parent.getChildAdapterPosition(view)
                    // Only the first adapter position gets a scaled top offset of 110, the same
                    // offset given to the refresh header, so the list starts below the title that
                    // is brought to the front over it.
                    if (pos == START_INDEX) {
                        outRect.top = screenUtil.scale(55 * 2)
                    } else {
                        outRect.top = 0
                    }

                    outRect.right = 0
                    outRect.bottom = margin
                }
            }
        showListView.addItemDecoration(middleDividerDecoration)
        matchUtilView = rootView.findViewById(R.id.homeTimeMatchUtilView)
        // Touches on the overlay are consumed while a fresh load is in progress.
        matchUtilView.setOnTouchListener(TouchConsumer)

        //设置刷新距离
        val headerView = rootView.findViewById<View>(R.id.homeTime_refreshHeader)
        // Moves the refresh header down by the same scaled 110 so that it appears below the title
        // area.
        screenUtil.setMarginsScaled(headerView, 0, screenUtil.scale(55 * 2), 0, 0)
        refreshLayout = rootView.findViewById<SmartRefreshLayout>(R.id.homeTime_pullRefreshView)
        // Uses the first shown post id as the reference for newer items, or "0" when voteItems is
        // null or empty.
        refreshLayout.setOnRefreshListener(
            OnRefreshListener { refreshlayout ->
                val topicId: String = if (voteItems != null) {
                    if (voteItems!!.size > 0) {
                        voteItems!![0].iPostID
                    } else "0"
                } else "0"
                val params = HashMap<String, String>()
                params["topicId"] = topicId
                webUtil.postToServer(
                    "getnewhometimelist", params, null, true, false,
                    this@HomeTimeFragment
                )
            })
        // Load-more continues from the stored cursor without resetting it.
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener { refreshlayout -> loadHomeList(true) })
        // Registers only when not already registered, so repeated onViewCreated calls do not add
        // duplicate receivers.
        if (receiverRegistered.not()){
            val intent = IntentFilter("com.wt.vote.detail.looknum")
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .registerReceiver(lookNumReceiver, intent)
            receiverRegistered = true
        }
        // A recreated view rebinds the data it already has; only the first view triggers a fresh
        // load.
        if (hasLoaded) {
            setupAdapter()
        } else {
            loadHomeList(false)
        }
        titleLayout = rootView.findViewById(R.id.homeTime_titleLayout)
        // Draws the title above the list it overlaps.
        titleLayout.bringToFront()
        showListView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                log(logTag, "onScrollStateChanged=1==" + recyclerView.canScrollVertically(-1))
                log(logTag, "onScrollStateChanged=2==" + recyclerView.canScrollVertically(0))
                log(logTag, "onScrollStateChanged=3==" + recyclerView.canScrollVertically(1))
            }

            // At rest the first row sits at the decoration's 110 offset, so the title shows; once
            // the first visible child's top falls below scaled 80, after about 30 scaled units of
            // scrolling or when another row is first, the title is hidden.
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                val topRowVerticalPosition =
                    if (recyclerView.childCount == 0) 0 else recyclerView.getChildAt(0).top
                log(logTag, "onScrolled==topRowVerticalPosition=$topRowVerticalPosition")
                log(logTag, "onScrolled==dy=$dy")

                if (topRowVerticalPosition < screenUtil.scale(40 * 2)) {
                    titleLayout.visibility = View.GONE
                } else {
                    titleLayout.visibility = View.VISIBLE
                }
            }
        })

    }

    /**
     * -1 means no row is waiting for a view-count update.
     */
    private var clickedPosition = -1
    /**
     * Updates the clicked row only when an adapter exists, the broadcast carries "lookNum" and a
     * position is pending; the position is then cleared to -1, so a later broadcast does not touch
     * the same row.
     */
    private val lookNumReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context?,
            intent: Intent
        ) {
            log(logTag, "Received Share Result")
            if (intent.action.equals("com.wt.vote.detail.looknum")) {
                val lookNum = intent.getStringExtra("lookNum")
                if (adapter != null && lookNum != null) {
                    if (clickedPosition != -1) {
                        adapter!!.dataList[clickedPosition].iNumberOfViews = lookNum
                        adapter!!.notifyItemChanged(clickedPosition)
                    }
                }
                clickedPosition = -1
            }
        }
    }


    /**
     * Cancels pending page requests for this fragment's callback once it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        webUtil.cancelRequests("gethometimelist")
    }


    override fun onResume() {
        super.onResume()
    }

    // 调试日志，当前为空实现
    private fun log(tag: String, msg: String) {
    }

    /**
     * Returns true for every event, so views under the overlay get no touches.
     */
    internal object TouchConsumer : View.OnTouchListener {
        override fun onTouch(
            v: View?,
            event: MotionEvent?
        ): Boolean {
            return true
        }
    }



    companion object {
        /**
         * Serves both as the reset value for currentPage and as the adapter position of the first
         * row.
         */
        const val START_INDEX = 0
    }

}
