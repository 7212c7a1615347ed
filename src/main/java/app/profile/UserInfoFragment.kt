/*
 * Shows one user's posts, the users they follow, or their followers, chosen by the pageType
 * argument, and pages through that list with pull-to-refresh and load-more. onCreate reads the
 * arguments, and onViewCreated builds the adapter over any list already handed in. Each refresh or
 * load-more posts a request whose reply comes back through onSuccess or onError, which update the
 * list, the adapter and the empty view. Paging state lives in page and listNewId, both overwritten
 * by every list reply. Follow and unfollow taps store the row in selectedPosition, show a blocking
 * overlay and post a request whose reply updates that row's status.
 */
package app.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.history.page.FollowListAdapter
import app.log.ErrorHandler
import app.ui2.CommonAlertDialog
import app.ui2.SpacingDecoration
import app.util.IndexedCallback
import app.util2.CommonHelper
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

class UserInfoFragment : WebBaseFragment(), WebUtil.RequestCallback {

    lateinit var rootView : View;
    lateinit var refreshView : SmartRefreshLayout
    var recyclerView : RecyclerView? = null
    var emptyView: EmptyDescrView? = null
    /**
     * Overlay that is made visible before a follow or unfollow request and hidden on every success
     * or error reply; list loads do not show it.
     */
    lateinit var matchUtilView : View

    var postList : ArrayList<ContentData.MyPostItem>? = null
    var followedList : ArrayList<ContentData.MyFollowItem>? = null
    var followingList : ArrayList<ContentData.MyFollowItem>? = null
    var postAdapter: MyPostAdapter? = null
    var followingAdapter : FollowListAdapter? = null
    var followedAdapter : FollowListAdapter? = null

    lateinit var userId : String
    /**
     * Paging cursor: reset to "-1" on refresh, then replaced by the id each list reply returns,
     * and sent back with the next load-more.
     */
    lateinit var listNewId : String

    /**
     * Told after each successful follow or unfollow, so the caller can refresh its own state.
     */
    var resultCallback : OtherUserFragment.FollowListener? = null

    var navigationHost: NavigationHost? = null
    /**
     * Row index of the pending follow or unfollow; onSuccess reads it with !!, so it must be set
     * before either request is posted.
     */
    var selectedPosition : Int? = null
    var page : Int = 1 // the lists OtherUserFragment hands over are page 1 of getuserinfo
    private var cancelDialog : CommonAlertDialog? = null
    private val tag = "OtherInfoFragment"

    /**
     * Selects the list: VIEW_TYPE_SETTING for following, VIEW_TYPE_FOLLOWED for followers,
     * VIEW_TYPE_OTHER_POST for posts; any other value loads nothing on refresh and falls back to
     * the posts adapter in onViewCreated.
     */
    var pageType = VIEW_TYPE_OTHER_POST

    private val followListener = object : FollowListAdapter.FollowListener {

        // Opens the tapped user's page in a ModalActivity hosting OtherUserFragment.
        override fun onFollowClick(position: Int, uid: String, name: String) {
            val intentBd = Intent()
            intentBd.setClass(requireActivity(), ModalActivity::class.java)
            //set the fragment for ModalActivity , for the user page we use the OtherUserFragment
            intentBd.putExtra("contentFragment", OtherUserFragment::class.qualifiedName)
            //set the parameter for the user page
            intentBd.putExtra("argument", OtherUserFragment.buildArguments(uid, name, "0"))
            startActivity(intentBd)
        }

        override fun onUnfollowClick(position: Int, uid: String) {
            // Any earlier dialog is dismissed first, so only one confirmation is open at a time.
            cancelDialog?.dismiss()
            cancelDialog = CommonAlertDialog(requireContext(), false, null,
                getString(R.string.cancel_follow_alertTitle), getString(R.string.unfollow_question), getString(R.string.certain))
            cancelDialog!!.listener = object : CommonAlertDialog.AlertClickListener {
                // The request goes out only after confirmation, and its reply is handled by the
                // "cancelfollowuser" branch of onSuccess.
                override fun onConfirm() {
                    cancelDialog = null
                    selectedPosition = position
                    matchUtilView.visibility = View.VISIBLE
                    val params = HashMap<String, String>()
                    params["uid"] = uid

                    val url = "cancelfollowuser"
                    val sessionData = CommonHelper.isEnabled("SessionUtil.getSession()")

                    getWebUtil().postToServer(url, params, null, true, sessionData, this@UserInfoFragment)
                }

                override fun onCancel() {
                    cancelDialog = null
                }

            }
            cancelDialog!!.show()
        }

        // Unlike unfollow, following is posted at once, with no confirmation, and handled by the
        // "followuser" branch of onSuccess.
        override fun onFollowRequest(position: Int, uid: String) {
            selectedPosition = position
            matchUtilView.visibility = View.VISIBLE
            val params = HashMap<String, String>()
            params["uid"] = uid

            val url = "followuser"
            val sessionData = CommonHelper.isEnabled("SessionUtil.getSession()")

            getWebUtil().postToServer(url, params, null, true, sessionData, this@UserInfoFragment)
        }

    }

