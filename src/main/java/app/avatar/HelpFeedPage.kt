/*
 * Shows a help screen of question-and-answer pairs fetched from the server, plus a back button and
 * a button that opens a feedback screen in a modal activity. onViewCreated sizes the toolbar and
 * buttons. It then either rebuilds the list from helpList when dataLoaded is already set, or posts
 * a "gethelplist" request; onSuccess fills helpList, sets dataLoaded and calls populateList. The
 * inner HelpDetailAdapter reads helpList directly and gives each question one answer child; the
 * last question's answer carries a button that switches to CancelAccountFragment. populateList
 * needs expandableListView to be assigned, so it only runs after onViewCreated has looked the view
 * up.
 */
package app.avatar

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.accountcancel.CancelAccountFragment
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.util.ElevationHelper
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import java.util.HashMap

class HelpFeedPage : WebBaseFragment(), WebUtil.RequestCallback {
    private val pageTag = "AboutUsPage"
    /**
     * Navigation host taken from the activity in onCreate; used to go back and to switch to the
     * account cancellation fragment.
     */
    private var host: NavigationHost? = null
    private lateinit var rootView: View
    private lateinit var expandableListView: ExpandableListView
    /**
     * Set once a help list response has been parsed. If the fragment instance outlives its view,
     * for example on the back stack, a later onViewCreated reuses helpList instead of requesting
     * it again.
     */
    private var dataLoaded = false

    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * Shared by the back button and the feedback button, choosing the action by the clicked view's
     * id.
     */
    private val naviClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id){
                R.id.feed_back_btn -> {
                    val intent = Intent()
                    // Feedback is shown inside ModalActivity, which is told which fragment to host
                    // through its fully qualified class name under the "contentFragment" extra.
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment", FeedbackFragment::class.qualifiedName)
                    startActivity(intent)
                }
                R.id.navi_web_btn -> {
                    host!!.goBack()
                }
            }
        }
    }

    /**
     * Backing data for the adapter. It is cleared and refilled on each successful response, so the
     * adapter's group count always equals its size.
     */
    private val helpList = ArrayList<ContentData.HelpDetailInfo>()
    /**
     * Consumes group clicks so that short lists, which are expanded all at once, cannot be
     * collapsed.
     */
    private val groupClickListener = NoopGroupClickListener

    /**
     * Accordion behaviour: when a group expands, every other group is collapsed, so at most one
     * answer is open at a time.
     */
    private val groupExpandListener = ExpandableListView.OnGroupExpandListener { groupPosition ->
        val adapter = expandableListView.expandableListAdapter
        val len = adapter.groupCount
        for (index in 0 until len) {
            if (index != groupPosition) {
                expandableListView.collapseGroup(index)
            }
        }
    }

    /**
     * Creates a fresh adapter over helpList and picks the expansion mode by group count. With 0 to
     * 3 groups all are expanded and clicks are swallowed; with 4 or more only one may be open. For
     * example, 5 questions start fully collapsed and get groupExpandListener.
     */
    private fun populateList() {
        val adapter = HelpDetailAdapter()
        expandableListView.setAdapter(adapter)
        val len = adapter.groupCount // get the number of group in list
        if (len <= 3) {
            // expand every group at once; group clicks are consumed so they stay expanded
            for (index in 0 until len) {
                expandableListView.expandGroup(index)
            }
            expandableListView.setOnGroupClickListener(groupClickListener)
        } else {
            // set only one group could be expanded at a time
            expandableListView.setOnGroupExpandListener(groupExpandListener)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView was stored by onCreateView, which runs before this method, so child lookups go
        // through it.
        val appBar = rootView.findViewById<Toolbar>(R.id.helpMain_toolbar)
        screenUtil.setViewSize(appBar, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(appBar)

        val naviLeftBtn = rootView.findViewById<Button>(R.id.navi_web_btn)
        screenUtil.setViewSize(naviLeftBtn, 72, 72)
        screenUtil.setMarginsScaled(naviLeftBtn, 32, ViewGroup.LayoutParams.MATCH_PARENT, 32, ViewGroup.LayoutParams.MATCH_PARENT)
        naviLeftBtn.setOnClickListener(naviClickListener)
        val naviMidTv = rootView.findViewById<TextView>(R.id.primary_navi_mid_title)
        screenUtil.setScaledTextSize(naviMidTv, 36f)

        val commonTitleTv = rootView.findViewById<TextView>(R.id.common_title_label)
        screenUtil.setScaledTextSize(commonTitleTv, 25f)
        screenUtil.setMarginsScaled(commonTitleTv, 32, 30, ViewGroup.LayoutParams.MATCH_PARENT, 5)
        val feedBackBtn = rootView.findViewById<Button>(R.id.feed_back_btn)
        screenUtil.setViewSize(feedBackBtn, 500, 90)
        screenUtil.setMarginsScaled(feedBackBtn, ViewGroup.LayoutParams.MATCH_PARENT, 50, ViewGroup.LayoutParams.MATCH_PARENT, 50)
        screenUtil.setScaledTextSize(feedBackBtn, 28f)
        feedBackBtn.setOnClickListener(naviClickListener)

        expandableListView = rootView.findViewById(R.id.helpMain_expandListView)
        // Removes the default expand indicator; getGroupView draws its own up or down arrow
        // instead.
        expandableListView.setGroupIndicator(null)

        // The first view creation requests the data; later ones find helpList already filled and
        // only rebuild the adapter.
        if (dataLoaded){
            populateList()
        } else {
            val params = HashMap<String, String>()
            // Posts "gethelplist" with empty params and this fragment as the callback; the same op
            // string is checked again in onSuccess.
            webUtil.postToServer("gethelplist", params, null, true, true, this)
        }
    }

    /**
     * Failures are only reported through ErrorHandler. dataLoaded stays false, so the next
     * onViewCreated sends the request again.
     */
    override fun onError(op: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Parses the response with Gson, marks the data as loaded, and replaces the contents of
     * helpList, leaving it empty when iHelpList is null. It then rebuilds the list; a response for
     * any other op is ignored.
     */
    override fun onSuccess(op: String?, jsonString: String?) {
        val gson = Gson()
        if (op.equals("gethelplist")) {
            val result = gson.fromJson(jsonString, ResultData.getHelpListResult::class.java)
            dataLoaded = true
            helpList.clear()
            if (result.iHelpList != null) {
                helpList.addAll(result.iHelpList!!)
            }
            populateList()
        }
    }

    /**
     * Casts the hosting activity to NavigationHost. A non-null activity that does not implement it
     * makes the cast throw ClassCastException.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (host == null) {
            host = activity as NavigationHost?
        }
    }

    /**
     * Keeps the inflated layout in rootView so onViewCreated can look up its children.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            rootView = inflater.inflate(R.layout.activity_help_feed, container, false)
            return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
    }
    /**
     * Returning true marks the click as handled, so ExpandableListView does not toggle the group.
     */
    private object NoopGroupClickListener : ExpandableListView.OnGroupClickListener {
        override fun onGroupClick(parent: ExpandableListView?, v: View?, groupPosition: Int, id: Long): Boolean {
            return true
        }
    }

    /**
     * Adapter over helpList in which each question is a group and its answer is the only child. It
     * is an inner class so it can read helpList, screenUtil and host from the fragment.
     */
    inner class HelpDetailAdapter: BaseExpandableListAdapter() {

        override fun getGroup(groupPosition: Int): Any {
            return helpList[groupPosition].iQuestion
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return helpList[groupPosition].iAnswer
        }

        override fun getGroupCount(): Int {
            return helpList.size //return the number of groups in list
        }

        /**
         * Every question has exactly one answer row.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            return 1 //return the number of children in one group
        }
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return (groupPosition + childPosition).toLong()
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * Reuses convertView when one is given, keeping a HolderGroup in its tag so the lookups
         * and styling in the holder's init run once per inflated row. The arrow drawable is reset
         * on every bind because a recycled row may have belonged to a group in the other state.
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View? {
            var localConvertView = convertView
            val holder: HolderGroup
            if (convertView == null) {
                localConvertView = LayoutInflater.from(context).inflate(R.layout.simple_arrow_transparent_layout, null)
                holder = HolderGroup(localConvertView!!)
                localConvertView.tag = holder
            } else {
                holder = localConvertView!!.tag as HolderGroup
            }
            holder.titleTv.text = helpList[groupPosition].iQuestion

            // determining the toggle arrow direction
            if (isExpanded) {
                screenUtil.setDrawableBackground(requireContext(), holder.arrowImv, R.drawable.primary_hor_toggle_arrow_up)
            } else {
                screenUtil.setDrawableBackground(requireContext(), holder.arrowImv, R.drawable.primary_hor_toggle_arrow_down)
            }
            return localConvertView
        }

        /**
         * Uses the same holder reuse as getGroupView. Button visibility and its listener are set
         * on every bind because a recycled row may previously have shown the last group.
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            val holder: HolderChild

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_tv_bottom_btn_transparent_layout, null)
                holder = HolderChild(convertView!!)
                convertView.tag = holder
            } else {
                holder = convertView.tag as HolderChild
            }
            // it is however necessary to convert \n character back then it would be treated as line break
            holder.titleTv.text = helpList[groupPosition].iAnswer?.replace("\\n", "\n")
            // it is the last question by default that represents delete account
            if (groupPosition == helpList.size - 1) {
                // With 6 questions, only groupPosition 5 shows the button; every other answer
                // hides it with GONE, so it takes no space.
                holder.actionBtn.visibility = View.VISIBLE
                holder.actionBtn.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val fragment = CancelAccountFragment()
                        this@HelpFeedPage.host!!.switchFragment(fragment, true, true)
                    }
                })
            } else {
                holder.actionBtn.visibility = View.GONE
            }
            return convertView
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return false
        }

        /**
         * Group row holder whose init styles the title text colour, size and padding, and sizes
         * the arrow, once when the row is inflated.
         */
        inner class HolderGroup(convertView: View) {
            val titleTv: TextView = convertView.findViewById(R.id.reasonItemDescriTv)
            val arrowImv: ImageView

            init {
                screenUtil.setScaledTextSize(titleTv, 31f)
                titleTv.setTextColor(Color.parseColor("#3a0606"))
                screenUtil.setPaddingScaled(titleTv, 30, 15, 30, 15)
                arrowImv = convertView.findViewById(R.id.reasonItemNextIcon)
                screenUtil.setMarginsScaled(arrowImv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 30, ViewGroup.LayoutParams.MATCH_PARENT)
                screenUtil.setViewSize(arrowImv, 46, 46)
            }
        }

        /**
         * Child row holder whose init colours the background, styles the answer text, shows and
         * sizes the spacer views around the button, and sizes the button, once per inflated row.
         */
        inner class HolderChild(convertView: View) {
            val titleTv: TextView
            val actionBtn: Button

            init {
                val itemRootNode = convertView.findViewById<View>(R.id.simpleTvBtnRootView)
                itemRootNode.setBackgroundColor(Color.parseColor("#FAFAFA"))

                titleTv = convertView.findViewById(R.id.simpleTv)
                titleTv.setTextColor(Color.parseColor("#3F3F3F"))
                screenUtil.setScaledTextSize(titleTv, 28f)
                screenUtil.setMarginsScaled(titleTv, 32, 15, 32, ViewGroup.LayoutParams.MATCH_PARENT)

                val spaceTop = convertView.findViewById<View>(R.id.simpleTvBomSpaceView)
                spaceTop.visibility = View.VISIBLE
                screenUtil.setViewSize(spaceTop, ViewGroup.LayoutParams.MATCH_PARENT, 15)

                actionBtn = convertView.findViewById(R.id.simpleBtn)
                screenUtil.setViewSize(actionBtn, 150, 60)
                screenUtil.setMarginsScaled(actionBtn, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 32, ViewGroup.LayoutParams.MATCH_PARENT)
                screenUtil.setScaledTextSize(actionBtn, 28f)

                val spaceBom = convertView.findViewById<View>(R.id.simpleBtnBomSpaceView)
                spaceBom.visibility = View.VISIBLE
                screenUtil.setViewSize(spaceBom, ViewGroup.LayoutParams.MATCH_PARENT, 15)
            }
        }
    }
}
