/*
 * Shows the user's favourites a page at a time and lets a row be removed. The first load covers
 * the page with matchUtilView until the reply. Pull-to-refresh resets currentPage and reloads page
 * 1, and load-more asks for the page after the last one received. onSuccess keeps every loaded
 * item in starItems and mirrors each page into the adapter's dataList, or builds the adapter when
 * the list has none. A delete drops the item from starItems and sends cancelfavorites, whose reply
 * only updates the empty view.
 */
package app.vote.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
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
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

/**
 * The user's favourites, paged through getfavoriteslist. A row opens its post, its avatar opens
 * the author, and the swipe-out delete sends cancelfavorites for that post.
 */
class UserStarFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private lateinit var rootView: View
    private lateinit var showListView: RecyclerView
    private lateinit var matchUtilView: View
    private lateinit var emptyView: EmptyDescrView
    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * Fields outlive the view, so after the view is recreated this decides between reusing
     * starItems and loading afresh.
     */
    private var hasLoaded = false
    private var currentPage = 0
    private var starItems: ArrayList<ContentData.MyStarItem>? = null
    private var adapter: UserStarAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.user_star_page, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = rootView.findViewById<Toolbar>(R.id.UserStarPage_toolbar)
        screenUtil.setViewSize(toolbar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolbar)
        val backBtn = rootView.findViewById<Button>(R.id.naviLeftBtn)
        screenUtil.setDrawableBackground(requireContext(), backBtn, R.drawable.arrow_back_material_dark4)
        screenUtil.setViewSize(backBtn, 72, 72)
        screenUtil.setMarginsScaled(backBtn, 32, -1, 32, -1)
        backBtn.setOnClickListener {
            requireActivity().finish()
            // The exit animation is set right after finish so that it applies to this activity's
            // departure.
            requireActivity().overridePendingTransition(0, R.anim.fragment_slide_out_from_top_200ms)
        }
        rootView.findViewById<Button>(R.id.naviRightBtn).visibility = View.GONE
        val titleTv = rootView.findViewById<TextView>(R.id.naviMidTv)
        screenUtil.setScaledTextSize(titleTv, 36f)
        titleTv.text = getString(R.string.favorite)
        showListView = rootView.findViewById(R.id.UserStarPageRecyclerView)
        showListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        showListView.addItemDecoration(SpacingDecoration(0, screenUtil.scale(20), 0, 0))
        matchUtilView = rootView.findViewById(R.id.UserStarPageMatchUtilView)
        matchUtilView.setOnTouchListener(UserOpinionFragment.NoOpTouchListener)
        emptyView = rootView.findViewById(R.id.UserStarEmptyView)
        emptyView.refresh()
        refreshLayout = rootView.findViewById(R.id.UserStarPage_pullRefreshView)
        refreshLayout.setOnRefreshListener {
            // Resetting to 0 makes the request ask for page 1, whose reply clears the kept items;
            // true keeps the overlay hidden during a pull.
            currentPage = 0
            loadFavorites(true)
        }
        refreshLayout.setOnLoadMoreListener { loadFavorites(true) }
        if (hasLoaded) setupAdapter() else loadFavorites(false)
    }

    private val itemListener = object : UserStarAdapter.ItemActionListener<ContentData.MyStarItem> {
        override fun onItemClick(position: Int, item: ContentData.MyStarItem) {
            openPage(PostDetailFragment::class.java.name, PostDetailFragment.newArguments(item.iTopicId, "0"))
        }

        override fun onAvatarClick(position: Int, item: ContentData.MyStarItem) {
            openPage(OtherUserFragment::class.java.name, OtherUserFragment.buildArguments(item.iUid, item.iUName, "0"))
        }

        // The adapter has already dropped the row; the kept list follows it.
        override fun onItemDelete(position: Int, item: ContentData.MyStarItem) {
            // remove matches by the item's equals, and the request below is sent even when
            // starItems is null.
            starItems?.remove(item)
            val params = HashMap<String, String>()
            params["topPostId"] = item.iTopicId
            // The reply lands in onSuccess's cancelfavorites branch, which shows the empty view
            // once starItems is empty.
            webUtil.postToServer("cancelfavorites", params, null, true, true, this@UserStarFragment)
        }
    }

    private fun openPage(fragmentName: String, argument: Bundle) {
        val intent = Intent()
        intent.setClass(requireActivity(), ModalActivity::class.java)
        intent.putExtra("contentFragment", fragmentName)
        intent.putExtra("argument", argument)
        startActivity(intent)
    }

    /** isLoadMore false shows the touch-blocking overlay until the reply */
    private fun loadFavorites(isLoadMore: Boolean) {
        if (!isLoadMore) matchUtilView.visibility = View.VISIBLE
        val params = HashMap<String, String>()
        // One past the last page received: after a reply with iPage 2, the next load-more asks for
        // page 3.
        params["page"] = (currentPage + 1).toString()
        webUtil.postToServer("getfavoriteslist", params, null, true, true, this)
    }

    private fun setupAdapter() {
        adapter = UserStarAdapter(context, starItems, itemListener)
        showListView.adapter = adapter
        // The empty view shows when the new adapter has no rows, for example when the first page
        // came back without favourites.
        emptyView.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        refreshLayout.finishRefresh(true)
        refreshLayout.finishLoadMore(true)
        // The overlay is hidden for any reply, including a cancelfavorites reply whose request
        // showed no overlay.
        matchUtilView.visibility = View.GONE
        if (aOp == "cancelfavorites") {
            emptyView.visibility = if (starItems.isNullOrEmpty()) View.VISIBLE else View.GONE
            return
        }
        // Any op other than the two this page sends is ignored.
        if (aOp != "getfavoriteslist") return
        hasLoaded = true
        val data = Gson().fromJson(aJSONString, ResultData.myStarResult::class.java)
        // Page 1 replaces the kept list and later pages append to it.
        currentPage = data.iPage
        if (starItems == null) starItems = ArrayList() else if (currentPage == 1) starItems!!.clear()
        if (data.iFavoritesList != null) starItems!!.addAll(data.iFavoritesList)
        if (adapter != null && showListView.adapter != null) {
            // The adapter's dataList follows the same rule as starItems: it is cleared on page 1
            // and extended by this page's items.
            if (currentPage == 1) adapter!!.dataList.clear()
            if (data.iFavoritesList != null) adapter!!.dataList.addAll(data.iFavoritesList)
            adapter!!.notifyDataSetChanged()
            // This is checked again after each page, so a refresh that returns nothing brings the
            // empty view back.
            emptyView.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
        } else {
            // A recreated view has a list without an adapter, so a fresh adapter is built from the
            // whole of starItems.
            setupAdapter()
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        refreshLayout.finishRefresh(false)
        refreshLayout.finishLoadMore(false)
        matchUtilView.visibility = View.GONE
        // The overlay and the refresh indicators are cleared on failure so the user can retry, and
        // the kept items stay as they were.
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onDestroy() {
        super.onDestroy()
        // onSuccess touches the list and the refresh layout, so a pending list request is
        // cancelled by its op name.
        webUtil.cancelRequests("getfavoriteslist")
    }
}