    private val postListener = object : IndexedCallback<ContentData.MyPostItem> {

        override fun onUserClick(position: Int, item: ContentData.MyPostItem) {

        }

        // Opens the post detail in a ModalActivity hosting PostDetailFragment, passing the post's
        // iId.
        override fun onItemClick(position: Int, item: ContentData.MyPostItem) {
            val intentBd = Intent()
            intentBd.setClass(requireActivity(), ModalActivity::class.java)
            //set the fragment for ModalActivity , for detail post we use the PostDetailFragment
            CommonHelper.putClassNameExtra(
                PostDetailFragment::class.java,
                intentBd,
                "contentFragment"
            )
            //set the parameter for post detail
            CommonHelper.putQueryExtra(item.iId, "itemData.iId", item.iId, "0", intentBd, "argument")
            startActivity(intentBd)
        }

    }

    companion object {

        //status
        private const val STATUS_UNFOLLOW = 0

        //for view type
        private const val VIEW_TYPE_FOLLOWED = 3
        private const val VIEW_TYPE_SETTING = 4
        private const val VIEW_TYPE_OTHER_POST = 5

    }

    //region load more set up
    private fun loadMoreFollowing(isRefresh : Boolean){
        if(isRefresh){
            listNewId = "-1"
            page = 0
        }
        val params = HashMap<String, String>()
        params["uid"] = userId
        params["newFollowingId"] = listNewId //for page control
        params["page"] = (page+1).toString() //for page control
        params["pageSize"] = 10.toString() //for page size control

        val url = "getmorefollowing"
        val sessionData = CommonHelper.isEnabled("SessionUtil.getSession()")

        getWebUtil().postToServer(url, params, null, true, sessionData, this)
    }

    /**
     * Same paging as loadMoreFollowing, sending the cursor as newFollowedId.
     */
    private fun loadMoreFollowed(isRefresh : Boolean){
        if(isRefresh){
            listNewId = "-1"
            page = 0
        }
        val params = HashMap<String, String>()
        params["uid"] = userId
        params["newFollowedId"] = listNewId //for page control
        params["page"] = (page+1).toString() //for page control
        params["pageSize"] = 10.toString() //for page size control

        val url = "getmorefollowed"
        val sessionData = CommonHelper.isEnabled("SessionUtil.getSession()")

        getWebUtil().postToServer(url, params, null, true, sessionData, this)
    }

    /**
     * Same paging as loadMoreFollowing, sending the cursor as newTopicId.
     */
    private fun loadMorePosts(isRefresh : Boolean){
        if(isRefresh){
            listNewId = "-1"
            page = 0
        }
        val params = HashMap<String, String>()
        params["uid"] = userId
        params["newTopicId"] = listNewId //for page control
        params["page"] = (page+1).toString() //for page control
        params["pageSize"] = 10.toString() //for page size control

        val url = "getmoretopicpost"
        val sessionData = CommonHelper.isEnabled("SessionUtil.getSession()")

        getWebUtil().postToServer(url, params, null, true, sessionData, this)
    }


