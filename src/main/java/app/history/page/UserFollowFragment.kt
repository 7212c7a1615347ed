/*
 * Shows a paged list of users, either the ones the current user follows (followType 4) or the ones
 * following the current user. Each row can be followed, unfollowed after a confirmation dialog, or
 * opened as a profile in a modal activity. Every request goes through webUtil.postToServer with
 * this fragment as the callback, and onSuccess dispatches on the operation name to merge pages
 * into the matching list and adapter and to toggle the empty view. matchUtilView acts as a
 * touch-blocking mask while a request runs, and selectedPosition carries the tapped row from the
 * click to the follow or unfollow response.
 */
package app.history.page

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

import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.ui2.CommonAlertDialog
import app.ui2.SpacingDecoration
import app.util.ElevationHelper

import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import app.log.LoginManager
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

class UserFollowFragment : WebBaseFragment(), WebUtil.RequestCallback {

    private var host: NavigationHost? = null

    private val tag = "UserFollowPage"

    private lateinit var rootView: View
    private lateinit var showListView: RecyclerView
    private lateinit var matchUtilView: View
    private lateinit var emptyView: EmptyDescrView
    private lateinit var mRefreshView: SmartRefreshLayout
    private var title : String? = null

    /**
     * Set once any list response arrives, so a recreated view can rebuild the adapter from the
     * kept lists instead of fetching again.
     */
    private var dataLoaded = false

    /**
     * Last page number reported by the server (result.iPage); 0 means nothing is loaded yet, so
     * loadData's page + 1 requests page 1.
     */
    private var page = 0
    private var followingList: ArrayList<ContentData.MyFollowItem>? = null
    private var followingAdapter: FollowListAdapter? = null
    /**
     * Row index of the pending follow or unfollow; it must be set before a followuser or
     * cancelfollowuser response arrives, because onSuccess reads it with !!.
     */
    private var selectedPosition: Int? = null

    private var followedList: ArrayList<ContentData.MyFollowItem>? = null
    private var followedAdapter: FollowListAdapter? = null

    // 4: 我关注的用户列表，其他值: 关注我的用户列表
    private var followType = 4
    private var confirmDialog: CommonAlertDialog? = null

    /**
     * Row callbacks from FollowListAdapter; the positions they pass index followingList or
     * followedList, whichever matches followType.
     */
    private val itemListener = object :
        FollowListAdapter.FollowListener {
        override fun onFollowRequest(position: Int, uid: String) {
            selectedPosition = position
            matchUtilView.visibility = View.VISIBLE

            val params = hashMapOf(
                "uid" to uid
            )

            // The response comes back to onSuccess as "followuser", which updates only the row
            // stored in selectedPosition.
            webUtil.postToServer(
                "followuser", params, null, true,
                true, this@UserFollowFragment
            )
        }

        override fun onUnfollowClick(position: Int, uid: String) {
            // Any earlier confirmation is dismissed first, so only one dialog is open and
            // confirmDialog always refers to it.
            confirmDialog?.dismiss()

            confirmDialog =
                CommonAlertDialog(
                    requireContext(),
                    false,
                    null,
                    getString(R.string.cancel_follow_alertTitle),
                    getString(R.string.cancel_follow_alertContent),
                    getString(R.string.certain)
                )
            confirmDialog!!.listener = object :
                CommonAlertDialog.AlertClickListener {
                override fun onConfirm() {
                    // Clearing the reference on both confirm and cancel means the next
                    // onUnfollowClick has nothing stale to dismiss.
                    confirmDialog = null

                    selectedPosition = position
                    matchUtilView.visibility = View.VISIBLE
                    val params = hashMapOf(
                        "uid" to uid
                    )

                    webUtil.postToServer(
                        "cancelfollowuser", params, null, true,
                        LoginManager.instance!!.isLoggedIn(), this@UserFollowFragment
                    )
                }

                override fun onCancel() {
                    confirmDialog = null
                }
            }
            confirmDialog!!.show()
        }

        override fun onFollowClick(position: Int, uid: String, name: String) {
            // Passes the OtherUserFragment class name and its built arguments to ModalActivity as
            // the "contentFragment" and "argument" extras.
            val intent = Intent().apply {
                setClass(requireActivity(), ModalActivity::class.java)
                putExtra(
                    "contentFragment",
                    OtherUserFragment::class.qualifiedName
                )
                putExtra(
                    "argument",
                    OtherUserFragment.buildArguments(uid, name, "0")
                )

            }
            startActivity(intent)
        }
    }

