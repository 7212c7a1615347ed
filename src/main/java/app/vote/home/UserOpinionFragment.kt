/*
 * Shows the signed-in user's opinions as a paged list with pull-to-refresh and load-more, fetching
 * each page through webUtil's "getmyopinion" request and receiving the reply in onSuccess or
 * onError. onCreateView must inflate rootView before onViewCreated looks views up in it.
 * loadOpinions always asks for currentPage+1, and onSuccess copies the server's returned page back
 * into currentPage, so paging advances only on a successful reply. Fetched items build up in
 * opinions, and the first batch is wrapped in a new OpinionAdapter. Later pages are appended to
 * that adapter's dataList. While the first load runs, a full-screen overlay swallows touches, and
 * both callbacks hide it.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.util.ElevationHelper
import app.util.IndexedCallback
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

class UserOpinionFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    private lateinit var showListView: RecyclerView
    private lateinit var matchUtilView: View
    private lateinit var emptyView: EmptyDescrView
    private lateinit var refreshLayout: SmartRefreshLayout

    /**
     * Set only after a successful reply; when the view is created again, a true value rebuilds the
     * list from the cached opinions instead of fetching again.
     */
    private var hasLoaded = false
    /**
     * Last page number the server returned; 0 means nothing loaded yet, so the first request asks
     * for page 1.
     */
    private var currentPage = PAGE_START_INDEX
    /**
     * Stays null until the first successful reply creates it.
     */
    private var opinions: ArrayList<ContentData.MyOpinionItem>? = null
    private var adapter: OpinionAdapter? = null
    private val pageTag: String = "UserOpinionPage"

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title: Toolbar = rootView.findViewById(R.id.UserStarPage_toolbar)
        screenUtil.setViewSize(title, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(title)
        val ctx = requireContext()
        val Util = screenUtil
        val back2Btn = rootView.findViewById<Button>(R.id.button_close_fill)
        Util.setDrawableBackground(ctx, back2Btn, R.drawable.back_symbol)
        Util.setViewSize(back2Btn, 72, 72)
        Util.setMarginsScaled(back2Btn, 32, -1, 32, -1)
        back2Btn.setOnClickListener(backClickListener)

        val rightBtn = rootView.findViewById<Button>(R.id.action_button_right)
        rightBtn.visibility = View.GONE

        val titleBarText = rootView.findViewById<TextView>(R.id.title_bar_text)
        screenUtil.setScaledTextSize(titleBarText, 36f)
        titleBarText.text = getString(R.string.your_opinion_page_title)

        this.showListView = rootView.findViewById(R.id.UserStarPageRecyclerView)
        showListView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)

        //方便避免在未加载时误触
        this.matchUtilView = rootView.findViewById(R.id.UserStarPageMatchUtilView)
        matchUtilView.setOnTouchListener(NoOpTouchListener)

        val emptyView_1 = rootView.findViewById<EmptyDescrView>(R.id.UserStarEmptyView)
        this.emptyView = emptyView_1
        screenUtil.scale(550)
        emptyView_1.refresh()

        val refreshLayout_1 = rootView.findViewById<SmartRefreshLayout>(R.id.UserStarPage_pullRefreshView)
        this.refreshLayout = refreshLayout_1
        refreshLayout_1.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Resetting to 0 makes the request ask for page "1", and onSuccess then clears the
                // old items instead of appending to them.
                currentPage = PAGE_START_INDEX
                loadOpinions(true)
            }
        })
        refreshLayout_1.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // Keeps currentPage, so after page 3 this asks for page 4; passing true skips the
                // touch-blocking overlay.
                loadOpinions(true)
            }
        })
        if (this.hasLoaded) {
            this.refreshAdapter()
        } else {
            // First display with no cached data: fetch page 1 with the overlay shown.
            loadOpinions(false)
        }
    }

    private val backClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (view != null) {
                val id = view.id
                if (id == R.id.button_close_fill) {
                    val ctx = requireActivity()
                    ctx.finish()
                    // The exit animation is set right after finish so it applies to this
                    // activity's closing transition.
                    ctx.overridePendingTransition(0, R.anim.dialog_exit)
                }
            }
        }
    }

    private val itemClickListener = object : IndexedCallback<ContentData.MyOpinionItem> {
        override fun onUserClick(position: Int, itemData: ContentData.MyOpinionItem) {
            //跳转个人主页
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", OtherUserFragment::class.java.name)
            // Opens the author's profile inside ModalActivity, passing the fragment class name and
            // its arguments as extras.
            intent.putExtra("argument", OtherUserFragment.buildArguments(itemData.iUid, "", "0"))
            startActivity(intent)
        }

        override fun onItemClick(position: Int, itemData: ContentData.MyOpinionItem) {
            //跳转评论详情
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PostDetailFragment::class.java.name)
            intent.putExtra("argument", PostDetailFragment.newArguments(itemData.iId, "0"))
            startActivity(intent)
        }
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // Both indicators are stopped because this callback cannot tell whether a refresh or a
        // load-more started the request.
        refreshLayout.finishRefresh(true)
        refreshLayout.finishLoadMore(true)
        matchUtilView.visibility = View.GONE
        Log.e(pageTag, "aJSONString==" + aJSONString)
        when (aOp) {
            "getmyopinion" -> {
                this.hasLoaded = true
                val opinionResult = Gson().fromJson(aJSONString, ResultData.myOpinionResult::class.java)
                // The server's page overwrites the local counter, e.g. a reply with iPage 2 makes
                // the next load-more ask for page 3.
                this.currentPage = opinionResult.iPage

                if (this.opinions == null) {
                    this.opinions = ArrayList()
                } else if (currentPage == 1) {
                    this.opinions!!.clear()
                }

                val opinionList = opinionResult.iOpinionList
                if (opinionList != null && opinionList.size > 0) {
                    opinions!!.addAll(opinionResult.iOpinionList)
                }
                // An adapter already attached is updated in place by appending to its own
                // dataList, and is cleared first when the reply is page 1 (PAGE_START_INDEX+1).
                if (adapter != null && showListView.adapter != null) {
                    val dataset = opinionResult.iOpinionList
                    val isFirstPage = currentPage == PAGE_START_INDEX+1
                    if (isFirstPage) {
                        adapter!!.dataList.clear()
                    }
                    if (dataset != null) {
                        adapter!!.dataList.addAll(dataset)
                    }
                    adapter!!.notifyDataSetChanged()
                    emptyView.visibility = if (adapter!!.itemCount==0) View.VISIBLE else View.GONE
                } else {
                    // No adapter attached yet, as on the first load, so one is built from the
                    // cached list.
                    refreshAdapter()
                }
            }
        }
    }

    /**
     * currentPage is left unchanged, so a retry asks for the same page again.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * isLoadMore is false only for the first automatic load, the one case that shows the overlay.
     */
    private fun loadOpinions(isLoadMore: Boolean) {
        if (!isLoadMore)
            matchUtilView.visibility = View.VISIBLE

        val param = HashMap<String, String>()
        // The page is sent as a string, e.g. currentPage 0 gives "1".
        param["page"] = (currentPage+1).toString()
        webUtil.postToServer("getmyopinion", param, null, true, true, this)
    }

    private fun refreshAdapter() {
        // A new adapter is created on every call, replacing any previous one on the RecyclerView.
        adapter = OpinionAdapter(context, opinions, itemClickListener)
        showListView.adapter = adapter
        emptyView.visibility = if (adapter!!.itemCount==0) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.comment_opinions_page, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any pending request tagged "getmyopinion" when the fragment is destroyed.
        webUtil.cancelRequests("getmyopinion")
    }

    /**
     * Returning true marks every touch as handled, so views under the visible overlay get no touch
     * events.
     */
    object NoOpTouchListener: View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            //纯粹消耗事件
            return true
        }
    }
    companion object {
        private const val PAGE_START_INDEX = 0
    }
}
