/*
 * Shows a paged, load-more-only list of the user's own posts, fetched from the server under the
 * operation "getmyrelease". requestPage asks for the page after currentPage, and onSuccess parses
 * the reply with Gson. The first successful reply builds the adapter from the accumulated
 * postItems, and later replies append to the adapter's list. Tapping an item opens its detail in a
 * modal activity. The loading overlay blocks touches while the first page is fetched, and pending
 * requests are cancelled when the fragment is destroyed.
 */
package app.vote.home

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
import app.util2.CommonHelper
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.history.page.MyPostAdapter
import app.log.ErrorHandler
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import app.util.IndexedCallback
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView
import java.util.ArrayList
import java.util.HashMap

class MyPostFragment : WebBaseFragment(), WebUtil.RequestCallback {

    private lateinit var rootView: View

    private lateinit var listView: RecyclerView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var emptyView: EmptyDescrView
    private lateinit var loadingView: View

    /**
     * Last page number the server reported; the next request asks for this plus one, so starting
     * at 0 makes the first request ask for page 1.
     */
    private var currentPage: Int = PAGE_START_INDEX
    /**
     * Set after the first successful reply, so a recreated view rebuilds the adapter from
     * postItems instead of fetching again.
     */
    private var hasLoaded: Boolean = false

    /**
     * Every post received so far across pages; null until the first reply arrives.
     */
    private var postItems: ArrayList<ContentData.MyPostItem>? = null

    private var adapter: MyPostAdapter? = null

    /**
     * Ignores clicks from any view but the back button, then closes the host activity with a
     * slide-down exit animation.
     */
    private val navBackListener = View.OnClickListener { view ->
        if (view == null || view.id != R.id.nav_back_button) return@OnClickListener

        this@MyPostFragment.activity!!.finish()
        this@MyPostFragment.activity!!.overridePendingTransition(0, R.anim.activity_slide_down)
    }