    // 其他地方有更新关注状态，执行这个广播接收器来刷新follow list
    private var receiverRegistered = false
    /**
     * Empties both lists, drops both adapters and detaches the list's adapter, so the next
     * onSuccess takes its setupAdapter branch; resetting page to 0 makes loadData ask for page 1.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            page = 0
            followedList?.clear()
            followingList?.clear()

            followingAdapter = null
            followedAdapter = null
            showListView.adapter = null
            loadData(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (host == null) {
            host = activity as NavigationHost?
        }

        // Arguments override the default followType 4; Bundle.getInt returns 0 when "followType"
        // is absent, which selects the followers list.
        arguments?.let {
            followType = requireArguments().getInt("followType")
            title = requireArguments().getString("title")
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.user_follow_page, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置上方toolbar
        val headToolBar = rootView.findViewById<Toolbar>(R.id.userFollow_naviToolbar)
        screenUtil.setViewSize(headToolBar, ViewGroup.LayoutParams.MATCH_PARENT, 110)

        var elevationHelper = ElevationHelper(screenWidth)
        elevationHelper.applyElevationAlt(headToolBar)

        val headTitle = rootView.findViewById<TextView>(R.id.userFollow_naviTitleTv)
        screenUtil.setScaledTextSize(headTitle, 36f)
        headTitle.text = title
        // 设置返回按钮
        val backButton = rootView.findViewById<Button>(R.id.userFollow_naviLeftBtn)
        screenUtil.setDrawableBackground(requireContext(), backButton, R.drawable.cancel_btn)
        screenUtil.setViewSize(backButton, 72, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                host!!.goBack()
            }
        })

        //布局follower的list view
        showListView = rootView.findViewById(R.id.userFollow_listView)
        val listLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        showListView.layoutManager = listLayoutManager

        val separatorDecoration = SpacingDecoration(0, screenUtil.scale(10), 0, 0)
        showListView.addItemDecoration(separatorDecoration)

        matchUtilView = rootView.findViewById(R.id.userFollow_matchUtilView)
        // TouchBlocker consumes every touch, so while the mask is visible the list underneath
        // receives no input.
        matchUtilView.setOnTouchListener(TouchBlocker.instance) // 遮罩显示时禁止用户操作
        emptyView = rootView.findViewById(R.id.userFollowEmptyView)
        screenUtil.scale(550)
        emptyView.refresh()



        mRefreshView = rootView.findViewById(R.id.userFollow_pullRefreshView)
        // 下拉刷新：从第一页重新加载
        mRefreshView.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshlayout: RefreshLayout) {
                // Pull-to-refresh resets page so the request is for page 1; it passes true so the
                // full mask stays hidden while the refresh header shows progress.
                page = 0
                loadData(true)
            }
        })
        // 上拉加载下一页
        mRefreshView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(refreshlayout: RefreshLayout) {
                // Load-more leaves page as it is, so the page after the last one received is
                // requested.
                loadData(true)
            }
        })

        val filter = IntentFilter()
        filter.addAction("com.wt.vote.updateuserFollow_result")
        // Registered on the application instance; onDestroy unregisters it, guarded by
        // receiverRegistered.
        LocalBroadcastManager.getInstance(MyApplication.instance)
            .registerReceiver(refreshReceiver, filter)
        receiverRegistered = true

        // 初始加载
        if (dataLoaded) {
            setupAdapter()
        } else {
            loadData(false)
        }

    }

    /**
     * Every success hides the mask first. The two list operations end the refresh and load-more
     * animations and then merge the page. The follow operations update the row stored in
     * selectedPosition.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilView.visibility = View.GONE

        if (aOp == "getuserfollowing") {
            mRefreshView.finishRefresh(true)
            mRefreshView.finishLoadMore(true)

            dataLoaded = true
            val result = Gson().fromJson(
                aJSONString,
                ResultData.myFollowResult::class.java
            )

            // Example: after pages 1 and 2, page is 2. A pull-to-refresh response reports page 1,
            // so followingList is cleared before adding; a load-more response for page 3 is
            // appended.
            page = result.iPage
            if (followingList == null) {
                followingList = arrayListOf()
            } else if (page == 1) {
                followingList!!.clear()
            }
            if (result.iFollowingList != null && result.iFollowingList.size > 0)
                followingList!!.addAll(result.iFollowingList)

            // A new adapter is built from followingList when none exists or refreshReceiver
            // detached it. Otherwise the new page is handed to the existing adapter, together with
            // whether it is page 1.
            if (followingAdapter == null)
                setupAdapter()
            else if (showListView.adapter == null) {
                setupAdapter()
            } else {
                followingAdapter!!.updateItems(result.iFollowingList, page == 1)
                followingAdapter!!.notifyDataSetChanged()

                if (followingAdapter!!.itemCount != 0)
                    emptyView.visibility = View.GONE
                else
                    emptyView.visibility = View.VISIBLE
            }

        } else if (aOp == "getuserfollowed") {
            mRefreshView.finishRefresh(true)
            mRefreshView.finishLoadMore(true)
            matchUtilView.visibility = View.GONE
            dataLoaded = true

            val result = Gson().fromJson(
                aJSONString,
                ResultData.myFollowResult::class.java
            )

            // Same merge as the following branch, but for followedList and followedAdapter.
            page = result.iPage
            if (followedList == null) {
                followedList = arrayListOf()
            } else if (page == 1) {
                followedList?.clear()
            }
            if (result.iFollowedList != null)
                followedList!!.addAll(result.iFollowedList)

            if (followedAdapter == null)
                setupAdapter()
            else if (showListView.adapter == null) {
                setupAdapter()
            } else {
                followedAdapter!!.updateItems(result.iFollowedList, page == 1)
                followedAdapter!!.notifyDataSetChanged()

                if (followedAdapter!!.itemCount != 0)
                    emptyView.visibility = View.GONE
                else
                    emptyView.visibility = View.VISIBLE
            }
        } else if (aOp == "followuser") {

            // The fragment's list entry and the adapter are both set to status 2, and only that
            // row is redrawn.
            if (followType == 4) {

                followingList!![selectedPosition!!].iFollowerStatus =
                    2
                followingAdapter!!.updateFollowerStatus(selectedPosition!!, 2)
                followingAdapter!!.notifyItemChanged(selectedPosition!!)
            } else {
                followedList!![selectedPosition!!].iFollowerStatus =
                    2
                followedAdapter!!.updateFollowerStatus(selectedPosition!!, 2)
                followedAdapter!!.notifyItemChanged(selectedPosition!!)
            }

            emptyView.visibility = View.GONE
        } else if (aOp == "cancelfollowuser") {

            // In the following list an unfollowed user leaves the list, removed both from
            // followingList and from the adapter's items. In the followers list the row stays and
            // its status becomes 0. Either branch returns while rows remain and otherwise falls
            // through to show the empty view.
            if (followType == 4) {
                followingList!!.removeAt(selectedPosition!!)
                val position = selectedPosition!!
                if (position >= 0)
                    followingAdapter!!.items.removeAt(position)


                followingAdapter!!.notifyDataSetChanged()
                if (followingAdapter!!.itemCount != 0)
                    return
            } else {
                followedList!![selectedPosition!!].iFollowerStatus =
                    0
                followedAdapter!!.updateFollowerStatus(selectedPosition!!, 0)

                followedAdapter!!.notifyItemChanged(selectedPosition!!)
                if (followedAdapter!!.itemCount != 0)
                    return
            }
            emptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Ends both refresh animations as failed and hides the mask for any operation, then passes the
     * error to ErrorHandler; page is unchanged, so a retry asks for the same page.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        mRefreshView.finishRefresh(false)
        mRefreshView.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Only the two list-loading operations are cancelled by name, and the receiver is unregistered
     * at most once thanks to the flag.
     */
    override fun onDestroy() {
        super.onDestroy()
        webUtil.cancelRequests("getuserfollowing", "getuserfollowed")
        if (receiverRegistered) {
            receiverRegistered = false
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .unregisterReceiver(refreshReceiver)
        }
    }

