/*
 * Shows the signed-in user's blacklist as a paged RecyclerView. From each row the user can open
 * that person's profile, block them after a confirmation dialog, or unblock them. Every server
 * call goes through webUtil.postToServer with this fragment as the callback, and onSuccess
 * dispatches on the operation name. pendingPosition carries the tapped row index from the click to
 * the response. currentPage holds the last page the server reported, and each list request asks
 * for the page after it. A local broadcast resets paging and reloads. The loaded flag and the
 * retained list let a recreated view rebuild its adapter without a new request.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

import app.base.NavigationHost
import app.base.WebBaseFragment
import app.profile.OtherUserFragment
import app.log.ErrorHandler
import app.ui2.CommonAlertDialog
import app.ui2.SpacingDecoration
import app.util.ElevationHelper

/**
 * Receives the results of its own postToServer calls through the WebUtil.RequestCallback methods
 * onSuccess and onError.
 */
class UserFollowFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private val tag = "UserFollowPage"

    /**
     * Cast from the hosting activity in onCreate; only the toolbar back button uses it.
     */
    private var host: NavigationHost? = null
    private lateinit var rootView: View

    // 黑名单列表
    private lateinit var showListView: RecyclerView
    // 覆盖遮罩（加载中）
    private lateinit var matchUtilView: View
    // 空状态提示
    private lateinit var emptyView: EmptyDescrView
    // 下拉刷新/上拉加载
    private lateinit var refreshLayout: SmartRefreshLayout

    // 是否已加载过数据（重建视图时直接复用）
    private var loaded = false
    // 当前页码
    private var currentPage: Int = FIRST_PAGE
    // 黑名单数据源
    private var blacklist: ArrayList<ContentData.BlacklistItem>? = null
    /**
     * A null value tells onSuccess to build a fresh adapter instead of appending to the current
     * one.
     */
    private var adapter: BlacklistAdapter? = null
    // 记录正在被操作（拉黑/取消）的项索引
    private var pendingPosition: Int? = null
    // 拉黑确认弹窗
    private var confirmDialog: CommonAlertDialog? = null
    // 广播是否已注册
    private var receiverRegistered = false

    /**
     * 拉黑/取消 回调接口实现
     */
    private val followListener = object : BlacklistAdapter.BlacklistListener {
        // Opens the profile inside ModalActivity, which receives the fragment class name and its
        // arguments as intent extras.
        override fun onItemClick(position: Int, uid: String, name: String) {
            val intent = Intent()
            intent.setClass(requireActivity(), ModalActivity::class.java)
            intent.putExtra(
                "contentFragment",
                OtherUserFragment::class.qualifiedName
            )
            intent.putExtra(
                "argument",
                OtherUserFragment.buildArguments(uid, name, "0")
            )
            startActivity(intent)
        }

        override fun onBlockClick(position: Int, uid: String) {
            // Dismissing any earlier dialog first keeps at most one confirmation on screen.
            confirmDialog?.dismiss()
            confirmDialog = CommonAlertDialog(
                requireContext(), false,
                "",
                getString(R.string.blacklist_warnInfo),
                getString(R.string.clear_blacklist_hint_content),
                getString(R.string.certain)
            )
            confirmDialog!!.let { alert ->
                alert.listener = object : CommonAlertDialog.AlertClickListener {
                    override fun onConfirm() {
                        confirmDialog = null
                        // The row index is recorded only on confirm, so a cancelled dialog leaves
                        // pendingPosition untouched.
                        pendingPosition = position
                        matchUtilView.visibility = View.VISIBLE
                        val map = HashMap<String, String>()
                        map["uid"] = uid
                        // The reply comes back to onSuccess under "addblacklist", where
                        // pendingPosition selects the row to update.
                        webUtil.postToServer("addblacklist", map, null, true, true, this@UserFollowFragment)
                    }

                    override fun onCancel() {
                        confirmDialog = null
                    }
                }
                alert.show()
            }
        }

        override fun onUnblockClick(position: Int, uid: String) {
            // Unblocking skips confirmation. The overlay blocks further taps until onSuccess or
            // onError hides it.
            pendingPosition = position
            matchUtilView.visibility = View.VISIBLE
            val map = HashMap<String, String>()
            map["uid"] = uid
            webUtil.postToServer("removeblacklist", map, null, true, true, this@UserFollowFragment)
        }
    }

    /**
     * 广播接收器：黑名单更新后重新加载列表
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 清空列表并强制重新加载
            currentPage = FIRST_PAGE
            blacklist?.clear()
            adapter = null
            showListView.adapter = null
            loadBlacklist(false)
        }
    }

    // ==================== 生命周期 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An already-set host is kept.
        if (host == null) {
            host = activity as NavigationHost?
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.follow_page, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = rootView.findViewById<Toolbar>(R.id.userFollow_naviToolbar)
        screenUtil.setViewSize(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolbar)

        val titleTextView = rootView.findViewById<TextView>(R.id.toolbar_title)
        screenUtil.setScaledTextSize(titleTextView, 36f)
        titleTextView.text = getString(R.string.my_black_list)

        val backButton = rootView.findViewById<Button>(R.id.toolbar_back_button)
        screenUtil.setDrawableBackground(requireContext(), backButton, R.drawable.back)
        screenUtil.setViewSize(backButton, 46, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        backButton.setOnClickListener { _ ->
            host!!.goBack()
        }

        // RecyclerView
        showListView = rootView.findViewById(R.id.userFollow_listView)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        showListView.layoutManager = layoutManager
        val space = screenUtil.scale(10)
        val itemDecoration = SpacingDecoration(0, space, 0, 0)
        showListView.addItemDecoration(itemDecoration)

        // 加载遮罩
        matchUtilView = rootView.findViewById(R.id.userFollow_matchUtilView)
        // While the overlay is visible, it swallows touches meant for the list beneath it.
        matchUtilView.setOnTouchListener(TouchConsumer)

        // 空状态
        emptyView = rootView.findViewById(R.id.userFollowEmptyView)
        screenUtil.scale(550)
        emptyView.refresh()

        // 下拉刷新 / 上拉加载
        refreshLayout = rootView.findViewById(R.id.userFollow_pullRefreshView)
        refreshLayout.setOnRefreshListener {
            // Resetting the page makes the request ask for page 1, and onSuccess then clears the
            // old items before adding the new ones.
            currentPage = FIRST_PAGE
            loadBlacklist(true)
        }
        // Load-more keeps currentPage, so it requests the page after the last one received.
        refreshLayout.setOnLoadMoreListener { loadBlacklist(true) }

        // 注册黑名单更新广播
        val filter = IntentFilter().apply {
            addAction("com.wt.vote.updateuserBlacklist_result")
            addAction("com.wt.vote.updateBlacklist_result")
        }
        // The receiver is registered with the application's LocalBroadcastManager. It is
        // unregistered in onDestroy, guarded by receiverRegistered.
        LocalBroadcastManager.getInstance(MyApplication.instance)
            .registerReceiver(refreshReceiver, filter)
        receiverRegistered = true

        // 加载数据
        if (loaded) {
            // When loaded is true, blacklist still holds earlier results, so only a new adapter is
            // attached and no request is sent.
            setupAdapter()
        } else {
            loadBlacklist(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the pending list request is cancelled; block and unblock requests are left alone.
        webUtil.cancelRequests("getblacklist")
        if (receiverRegistered) {
            receiverRegistered = false
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .unregisterReceiver(refreshReceiver)
        }
    }

    // ==================== 内部方法 ====================

    /**
     * 加载下一页黑名单列表
     * @param refreshing true=由下拉刷新/上拉加载触发（不显示加载遮罩），false=显示加载遮罩
     */
    private fun loadBlacklist(refreshing: Boolean) {
        if (!refreshing) {
            matchUtilView.visibility = View.VISIBLE
        }
        // Starting from FIRST_PAGE (0), the first request asks for page 1. After the server
        // reports iPage 2, the next request asks for page 3.
        val targetPage = currentPage + 1
        val map = HashMap<String, String>()
        map["page"] = "$targetPage"
        webUtil.postToServer("getblacklist", map, null, true, true, this)
    }

    private fun setupAdapter() {
        // The adapter is built over the fragment's own list, and the empty view follows its item
        // count.
        adapter = BlacklistAdapter(context, blacklist)
        adapter!!.listener = followListener
        showListView!!.adapter = adapter
        val dataSize = adapter!!.itemCount
        if (dataSize == 0) {
            emptyView.visibility = View.VISIBLE
        } else {
            emptyView.visibility = View.GONE
        }
    }

    // ==================== 网络回调 ====================

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // The overlay is hidden for every operation, whichever one succeeded.
        matchUtilView.visibility = View.GONE
        val jsonParser = Gson()

        when (aOp) {
            "getblacklist" -> {
                // Both finish calls are made because the request may have come from either a
                // pull-to-refresh or a load-more gesture.
                refreshLayout.finishRefresh(true)
                refreshLayout.finishLoadMore(true)
                loaded = true
                val result = jsonParser.fromJson(aJSONString, ResultData.myBlacklistResult::class.java)
                // The page number comes from the server's reply, not from the page that was
                // requested.
                currentPage = result.iPage

                // 初始化或复用数据源
                if (blacklist == null) {
                    // For example, if the reply reports page 1 and the list exists, it is emptied
                    // and the new items become the whole list. For page 2 or later, they are
                    // appended to what is already there.
                    blacklist = ArrayList()
                } else if (currentPage == 1) {
                    blacklist!!.clear()
                }
                if (result.iBlackList != null) {
                    blacklist!!.addAll(result.iBlackList)
                }

                // Adapter 初始化或复用
                if (adapter == null) {
                    // A new adapter is needed on the first load and after the broadcast receiver
                    // detached the list.
                    setupAdapter()
                } else if (showListView.adapter == null) {
                    setupAdapter()
                } else {
                    // Otherwise only this page's items are passed on, with refresh set when the
                    // page is 1, so the adapter can replace or append.
                    val newBlacklist = result.iBlackList
                    val refresh = currentPage == 1
                    adapter!!.updateDataList(newBlacklist, refresh)
                    adapter!!.notifyDataSetChanged()
                    if (adapter!!.itemCount == 0) {
                        emptyView.visibility = View.VISIBLE
                    } else {
                        emptyView.visibility = View.GONE
                    }
                }
            }

            "addblacklist" -> {
                val obj = jsonParser.fromJson(aJSONString, ResultData.getBlacklistStatus::class.java)
                // 更新本地数据 & Adapter
                blacklist!![pendingPosition!!].iIsBlack = obj.iIsBlack
                adapter!!.updateItemBlackStatus(pendingPosition!!, obj.iIsBlack)
                adapter!!.notifyItemChanged(pendingPosition!!)
                // After a block succeeds, the empty view is hidden regardless of the item count.
                emptyView.visibility = View.GONE
            }

            "removeblacklist" -> {
                val obj = jsonParser.fromJson(aJSONString, ResultData.getBlacklistStatus::class.java)
                // 更新本地数据 & Adapter
                blacklist!![pendingPosition!!].iIsBlack = obj.iIsBlack
                adapter!!.updateItemBlackStatus(pendingPosition!!, obj.iIsBlack)
                adapter!!.notifyItemChanged(pendingPosition!!)
                // 如果列表变空显示空状态
                if (adapter!!.itemCount == 0) {
                    emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        // Both refresh states end as failed and the overlay is hidden, whichever operation failed.
        // pendingPosition keeps its value until the next click replaces it.
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        // The error is reported through ErrorHandler using the generic code and the raw error
        // message.
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    // ==================== 常量 & 内部类 ====================

    companion object {
        /** 初始页码，请求时取 currentPage + 1 */
        const val FIRST_PAGE = 0
    }

    /**
     * 拦截遮罩上的所有触摸事件，防止穿透
     */
    private object TouchConsumer : View.OnTouchListener {
        /**
         * Returning true consumes every event, including taps and scrolls.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }
}