    /**
     * Both the load-more footer and the loading overlay are cleared before the op is checked, so
     * any reply stops the spinners.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        refreshLayout.finishLoadMore(true)
        loadingView.visibility = View.GONE
        // Case-sensitive match on the op name; a null op does not match and the reply is ignored.
        if ( aOp.equals("getmyrelease", false) )
        {
            hasLoaded = true
            val tResult: ResultData.myPostResult = Gson().fromJson(aJSONString, ResultData.myPostResult::class.java)
            val tPage: Int = tResult.iPage
            // Trusts the server's page number, e.g. a reply with iPage 3 makes the next load-more
            // request page 4.
            currentPage = tPage
            if (postItems == null)
            {
                postItems = ArrayList<ContentData.MyPostItem>()
            }

            val tTopicPostList: List<ContentData.MyPostItem>? = tResult.iTopicPostList
            tTopicPostList?.let { nonNullTopicPostList ->
                if ( nonNullTopicPostList.isNotEmpty() )
                {
                    postItems!!.addAll(tResult.iTopicPostList)
                }
            }
            // On the first reply, the adapter is built from postItems, which already holds this
            // page, so returning here avoids adding the page a second time.
            if ( adapter == null || listView.adapter == null )
            {
                setupAdapter()
                return
            }
            // Append the new page to the adapter's own list
            val tNewPostList: List<ContentData.MyPostItem>? = tResult.iTopicPostList
            if ( tNewPostList != null )
            {
                adapter!!.dataList.addAll(tNewPostList)
            }
            adapter!!.notifyDataSetChanged()
            if ( adapter!!.itemCount == 0 )
            {
                emptyView.visibility = View.VISIBLE
                return
            }
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Reports failure to the footer so a later pull can load more again, then shows the error.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        refreshLayout.finishLoadMore(false)
        loadingView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate( R.layout.user_star_page, container, false)
        this.rootView = rootView
        return this.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tToolbar: Toolbar = rootView.findViewById(R.id.UserStarPage_toolbar)
        screenUtil.setViewSize( tToolbar, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(tToolbar)
        val tNavBackButton: Button = rootView.findViewById(R.id.nav_back_button)
        screenUtil.setDrawableBackground( requireContext(), tNavBackButton, R.drawable.general_round_small_icon_selector)
        screenUtil.setViewSize( tNavBackButton, 72, 72)
        screenUtil.setMarginsScaled( tNavBackButton, 32, -1, 32, -1)
        tNavBackButton.setOnClickListener(navBackListener)
        val tNavNextButton: Button = rootView.findViewById(R.id.nav_next_button)
        tNavNextButton.visibility = View.GONE
        val tTitleText: TextView = rootView.findViewById(R.id.title_text)
        screenUtil.setScaledTextSize( tTitleText, 36.0f )
        tTitleText.text = getString( R.string.history_post )
        listView = rootView.findViewById(R.id.UserStarPageRecyclerView)
        listView.layoutManager = LinearLayoutManager( context, RecyclerView.VERTICAL, false )
        listView.addItemDecoration(SpacingDecoration(0, screenUtil.scale(20), 0, 0))
        loadingView = rootView.findViewById(R.id.UserStarPageMatchUtilView)
        // The overlay consumes every touch while visible, which stops taps on the list during the
        // first load.
        loadingView.setOnTouchListener(ConsumeTouchListener)
        emptyView = rootView.findViewById(R.id.UserStarEmptyView)
        screenUtil.scale(550)
        emptyView.refresh()
        refreshLayout = rootView.findViewById(R.id.UserStarPage_pullRefreshView)
        // Only the bottom load-more gesture is active; pull-to-refresh is off, so pages only ever
        // accumulate.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            requestPage(true)
        }

        // hasLoaded survives view recreation while the fragment lives, so the existing data is
        // shown without a new request.
        if (hasLoaded) {
            setupAdapter()
        } else {
            requestPage(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any in-flight page request so its callback does not touch views after destruction.
        webUtil.cancelRequests("getmyrelease")
    }

    fun requestPage(isLoadMore: Boolean) {
        // Load-more requests show only the footer spinner; the full overlay appears only for the
        // initial load.
        if (!isLoadMore) {
            loadingView.visibility = View.VISIBLE
        }
        val queryMap: HashMap<String, String> = HashMap()
        // Asks for the page after the last one received.
        queryMap["page"] = (currentPage + 1).toString()
        val tKeyA_In: ArrayList<WebUtil.fileDataObject>? = null
        val useSession = true
        val showError = true
        this.webUtil.postToServer( "getmyrelease", queryMap,
                tKeyA_In, useSession, showError, this)
    }

    /**
     * Replaces any existing adapter with one over postItems and shows the empty view when it has
     * no items.
     */
    fun setupAdapter() {
        adapter = MyPostAdapter (context, postItems, itemListener)
        listView.adapter = adapter
        emptyView.visibility = if (adapter!!.itemCount == 0) View.VISIBLE else View.GONE
    }

    private val itemListener: IndexedCallback<ContentData.MyPostItem> = object : IndexedCallback<ContentData.MyPostItem> {
        override fun onUserClick(position: Int, item: ContentData.MyPostItem) {}
        // Builds an Intent for ModalActivity that carries PostDetailFragment's class name under
        // "contentFragment" and the post id under "argument".
        override fun onItemClick(position: Int, item: ContentData.MyPostItem) {
            // Opens the post in a modal container
            val heightConfigureFragmentIntent = Intent()
            heightConfigureFragmentIntent.setClass(requireActivity(), ModalActivity::class.java)
            CommonHelper.putClassNameExtra(PostDetailFragment::class.java, heightConfigureFragmentIntent, "contentFragment")
            val tItemId: String = item.iId
            CommonHelper.putQueryExtra(tItemId, "itemData.iId", tItemId, "0", heightConfigureFragmentIntent, "argument")
            startActivity(heightConfigureFragmentIntent)
        }
    }

    // Swallows all touches so the loading overlay blocks the views below it
    object ConsumeTouchListener : View.OnTouchListener {
        /**
         * Returning true marks every touch as handled.
         */
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            return true
        }
    }

    companion object {
        const val PAGE_START_INDEX = 0
    }
}
