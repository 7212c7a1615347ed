/*
 * Shows a paged list of hot-topic posts for a keyword that comes from the fragment arguments.
 * onCreate strips the ASCII '#' and the full-width '＃' from the keyword. onViewCreated sizes the
 * header and list, then either rebinds an adapter to the data already loaded or requests the first
 * page. loadTopics posts a "jumptohottopics" request with this fragment as the callback. onSuccess
 * parses the reply, stores the server's newId and page for the next request, and appends the items
 * to topicList. The overlay view blocks touches while the first page loads, and it is hidden again
 * on success or on error.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.base.WebBaseFragment
import app.comment.PostDetailFragment
import app.log.ErrorHandler
import app.profile.OtherUserFragment
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import app.util.IndexedCallback
import app.util2.CommonHelper
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity

class HotTopicListFragment : WebBaseFragment(), WebUtil.RequestCallback {
    companion object {
        /**
         * loadTopics requests currentPage + 1, so starting from 0 makes the first request ask for
         * page 1.
         */
        private const val INITIAL_PAGE = 0
    }

    private lateinit var rootView: View
    private lateinit var titleTextView: TextView
    private lateinit var resultListView: RecyclerView
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var matchUtilView: View
    /**
     * Becomes true after the first successful reply. Fields outlive the view, so a recreated view
     * rebinds the kept list instead of refetching it.
     */
    private var hasLoaded = false
    private var currentPage = INITIAL_PAGE
    /**
     * "-1" is sent for the first page, then replaced by the iNewId from each reply and sent back
     * on load-more.
     */
    private var newId: String = "-1"
    /**
     * Holds the items of every page received so far. It stays null until the first successful
     * reply.
     */
    private var topicList: ArrayList<ContentData.HomeVoteItem>? = null
    private var adapter: VoteListAdapter? = null
    private val TAG = HotTopicListFragment::class.java.simpleName
    /**
     * Stays "-1" when there are no arguments or no "objectContent" key.
     */
    private var topicKeyword = "-1"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_hot_topic_main, container, false)
        return rootView
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navBarLayout = rootView.findViewById<View>(R.id.lyBannerUtil)
        screenUtil.setViewSize(navBarLayout, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(navBarLayout)
        val backButton = rootView.findViewById<Button>(R.id.btnCancel)
        screenUtil.setViewSize(backButton, 72, 72)
        screenUtil.setMarginsScaled(backButton, 32, -1, 32, -1)
        screenUtil.setDrawableBackground(requireContext(), backButton, R.drawable.indicator)
        backButton.setOnClickListener(naviLeftClickListener)

        val titleHeader = rootView.findViewById<TextView>(R.id.HlistSearNaviMidTv)
        screenUtil.setScaledTextSize(titleHeader, 36f)

        titleTextView = rootView.findViewById(R.id.HlistSearTitleTv)
        screenUtil.setMarginsScaled(titleTextView, 32, 32, 32, 32)
        screenUtil.setScaledTextSize(titleTextView, 28f)
        titleTextView.text = topicKeyword

        resultListView = rootView.findViewById(R.id.HlistSearRecyclerView)
        resultListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        resultListView.addItemDecoration(SpacingDecoration(0, 0, 0, screenUtil.scale(20)))

        refreshLayout = rootView.findViewById(R.id.HlistSear_pullRefreshView)
        // Pull-to-refresh is off, so only load-more at the bottom calls loadTopics, and it passes
        // true, which keeps the paging state.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener(OnLoadMoreListener {
            loadTopics(true)
        })
        matchUtilView  = rootView.findViewById(R.id.HlistSear_matchUtilView)
        // TouchConsumer returns true for every event, so touches on the visible overlay do not
        // reach the list underneath.
        matchUtilView.setOnTouchListener(TouchConsumer)
        // When the view is recreated after data was loaded, the kept topicList is reattached;
        // otherwise the first page is fetched.
        if (hasLoaded) setupAdapter() else loadTopics(false)
    }

    override fun onError(
        aOp: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?
    ) {
        // currentPage and newId are left unchanged here, so the next load-more asks for the same
        // page again.
        matchUtilView.visibility = View.GONE
        refreshLayout.finishLoadMore(false)
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Back is handled by finishing the host activity with a fade animation, and true reports it
     * handled.
     */
    override fun shouldAllowBack(): Boolean {
        requireActivity().finish()
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.decelerate_exit)
        return true
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val gson = Gson()
        matchUtilView.visibility = View.GONE
        refreshLayout.finishLoadMore(true)
        // Only this op is parsed, but the overlay and load-more footer above are reset for any op.
        if ("jumptohottopics".equals(aOp, ignoreCase = false)) {
            val resp = gson.fromJson(
                aJSONString,
                ResultData.HomeIndexResult::class.java
            )
            // The title icon is chosen once, on the first reply: kids_icon when iIsChildHot is 1,
            // otherwise online_icon, drawn at 36x34 scaled.
            if (!hasLoaded) {
                if (resp.iIsChildHot == 1) {
                    titleTextView.setCompoundDrawables(
                        ImageLoader.getSizedDrawable(requireContext(), R.drawable.kids_icon,screenUtil.scale(36), screenUtil.scale(34)),
                        null,null,null
                    )
                } else { titleTextView.setCompoundDrawables(
                    ImageLoader.getSizedDrawable(requireContext(), R.drawable.online_icon,screenUtil.scale(36), screenUtil.scale(34)),
                    null,null,null
                )}
                titleTextView.compoundDrawablePadding = screenUtil.scale(5)

            }
            hasLoaded = true
            newId = resp.iNewId
            // The next request asks for iPage + 1; for example, a reply with page 2 makes
            // load-more send page "3".
            currentPage = resp.iPage
            if (topicList == null) topicList = ArrayList<ContentData.HomeVoteItem>()
            // A null or empty page adds nothing, but it still marks the list as loaded.
            if (resp.iTopicList != null && resp.iTopicList.size > 0) topicList!!.addAll(resp.iTopicList)

            // If an adapter is already attached, it receives only this reply's items and the whole
            // list redraws; otherwise a new adapter is built over the full topicList.
            if (adapter != null && resultListView.adapter is VoteListAdapter)
            {
                adapter!!.setData(resp.iTopicList,false)
                adapter!!.notifyDataSetChanged()
            } else setupAdapter()
        }
    }
    private val naviLeftClickListener = View.OnClickListener {
        if(it.id ==  R.id.btnCancel) {
            requireActivity().finish()
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.decelerate_exit)
        }
    }

    /**
     * With isLoadMore false, paging goes back to the first page with newId "-1" and the overlay is
     * shown; with true, the cursor from the last reply is reused.
     */
    private fun loadTopics(isLoadMore: Boolean) {
        val reqParams = HashMap<String, String>()
        if (!isLoadMore) {
            currentPage = INITIAL_PAGE
            newId = "-1"
            matchUtilView.visibility = View.VISIBLE
        }
        reqParams["newId"] = newId
        reqParams["topic"] = topicKeyword
        reqParams["page"] = (currentPage + 1).toString()
        // Pages are counted from 1 on the wire, with a fixed size of 10.
        reqParams["pageSize"] = 10.toString()

        // The reply arrives in onSuccess or onError of this fragment, tagged with the op
        // "jumptohottopics".
        webUtil.postToServer("jumptohottopics", reqParams, null, true, false, this)
    }

    /**
     * Both taps open ModalActivity, putting the fragment class under "contentFragment" and its
     * data under "argument".
     */
    private val itemClickListener =
        object : IndexedCallback<ContentData.HomeVoteItem> {
            // A tap on the user opens OtherUserFragment with the item's iUid and iUName.
            override fun onUserClick(
                idx: Int,
                itemData: ContentData.HomeVoteItem
            ) {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                CommonHelper.putClassNameExtra(OtherUserFragment::class.java,intent,"contentFragment")
                CommonHelper.putFormattedExtra(
                    itemData.iUName,"itemData.iUName",itemData.iUid,itemData.iUName,"0",intent
                    ,"argument")
                startActivity(intent)
            }

            // A tap on the item opens PostDetailFragment with the item's iPostID.
            override fun onItemClick(
                idx: Int,
                itemData: ContentData.HomeVoteItem
            ) {
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                CommonHelper.putClassNameExtra(PostDetailFragment::class.java,intent,"contentFragment")
                CommonHelper.putQueryExtra(itemData.iPostID,"itemData.iPostID", itemData.iPostID, "0",intent,"argument")
                startActivity(intent)
            }
        }

    private fun setupAdapter() {
        // Both callers reach this only after a successful reply has created topicList.
        adapter =
            VoteListAdapter(context, topicList, itemClickListener)
        resultListView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null)
        {
            // For example, "#music＃" becomes "music".
            topicKeyword =   requireArguments().getString("objectContent","-1")
            topicKeyword =   topicKeyword.replace("#","").replace("＃","")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onSuccess and onError use this layout's lateinit views, so requests still pending with
        // this op are cancelled when the view goes.
        webUtil.cancelRequests("jumptohottopics")
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * It consumes every touch it receives, whatever the event.
     */
    private object TouchConsumer : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
    }

}
