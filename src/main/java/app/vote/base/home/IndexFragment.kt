/*
 * Loads the home vote list ten items per request and pages through it with the pull-to-refresh
 * layout. A refresh restarts at page 1 with newId "-1", while load-more asks for the page after
 * the last one received, with the newId that reply carried. onSuccess adopts the server's page and
 * newId, keeps the collected items in voteItems and either feeds the page to the live adapter or
 * builds a new one. hasLoaded lets a recreated view show the kept items without a new request.
 */
package app.vote.base.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.ui2.SpacingDecoration
import app.util.IndexedCallback
import app.vote.home.VoteListAdapter
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

/**
 * Home tab 0: the vote list from getvotelist, paged with newId and page. A card opens its post and
 * an avatar opens its author, both in ModalActivity.
 */
class IndexFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    lateinit var showListView: RecyclerView
    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * Fields outlive the view, so after the view is recreated this decides between reusing
     * voteItems and loading afresh.
     */
    private var hasLoaded = false
    private var currentPage = 0
    /** "-1" asks for the newest page; later pages send the server's iNewId. */
    private var newId = "-1"
    private var voteItems: ArrayList<ContentData.HomeVoteItem>? = null
    private var adapter: VoteListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_home_index_main, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showListView = rootView.findViewById(R.id.homeIndex_showRecyclerView)
        showListView.layoutManager = LinearLayoutManager(context)
        showListView.addItemDecoration(SpacingDecoration(0, 0, 0, screenUtil.scale(30)))
        refreshLayout = rootView.findViewById(R.id.homeIndex_pullRefreshView)
        refreshLayout.setOnRefreshListener { loadVoteList(false) }
        refreshLayout.setOnLoadMoreListener { loadVoteList(true) }
        if (hasLoaded) setupAdapter() else loadVoteList(false)
    }

    private fun loadVoteList(isLoadMore: Boolean) {
        if (!isLoadMore) {
            // After reaching page 3, a pull to refresh sends page=1 and newId=-1 and so starts
            // over.
            currentPage = 0
            newId = "-1"
        }
        val params = HashMap<String, String>()
        params["newId"] = newId
        // One past the last page received: after a reply with iPage 2, load-more asks for page 3.
        params["page"] = (currentPage + 1).toString()
        params["pageSize"] = 10.toString()
        webUtil.postToServer("getvotelist", params, null, true, false, this)
    }

    private fun setupAdapter() {
        adapter = VoteListAdapter(context, voteItems, itemListener)
        showListView.adapter = adapter
    }

    private val itemListener = object : IndexedCallback<ContentData.HomeVoteItem> {
        override fun onUserClick(index: Int, newItem: ContentData.HomeVoteItem) {
            openPage(OtherUserFragment::class.java.name, OtherUserFragment.buildArguments(newItem.iUid, newItem.iUName, "0"))
        }

        override fun onItemClick(index: Int, oldItem: ContentData.HomeVoteItem) {
            openPage(PostDetailFragment::class.java.name, PostDetailFragment.newArguments(oldItem.iPostID, "0"))
        }
    }

    private fun openPage(fragmentName: String, argument: Bundle) {
        val intent = Intent()
        intent.setClass(requireActivity(), ModalActivity::class.java)
        intent.putExtra("contentFragment", fragmentName)
        intent.putExtra("argument", argument)
        startActivity(intent)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // Both indicators are closed whichever one was running, and the reply's op is checked only
        // after that.
        refreshLayout.finishRefresh(true)
        refreshLayout.finishLoadMore(true)
        if (aOp != "getvotelist") return
        hasLoaded = true
        val data = Gson().fromJson(aJSONString, ResultData.HomeIndexResult::class.java)
        newId = data.iNewId
        currentPage = data.iPage
        // Page 1 replaces the list and later pages append to it.
        if (voteItems == null) voteItems = ArrayList() else if (currentPage == 1) voteItems!!.clear()
        if (data.iTopicList != null) voteItems!!.addAll(data.iTopicList)
        // A recreated view has a new list without an adapter, so the adapter field alone does not
        // show that the list is wired up.
        if (adapter != null && showListView.adapter != null) {
            // The live adapter gets only this page's items and whether it is page 1, while
            // setupAdapter hands it the whole of voteItems.
            adapter!!.setData(data.iTopicList, currentPage == 1)
            adapter!!.notifyDataSetChanged()
        } else {
            setupAdapter()
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onSuccess touches the refresh layout and the list, so a pending list request is
        // cancelled by its op name.
        webUtil.cancelRequests("getvotelist")
    }
}