    /**
     * isLoadMore false shows the full mask (initial load and broadcast reload); true is used when
     * the refresh layout draws its own indicator. Example: with page 0 the request sends "page" =
     * "1".
     */
    private fun loadData(isLoadMore: Boolean) {
        if (!isLoadMore)
            matchUtilView.visibility = View.VISIBLE

        val params = hashMapOf("page" to (page + 1).toString())

        if (followType == 4) {
            webUtil.postToServer(
                "getuserfollowing", params, null, true,
                LoginManager.instance!!.isLoggedIn(), this
            )
        } else {
            webUtil.postToServer(
                "getuserfollowed", params, null, true,
                true, this
            )
        }
    }


    /**
     * Replaces the adapter for the current followType with a new one over the fragment's list,
     * attaches itemListener and installs it on the RecyclerView, then shows the empty view if
     * there are no items and hides it otherwise.
     */
    fun setupAdapter() {
        if (followType == 4) {
            followingAdapter =
                FollowListAdapter(context, followType, followingList)
            followingAdapter!!.setFollowListener(itemListener)
            showListView.adapter = followingAdapter

            if (followingAdapter!!.itemCount == 0) {

                emptyView.visibility = View.VISIBLE
                return
            }
        } else {
            followedAdapter = FollowListAdapter(context, followType, followedList)
            followedAdapter!!.setFollowListener(itemListener)
            showListView.adapter = followedAdapter

            if (followedAdapter!!.itemCount == 0) {
                emptyView.visibility = View.VISIBLE
                return
            }
        }
        emptyView.visibility = View.GONE
    }

    /**
     * Returning true marks every touch as handled; one shared instance serves the mask view.
     */
    private class TouchBlocker : View.OnTouchListener {
        companion object {
            val instance = TouchBlocker()
        }

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    companion object {
        /**
         * Same value the fragment assigns to page when it restarts from the first page.
         */
        const val initialPage = 0
    }
}
