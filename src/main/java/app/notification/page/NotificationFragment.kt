/*
 * Shows a list of notification messages fetched from the server and lets the user clear them or
 * open the related user profile or post. When the view is created, it styles the toolbar and sets
 * up the RecyclerView. It then either fetches the list or, if an earlier fetch succeeded, rebuilds
 * it from the cached msgList. Each server request goes through getWebUtil with this fragment as
 * callback, behind a full-screen overlay that swallows touches until onSuccess or onError hides
 * it. onSuccess updates msgList by operation name and calls refreshList, and item taps open
 * ModalActivity hosting another fragment.
 */
package app.notification.page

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
import app.ui2.MenuDialog
import app.ui2.SpacingDecoration
import app.util.ElevationHelper
import app.util.IndexedCallback
import app.util2.CommonHelper
import app.vote.home.NotiMsgAdapter
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.MyNotiMsgItem
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.EmptyDescrView

class NotificationFragment:WebBaseFragment(), WebUtil.RequestCallback {
    lateinit var rootView: View
    lateinit var showListView: RecyclerView
    lateinit var matchUtilView: View
    lateinit var emptyView: EmptyDescrView
    /**
     * Kept so a previous dialog can be dismissed before a new one is created, which stops
     * confirmation dialogs from stacking on repeated taps.
     */
    private var confirmDialog: MenuDialog? = null
    /**
     * Set only when a list fetch succeeds. It lives on the fragment rather than the view, so a
     * recreated view reuses msgList instead of fetching again.
     */
    private var hasLoaded = false

    /**
     * Null before the first successful fetch and again after a clear succeeds.
     */
    private var msgList: ArrayList<MyNotiMsgItem>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.user_star_page, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending list fetch so its callback does not reach a destroyed fragment.
        getWebUtil().cancelRequests("getnotificationlist")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val naviTopTb = rootView.findViewById<Toolbar>(R.id.UserStarPage_toolbar)
        screenUtil.setViewSize(naviTopTb,-1, 110)
        val helper = ElevationHelper(this.screenWidth)
        helper.applyElevationAlt(naviTopTb)
        var naviLeftBtn = rootView.findViewById<Button>(R.id.navBackBt)
        screenUtil.setDrawableBackground(requireContext(),naviLeftBtn,R.drawable.btn_back_state)
        screenUtil.setViewSize(naviLeftBtn,72,72)
        screenUtil.setMarginsScaled(naviLeftBtn,32,-1,32,-1)
        naviLeftBtn.setOnClickListener (naviClickListener)
        val naviRightBtn = rootView.findViewById<Button>(R.id.navRightBt)
        screenUtil.setDrawableBackground(requireContext(),naviRightBtn,R.drawable.btn_more_state)
        screenUtil.setViewSize(naviRightBtn,72,72)
        screenUtil.setMarginsScaled(naviRightBtn,32,-1,32,-1)
        naviRightBtn.setOnClickListener(naviClickListener)
        var naviMidTv = rootView.findViewById<TextView>(R.id.naviTitleTv)
        screenUtil.setScaledTextSize(naviMidTv,36f)
        naviMidTv.text = getString(R.string.notification)

        showListView = rootView.findViewById<RecyclerView>(R.id.UserStarPageRecyclerView)
        val gLayoutmgr = LinearLayoutManager(context)
        showListView.layoutManager = gLayoutmgr
        var spacing = screenUtil.scale(5)
        var spacingItemDecoration = SpacingDecoration(0,0,0,spacing)
        showListView.addItemDecoration(spacingItemDecoration)

        val layout = rootView.findViewById<SmartRefreshLayout>(R.id.UserStarPage_pullRefreshView)
        // Both pull gestures are off because the whole list arrives in one request with no paging.
        layout.setEnableRefresh(false)
        layout.setEnableLoadMore(false)

        matchUtilView = rootView.findViewById<View>(R.id.UserStarPageMatchUtilView)
        // The overlay consumes every touch while visible, so the list and buttons under it cannot
        // be used during a request.
        matchUtilView.setOnTouchListener(ConsumeTouchListener)