    //endregion

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val gson = Gson()
        // Both finish calls run for every reply, since one callback serves refresh and load-more
        // alike.
        refreshView.finishRefresh(true)
        refreshView.finishLoadMore(true)
        matchUtilView.visibility = View.GONE

        when (aOp) {
            "followuser" ->{
                val result = gson.fromJson(aJSONString, ResultData.followResult::class.java)
                val position = selectedPosition!!
                // Only VIEW_TYPE_SETTING uses the following list; every other page type updates
                // the followers list.
                if (pageType == VIEW_TYPE_SETTING) {
                    followingList!![position].iFollowerStatus = result.iFollowStatus
                    followingAdapter!!.notifyItemChanged(position)
                } else {
                    followedList!![position].iFollowerStatus = result.iFollowStatus
                    followedAdapter!!.notifyItemChanged(position)
                }

                // The empty view is hidden here because this branch returns before the shared hide
                // at the end.
                emptyView!!.visibility = View.GONE
                resultCallback?.onFollowChanged()
                return
            }
            "cancelfollowuser" ->{
                val position = selectedPosition!!
                if (pageType == VIEW_TYPE_SETTING) {
                    followingList!![position].iFollowerStatus = STATUS_UNFOLLOW
                    val adapter = followingAdapter!!
                    adapter.notifyItemChanged(position)

                    if (adapter.itemCount == 0) {
                        emptyView!!.visibility = View.VISIBLE
                    }
                } else {
                    followedList!![position].iFollowerStatus = STATUS_UNFOLLOW
                    val adapter = followedAdapter!!
                    adapter.notifyItemChanged(position)

                    if (adapter.itemCount == 0) {
                        emptyView!!.visibility = View.VISIBLE
                    }
                }
                resultCallback?.onFollowChanged()
                return
            }
            "getmoretopicpost" ->{
                val topicPostResult = gson.fromJson(aJSONString, ResultData.myPostResult::class.java)
                // page and cursor come from the reply; iPage 1 means a fresh first page, so the
                // stored list is cleared before the new items are added.
                page = topicPostResult.iPage
                listNewId = topicPostResult.iNewTopicId
                updatePostList(topicPostResult.iTopicPostList, page == 1)
                // The first response creates the adapter over postList. Later responses update
                // adapter.posts as well as postList.
                if (postAdapter == null) {
                    postAdapter = MyPostAdapter(
                        context, postList, postListener
                    )
                    recyclerView!!.adapter = postAdapter
                } else {
                    // On a first page the adapter's own posts are also cleared and refilled, so
                    // the adapter matches the reply.
                    if (page == 1) postAdapter!!.posts.clear()
                    if (topicPostResult.iTopicPostList != null) postAdapter!!.posts.addAll(topicPostResult.iTopicPostList)
                    postAdapter!!.notifyDataSetChanged()
                }
                // An empty result returns early with the empty view shown; otherwise the shared
                // step at the end hides it.
                if (postAdapter!!.itemCount == 0) {
                    emptyView!!.visibility = View.VISIBLE
                    return
                }
            }
            "getmorefollowing" ->{
                val followingResult =
                    gson.fromJson(aJSONString, ResultData.myFollowResult::class.java)
                listNewId = followingResult.iNewFollowingId
                page = followingResult.iPage
                // Same page handling as posts: page 1 replaces the following list, later pages
                // append.
                updateFollowingList(followingResult.iFollowingList, page == 1)
                if (followingAdapter == null) {
                    followingAdapter = FollowListAdapter(
                        context, pageType, followingList
                    )
                    followingAdapter!!.setFollowListener(followListener)
                    recyclerView!!.adapter = followingAdapter
                } else {
                    // The adapter is given the reply's items with the same clear flag as the
                    // stored list.
                    followingAdapter!!.updateItems(
                        followingResult.iFollowingList, page == 1
                    )
                    followingAdapter!!.notifyDataSetChanged()
                }
                if (followingAdapter!!.itemCount == 0) {
                    emptyView!!.visibility = View.VISIBLE
                    return
                }
            }
            "getmorefollowed" ->{
                val followedResult =
                    gson.fromJson(aJSONString, ResultData.myFollowResult::class.java)
                listNewId = followedResult.iNewFollowedId
                page = followedResult.iPage
                // Same page handling as posts: page 1 replaces the followers list, later pages
                // append.
                updateFollowedList(followedResult.iFollowedList, page == 1)
                if (followedAdapter == null) {
                    followedAdapter = FollowListAdapter(
                        context, pageType, followedList
                    )
                    followedAdapter!!.setFollowListener(followListener)
                    recyclerView!!.adapter = followedAdapter
                } else {
                    followedAdapter!!.updateItems(
                        followedResult.iFollowedList, page == 1
                    )
                    followedAdapter!!.notifyDataSetChanged()
                }
                if (followedAdapter!!.itemCount == 0) {
                    emptyView!!.visibility = View.VISIBLE
                    return
                }
            }
            else -> return
        }
        // Reached only by a list reply with at least one item.
        emptyView!!.visibility = View.GONE
    }

    /**
     * Inserts a new follower at the top. Safe calls let this run before onViewCreated: the adapter
     * is then created but attached to nothing, and no view is touched.
     */
    fun addFollowedItem(data : ContentData.MyFollowItem) {
        if (followedList == null) followedList = ArrayList()
        followedList!!.add(0, data)
        if (followedAdapter == null) {
            followedAdapter = FollowListAdapter(
                context, pageType, followedList
            )
            followedAdapter!!.setFollowListener(followListener)
            recyclerView?.adapter = followedAdapter
        } else {
            // With an adapter present, the item is also inserted into the adapter's items at
            // position 0.
            followedAdapter!!.items.add(0, data)
            followedAdapter!!.notifyDataSetChanged()
        }
        emptyView?.visibility = View.GONE
    }

    /**
     * Removes the first follower whose iFollowedUid equals loginUid; if none matches, the lists
     * are left as they are.
     */
    fun removeFollowedUser(loginUid : String) {
        if(followedList == null) return
        val list = followedList

        val listSize = list!!.size
        var removePosition = -1
        for (position in 0 until listSize) {
            if (list[position].iFollowedUid == loginUid) {
                removePosition = position
                break
            }
        }

        // The match is removed from followedList and, when an adapter exists, from its items at
        // the same index.
        if(removePosition>=0){
            val followList = followedList!!
            followList.removeAt(removePosition)
            val adapter = followedAdapter
            if (adapter != null) {
                if (removePosition >= 0) {
                    adapter!!.items.removeAt(removePosition)
                }
                adapter!!.notifyDataSetChanged()
            }
        }

        // The empty view is shown when no followers are left and hidden otherwise; followedList is
        // non-null here because of the early return.
        if (followedList != null && followedList!!.size == 0) emptyView?.visibility = View.VISIBLE else emptyView?.visibility =
            View.GONE

    }

    /**
     * A null list is created rather than cleared; isClear empties an existing list; null or empty
     * data adds nothing. E.g. 10 items, isClear false, 3 new ones: 13 items.
     */
    fun updateFollowingList(datas: ArrayList<ContentData.MyFollowItem>?, isClear: Boolean) {
        if (followingList == null) followingList = ArrayList() else if (isClear) followingList!!.clear()
        if (datas != null && datas!!.size > 0) followingList!!.addAll(datas)
    }

    fun updateFollowedList(datas: ArrayList<ContentData.MyFollowItem>?, isClear: Boolean) {
        if (followedList == null) followedList = ArrayList() else if (isClear) followedList!!.clear()
        if (datas != null && datas!!.size > 0) followedList!!.addAll(datas)
    }

    fun updatePostList(datas: ArrayList<ContentData.MyPostItem>?, isClear: Boolean) {
        if (postList == null) postList = ArrayList() else if (isClear) postList!!.clear()
        if (datas != null && datas!!.size > 0) postList!!.addAll(datas)
    }

    /**
     * Stops both refresh and load-more as failed and hides the overlay; page, cursor and lists
     * keep their values, so the next load-more asks for the same page again.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {

        refreshView.finishRefresh(false)
        refreshView.finishLoadMore(false)
        matchUtilView.visibility = View.GONE

        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Recycles the rows, which stops their countdowns.
        recyclerView?.adapter = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = rootView.findViewById(R.id.rv_my_post)
        recyclerView!!.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Row spacing is scaled from 10 by screenUtil.
        val offset = screenUtil.scale(10)
        val divider = SpacingDecoration(0, offset, 0, 0)
        recyclerView!!.addItemDecoration(divider)
        recyclerView!!.setBackgroundColor(Color.parseColor("#FAFAFA"))

        matchUtilView = rootView.findViewById(R.id.match_util_view)
        // swallow touches while a request is running
        matchUtilView!!.setOnTouchListener(ConsumeTouchListener)
        emptyView = rootView.findViewById(R.id.retract_empty)
        screenUtil.scale(550)
        emptyView!!.refresh();

        refreshView = rootView.findViewById(R.id.refresh_layout)
        // Refresh and load-more both dispatch on pageType to the matching loader, differing only
        // in the isRefresh flag.
        refreshView.setOnRefreshListener {
            if (pageType == VIEW_TYPE_OTHER_POST) loadMorePosts(true) else if (pageType == VIEW_TYPE_SETTING) loadMoreFollowing(true) else if (pageType == VIEW_TYPE_FOLLOWED) loadMoreFollowed(
                true
            )
        }
        refreshView.setOnLoadMoreListener {
            if (pageType == VIEW_TYPE_OTHER_POST) loadMorePosts(
                false
            ) else if (pageType == VIEW_TYPE_SETTING) loadMoreFollowing(
                false
            ) else if (pageType == VIEW_TYPE_FOLLOWED) loadMoreFollowed(
                false
            )
        }

        // Each branch wraps the list handed in before the view exists (possibly null) and shows
        // the empty view when it has no items.
        if (pageType == VIEW_TYPE_SETTING) {
            followingAdapter = FollowListAdapter(
                context, pageType, followingList
            )
            followingAdapter!!.setFollowListener(followListener)
            recyclerView!!.adapter = followingAdapter
            if (followingAdapter!!.itemCount == 0) {
                emptyView!!.visibility = View.VISIBLE
                return
            }
        } else if (pageType == VIEW_TYPE_FOLLOWED) {
            followedAdapter = FollowListAdapter(
                context, pageType, followedList
            )
            followedAdapter!!.setFollowListener(followListener)
            recyclerView!!.adapter = followedAdapter

            if (followedAdapter!!.itemCount == 0) {
                emptyView!!.visibility = View.VISIBLE
                return
            }
        } else {
            postAdapter = MyPostAdapter(
                context, postList, postListener
            )
            recyclerView!!.adapter = postAdapter

            if (postAdapter!!.itemCount == 0) {
                emptyView!!.visibility = View.VISIBLE
                return
            }
        }

        emptyView!!.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity is cast to NavigationHost only when no host was set beforehand.
        if (navigationHost == null) {
            navigationHost = activity as NavigationHost?
        }

        if(getArguments() != null ){
            // pageType defaults to 0 from getInt if absent; uid and listNewId default to "-1".
            pageType = requireArguments().getInt("pageType")
            userId = requireArguments().getString("uid", "-1");
            listNewId = requireArguments().getString("listNewId", "-1");
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.user_info, container, false)
    return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending list loads by operation name; follow and unfollow requests are not in
        // this call.
        getWebUtil().cancelRequests("getmoretopicpost","getmorefollowed","getmorefollowing")
    }

}
