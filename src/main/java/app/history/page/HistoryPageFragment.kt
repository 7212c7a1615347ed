/*
 * Shows the signed-in user's history as a paged list with pull-to-refresh, load-more and a
 * clear-all action, all backed by server requests. Each request goes through webUtil with this
 * fragment as callback, and onSuccess or onError then ends the refresh state and hides the loading
 * overlay. currentPage holds the last page number the server reported, and the next request asks
 * for that number plus one. historyItems caches the loaded rows, so a recreated view rebuilds its
 * adapter from them without a new request.
 */
package app.history.page

import android.content.Intent
import android.os.Bundle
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
import app.ui2.MenuDialog
import app.ui2.SpacingDecoration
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

/**
 * Gets network results through the RequestCallback methods, which tell the operations apart by the
 * "gethistorylist" and "clearhistory" op names.
 */
class HistoryPageFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    private var refreshLayout: SmartRefreshLayout? = null
    private var historyList: RecyclerView? = null
    private var matchUtilView: View? = null
    private var emptyView: EmptyDescrView? = null
    /**
     * Set by the first successful list response and kept while the fragment exists, so
     * onViewCreated can reuse historyItems instead of fetching again.
     */
    private var historyLoaded = false
    private var dialog: MenuDialog? = null
    /**
     * Last page number returned by the server, with 0 meaning nothing is loaded yet, so the next
     * request asks for page 1.
     */
    private var currentPage = 0
    private var historyItems: ArrayList<ContentData.MyHistoryItem>? = null
    private var adapter: MyHistoryAdapter? = null
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (view != null) {
                when(view.id) {
                    R.id.naviLeftBtn -> {
                        activity!!.finish()
                        // An enter animation of 0 plays none, so only the slide-out of the closing
                        // screen is shown.
                        activity!!.overridePendingTransition(0, R.anim.fragment_slide_out_from_top_200ms)
                    }
                    R.id.naviRightBtn -> {
                        // Any dialog still open is dismissed first, so repeated taps never stack
                        // two dialogs.
                        dialog?.dismiss()
                        dialog = MenuDialog(requireContext(), getString(R.string.clear_history), "")
                        dialog!!.listener = object : MenuDialog.MenuClickListener {
                            override fun onFirstButtonClick() {
                                val params = HashMap<String, String>()
                                // Shows the touch-blocking overlay until onSuccess or onError
                                // hides it.
                                matchUtilView!!.visibility = View.VISIBLE
                                webUtil.postToServer("clearhistory", params, null, true, true, this@HistoryPageFragment)
                            }

                            // The second button only closes the dialog and sends no request.
                            override fun onSecondButtonClick() {}
                        }
                        dialog!!.show()
                    }
                }
            }
        }
    }
    private val itemListener: IndexedCallback<ContentData.MyHistoryItem> = object : IndexedCallback<ContentData.MyHistoryItem> {
        // Tapping the user part of a row opens that user's profile in a ModalActivity, which gets
        // the fragment class name and its arguments as extras.
        override fun onUserClick(index: Int, itemData: ContentData.MyHistoryItem) {
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", OtherUserFragment::class.java.name)
            intent.putExtra("argument", OtherUserFragment.buildArguments(itemData.iUid, "", "0"))
            startActivity(intent)
        }

        // Tapping elsewhere on a row opens the post given by the row's iTopicId.
        override fun onItemClick(index: Int, itemData: ContentData.MyHistoryItem) {
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra("contentFragment", PostDetailFragment::class.java.name)
            intent.putExtra("argument", PostDetailFragment.newArguments(itemData.iTopicId, "0"))
            startActivity(intent)
        }
    }
    /**
     * Returning true consumes every touch, so while matchUtilView is visible, the list and buttons
     * beneath it get no input.
     */
    object NoOpTouchListener : View.OnTouchListener {
        override fun onTouch(view: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    override fun onSuccess(op: String?, jsonString: String?) {
        refreshLayout!!.finishRefresh(true)
        refreshLayout!!.finishLoadMore(true)
        matchUtilView!!.visibility = View.GONE
        // After a clear, the cache and page counter are reset and the adapter is rebuilt with no
        // items, so the empty view appears without a new list request.
        if(op == "clearhistory") {
            currentPage = 0
            historyItems = null
            refreshHistoryList()
            return
        }
        if (op != "gethistorylist") return
        historyLoaded = true
        val json = Gson()
        val data = json.fromJson(jsonString, ResultData.myHistoryResult::class.java)
        // The server's page number decides whether rows replace or extend the list. For example,
        // with currentPage 0 the request asks for page "1", the reply with iPage 1 clears old
        // rows, and the next load-more asks for "2", whose rows are appended.
        currentPage = data.iPage
        val page = currentPage
        val items = historyItems
        if (items == null) {
            historyItems = ArrayList()
        } else if (page == 1) {
            items.clear()
        }
        // A missing or empty iHistoryList leaves the cache as it is, but a page 1 reply has
        // already cleared it.
        if (data.iHistoryList != null && data.iHistoryList.size > 0) historyItems!!.addAll(data.iHistoryList)
        // When an adapter is already attached, it is updated in place, which keeps the scroll
        // position. Otherwise a new adapter is built from the cache.
        if (adapter != null && historyList!!.adapter != null) {
            if (currentPage == 1) adapter!!.dataList.clear()
            if (data.iHistoryList != null) adapter!!.dataList.addAll(data.iHistoryList)
            adapter!!.notifyDataSetChanged()
            // The empty view is shown only when the adapter ends up with no rows.
            emptyView!!.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
            return
        }
        refreshHistoryList()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView was set in onCreateView, which the framework runs before this method.
        val myToolbar = rootView.findViewById<Toolbar>(R.id.UserStarPage_toolbar)
        screenUtil.setViewSize(myToolbar, -1, 110)
        val elevation = ElevationHelper(screenWidth)
        elevation.applyElevationAlt(myToolbar)
        val leftNvaiBtn = rootView.findViewById<Button>(R.id.naviLeftBtn)
        screenUtil.setDrawableBackground(requireContext(), leftNvaiBtn, R.drawable.arrow_back_material_dark4)
        screenUtil.setViewSize(leftNvaiBtn, 72, 72)
        screenUtil.setMarginsScaled(leftNvaiBtn, 32, -1, 32, -1)
        leftNvaiBtn.setOnClickListener(clickListener)
        val rightNvaiBtn = rootView.findViewById<Button>(R.id.naviRightBtn)
        screenUtil.setDrawableBackground(requireContext(), rightNvaiBtn, R.drawable.delete_white_24dp)
        screenUtil.setViewSize(rightNvaiBtn, 72, 72)
        screenUtil.setMarginsScaled(rightNvaiBtn, 32, -1, 32, -1)
        rightNvaiBtn.setOnClickListener(clickListener)
        val toolbarTitle = rootView.findViewById<TextView>(R.id.naviMidTv)
        screenUtil.setScaledTextSize(toolbarTitle, 36f)
        toolbarTitle.text = getString(R.string.history)
        historyList = rootView.findViewById(R.id.UserStarPageRecyclerView)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        historyList!!.setLayoutManager(layoutManager)
        val spacing = SpacingDecoration(0, screenUtil.scale(20), 0, 0)
        historyList!!.addItemDecoration(spacing)
        matchUtilView = rootView.findViewById(R.id.UserStarPageMatchUtilView)
        // The overlay gets a touch listener that swallows input while a request is running.
        matchUtilView!!.setOnTouchListener(NoOpTouchListener)
        emptyView = rootView.findViewById(R.id.UserStarEmptyView)
        screenUtil.scale(550)
        emptyView!!.refresh()
        refreshLayout = rootView.findViewById(R.id.UserStarPage_pullRefreshView)
        refreshLayout!!.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Resetting to 0 makes the refresh ask for page 1, so the reply replaces the list
                // instead of adding to it.
                currentPage = 0
                loadHistory(true)
            }
        })

        refreshLayout!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout){
                // Load-more keeps currentPage, so it asks for the page after the last one
                // received.
                loadHistory(true)
            }
        })
        // A view recreated after a successful load shows the cached rows. Only the first view
        // starts a request, and that one shows the overlay.
        if (historyLoaded) refreshHistoryList()
        else loadHistory(false)
    }
    /**
     * Both refresh animations end as failed, and the overlay is hidden, so the list can be used
     * again after the error is shown.
     */
    override fun onError(op: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        refreshLayout!!.finishRefresh(false)
        refreshLayout!!.finishLoadMore(false)
        matchUtilView!!.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }
    /** isLoadMore false: shows the loading overlay before requesting the next page */
    fun loadHistory(isLoadMore: Boolean) {
        if (!isLoadMore) matchUtilView!!.visibility = View.VISIBLE
        val params = HashMap<String, String>()
        // Pages are numbered from 1 and sent as a string parameter.
        params["page"] = (currentPage + 1).toString()
        webUtil.postToServer("gethistorylist", params, null, true, true, this)
    }
    fun refreshHistoryList() {
        // Builds a new adapter from the cache each time. A null cache after a clear gives an
        // adapter whose item count decides the empty view.
        adapter = MyHistoryAdapter(context, historyItems, itemListener)
        historyList!!.adapter = adapter
        emptyView!!.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.user_star_page, container, false)
        return rootView
    }
    override fun onDestroy() {
        super.onDestroy()
        // Only pending list requests are cancelled by name when the fragment is destroyed.
        webUtil.cancelRequests("gethistorylist")
    }
}