        emptyView = rootView.findViewById<EmptyDescrView>(R.id.UserStarEmptyView)
        screenUtil.scale(550)
        emptyView.refresh()
        // Example: on returning from the back stack with hasLoaded true, the list is rebuilt from
        // memory and no request is made.
        if (hasLoaded){
            this.refreshList()
        }else{
            this.loadNotifications()
        }
    }

    /**
     * Shared by the back and more buttons and dispatched on view id, so any other id falls through
     * with no effect.
     */
    private val naviClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (view != null) {
                when (view.id) {
                    R.id.navRightBt -> {
                        confirmDialog?.dismiss()
                        confirmDialog = MenuDialog(requireContext(),getString(R.string.pop_title_clearChatMsg),"")
                        confirmDialog!!.listener = object : MenuDialog.MenuClickListener {
                            // Left empty, so the second button triggers no request.
                            override fun onSecondButtonClick() {

                            }

                            override fun onFirstButtonClick() {
                                // Shows the blocking overlay and posts its returned value as the
                                // request data for the clear operation.
                                val reqData =
                                    CommonHelper.setViewVisibility(matchUtilView, View.VISIBLE)
                                getWebUtil().postToServer("clearnotification", reqData, null, true, true, this@NotificationFragment)
                            }

                        }
                        confirmDialog!!.show()
                    }
                    R.id.navBackBt -> {
                        // overridePendingTransition has to follow finish immediately to replace
                        // the default exit animation, here with no enter animation and a
                        // slide-out.
                        activity!!.finish()
                        activity!!.overridePendingTransition(0,R.anim.slide_out)
                    }
                }
            }
        }
    }

    fun loadNotifications(){
        val reqData =
            CommonHelper.setViewVisibility(matchUtilView, View.VISIBLE)
        // The result comes back through onSuccess or onError with the operation name
        // "getnotificationlist".
        getWebUtil().postToServer("getnotificationlist", reqData, null, true, true, this)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        val tag = "UserMsgPage"
        val msg = "aJSONString==$aJSONString"
        Log.d(tag, msg)
        // Hidden before the operation check, so the overlay is dropped even for unknown
        // operations.
        matchUtilView.visibility = View.GONE
        when(aOp){
            "getnotificationlist" -> {
                this.hasLoaded = true
                // Gson maps the raw JSON onto ResultData.myMsgListResult, and only its iNotifiList
                // field is kept.
                val myInfoListResult = Gson().fromJson(
                    aJSONString,
                    ResultData.myMsgListResult::class.java
                )
                msgList = myInfoListResult.iNotifiList
            }
            "clearnotification" -> {
                // The local list is emptied without reading the server reply.
                msgList = null
            }
            else -> return
        }
        refreshList()
    }

    private fun refreshList(){
        // A new adapter is built on every refresh instead of notifying the old one of changes.
        val adapter = NotiMsgAdapter(getContext() ,msgList,this.itemListener)
        showListView.adapter = adapter
        // The adapter's itemCount decides visibility, so an empty or cleared list shows the empty
        // view.
        emptyView.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    override fun onError(
        aOp: String?,
        genericErrorCode: Int,
        detailErrorCode: Int,
        errorJsonMsg: String?
    ) {
        matchUtilView.visibility = View.GONE
        // Any failure, whether fetch or clear, leaves msgList and the shown list as they were.
        ErrorHandler.showError(genericErrorCode,errorJsonMsg)
    }

    private val itemListener: IndexedCallback<MyNotiMsgItem> = object : IndexedCallback<MyNotiMsgItem> {
        override fun onUserClick(position: Int, itemData: MyNotiMsgItem) {
            // Requires a non-null, non-blank id that is not "0". For example, "42" opens the
            // profile, while null, "   " or "0" do nothing.
            if(itemData.iUid != null && itemData.iUid!!.trim().isNotEmpty() && "0" != itemData.iUid){
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                CommonHelper.putClassNameExtra(OtherUserFragment::class.java, intent, "contentFragment")
                CommonHelper.putFormattedExtra(itemData.iName,"itemData.iName",itemData.iUid,itemData.iName,"0",intent,
                    "argument")
                startActivity(intent)
            }
        }

        override fun onItemClick(position: Int, itemData: MyNotiMsgItem) {
            // Uses the same id rule as user taps, applied to iPostID, before opening
            // PostDetailFragment.
            if(itemData.iPostID != null && itemData.iPostID!!.trim().isNotEmpty() && "0" != itemData.iPostID){
                val intent = Intent()
                intent.setClass(requireActivity(), ModalActivity::class.java)
                CommonHelper.putClassNameExtra(PostDetailFragment::class.java, intent, "contentFragment")
                CommonHelper.putQueryExtra(itemData.iPostID,"itemData.iPostID",itemData.iPostID,"0",intent, "argument")
                startActivity(intent)
            }
        }
    }

    private object ConsumeTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // Returning true marks every event as handled, so none passes through to the views
            // beneath.
            return true;
        }
    }
}
