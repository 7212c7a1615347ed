/*
 * Edits the text of a post, letting the user insert @-mentions of followed users and topic objects
 * picked from a list below the editor. onCreateView builds the scaled layout, loads the saved
 * topics and mentions from the companion fields into the REditText, and then calls refreshList.
 * The tab buttons set currentTab and call refreshList, which shows a cached list or requests it
 * from the server. onSuccess stores each reply and calls refreshList again to show it. Typing a
 * topic title starts a search whose results take over the list and set searchActive, which
 * itemClickListener reads to pick its data source.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.ui.ActivityUtil
import app.util.ElevationHelper
import app.util.Logger
import app.util.ViewUtil
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.attitle.REditText
import com.wt.vote.attitle.RObject
import com.wt.vote.attitle.RPerson

class PostContentEditFragment : WebBaseFragment(), WebUtil.RequestCallback {

    companion object {
        /**
         * These are shared by every instance and read only in onCreateView to seed the editor, so
         * they must be assigned before the view is created; later changes are not picked up by an
         * open editor.
         */
        var savedObjects: List<RObject>? = mutableListOf()
        var savedAtUsers: List<RPerson>? = mutableListOf()
        /**
         * Called only from the right toolbar button, with the trimmed text, the editor's objects
         * and its mentioned users; when it is null, submitting just closes the screen.
         */
        var submitListener: OnSubmitListener? = null
    }

    private val simpleName = PostContentEditFragment::class.java.simpleName
    private lateinit var postContentEditTv: REditText
    private var initialContent = ""
    private lateinit var ATBtn: Button
    private lateinit var HBtn: Button
    /**
     * Tab codes: 0 is the followed-users list and popularMode (1) is the popular-topics list.
     */
    private val popularMode = 1
    /**
     * Starts at -1, meaning no tab is selected: refreshList hides the list and updateTabButtons
     * shows both buttons unselected.
     */
    private var currentTab = -1

    /**
     * Set true once a reply arrives and never reset here, so each list is fetched at most once per
     * instance; after that, refreshList rebuilds from the cached data.
     */
    var popularLoaded = false
    var followingLoaded = false
    /**
     * True while topic search results fill the list; refreshList clears it, and itemClickListener
     * uses it to map clicks to searchAdapter.
     */
    var searchActive = false

    var followingUsers: ArrayList<ContentData.PostUserItem>? = null
    var popularInfo: ArrayList<RObject>? = null

    var followingAdapter: EditUserAdapter? = null
    var popularAdapter: EditTextAdapter? = null
    var searchAdapter: EditTextAdapter? = null

    private lateinit var showListView: ListView
    private lateinit var matchUtilView: View
    private val scr get() = screenUtil

    /**
     * Every successful reply hides the matchUtilView overlay first. The two list operations cache
     * their data and fall through to refreshList, which now takes its loaded branch; search
     * replies and unknown operations return early.
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        Logger.log(simpleName, "aJSONString===$aJSONString")
        matchUtilView.visibility = View.GONE
        val gson = Gson()
        if (aOp == "getfollowinguser") {
            followingLoaded = true
            followingUsers = gson.fromJson(aJSONString, ResultData.postUserResult::class.java).iUserList
        } else if (aOp == "getpopularinfo") {
            popularLoaded = true
            popularInfo = gson.fromJson(aJSONString, ResultData.postObjectResult::class.java).iPopularInfo
        } else if (aOp == "searchtopicwhiletyping") {
            // An empty search leaves the current list showing, and item clicks keep mapping to it.
            // A later blank title brings back the tab list after search results.
            val result = gson.fromJson(aJSONString, ResultData.postObjectResult::class.java)
            if (result.iPopularInfo != null && result.iPopularInfo.isNotEmpty()) {
                searchActive = true
                showListView.visibility = View.VISIBLE
                // The search adapter is created lazily and reused, and its data is replaced in
                // place on each search.
                if (searchAdapter == null) {
                    searchAdapter = EditTextAdapter(requireContext())
                }
                val topics = result.iPopularInfo
                searchAdapter!!.mData.clear()
                topics?.let { searchAdapter!!.mData.addAll(it) }
                // Assigning the adapter rebinds the list to the new data even though
                // notifyDataSetChanged is not called.
                showListView.adapter = searchAdapter
                return
            }
            return
        } else {
            return
        }
        refreshList()
    }

    /**
     * On failure the loaded flag stays false, so switching back to that tab sends the request
     * again.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Hides the keyboard before finishing, and returns true so the back press is allowed.
     */
    override fun shouldAllowBack(): Boolean {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(postContentEditTv.windowToken, 0)
        ActivityUtil.finishWithFade(requireActivity())
        return true
    }

    /**
     * Example: currentTab 1 shows the plain @ icon and the selected H icon, while -1 shows both
     * icons unselected.
     */
    private fun updateTabButtons() {
        if (currentTab == 0) {
            scr.setDrawableBackground(requireContext(), ATBtn, R.drawable.icon_at_selected)
            scr.setDrawableBackground(requireContext(), HBtn, R.drawable.icon_h)
        } else {
            scr.setDrawableBackground(requireContext(), ATBtn, R.drawable.icon_at)
            if (currentTab == popularMode) {
                scr.setDrawableBackground(requireContext(), HBtn, R.drawable.icon_h_selected)
            } else {
                scr.setDrawableBackground(requireContext(), HBtn, R.drawable.icon_h)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "content" argument seeds the editor and defaults to an empty string.
        if (arguments != null) {
            val args = requireArguments()
            initialContent = args.getString("content", "")
        }
        // With adjust-resize, the window shrinks to fit above the soft keyboard instead of being
        // covered by it.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    override fun onResume() {
        super.onResume()
        // Focus is requested first so that showSoftInput targets a focused view; the keyboard
        // request is posted with a 5 ms delay rather than made inline.
        postContentEditTv.requestFocus()
        postContentEditTv.postDelayed({
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(postContentEditTv, InputMethodManager.SHOW_IMPLICIT)
        }, 5)
    }

    /**
     * Example: the first press of the @ tab finds followingLoaded false and only sends
     * "getfollowinguser", leaving the list unchanged. onSuccess then sets the flag and calls back
     * here, and the else branch fills and shows followingAdapter. It always ends search mode
     * first.
     */
    private fun refreshList() {
        searchActive = false
        when {
            currentTab == 0 -> {
                if (!followingLoaded) {
                    val parameters = HashMap<String, String>()
                    webUtil.postToServer("getfollowinguser", parameters, null, true, true, this)
                } else {
                    showListView.visibility = View.VISIBLE
                    if (followingAdapter == null) {
                        followingAdapter = EditUserAdapter(requireContext())
                    }
                    val users = followingUsers
                    followingAdapter!!.mData.clear()
                    users?.let { followingAdapter!!.mData.addAll(it) }
                    followingAdapter!!.notifyDataSetChanged()
                    showListView.adapter = followingAdapter
                }
            }
            currentTab == popularMode -> {
                if (!popularLoaded) {
                    val parameters = HashMap<String, String>()
                    webUtil.postToServer("getpopularinfo", parameters, null, true, true, this)
                } else {
                    showListView.visibility = View.VISIBLE
                    if (popularAdapter == null) {
                        popularAdapter = EditTextAdapter(requireContext())
                    }
                    val topics = popularInfo
                    popularAdapter!!.mData.clear()
                    topics?.let { popularAdapter!!.mData.addAll(it) }
                    // Unlike the following branch, no notifyDataSetChanged is called here;
                    // resetting the adapter is what refreshes the view.
                    showListView.adapter = popularAdapter
                }
            }
            else -> {
                showListView.visibility = View.GONE
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.activity_post, container, false)
        val toolbar = mainView.findViewById<Toolbar>(R.id.postEditTvPage_naviToolbar)
        // Sizes, margins and text sizes below are given as design values passed through screenUtil
        // for scaling.
        scr.setViewSize(toolbar, ViewGroup.LayoutParams.MATCH_PARENT, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolbar)
        val naviTitleTv = mainView.findViewById<TextView>(R.id.postEditTvPage_naviTitleTv)
        scr.setScaledTextSize(naviTitleTv, 36f)
        val naviLeftBtn = mainView.findViewById<Button>(R.id.postEditTvPage_naviLeftBtn)
        scr.setDrawableBackground(requireContext(), naviLeftBtn, R.drawable.button_navi_icon_x)
        scr.setViewSize(naviLeftBtn, 72, 72)
        scr.setMarginsScaled(naviLeftBtn, 32, -1, -1, -1)
        naviLeftBtn.setOnClickListener(clickListener)
        val mNaviRightBtn = mainView.findViewById<TextView>(R.id.postEditTvPage_naviRightBtn)
        scr.setMarginsScaled(mNaviRightBtn, -1, -1, 30, -1)
        scr.setScaledTextSize(mNaviRightBtn, 36f)
        scr.setDrawableBackground(requireContext(), mNaviRightBtn, R.drawable.button_background)
        scr.setViewSize(mNaviRightBtn, 70, 52)
        mNaviRightBtn.setOnClickListener(clickListener)
        val editTextLayout = mainView.findViewById<FrameLayout>(R.id.postEditTvPageEditBgLayout)
        scr.setMarginsScaled(editTextLayout, -1, -1, -1, 32)
        val postContentEditMinHeight = scr.scale(90)
        postContentEditTv = mainView.findViewById(R.id.postEditTvPageContentEditTv)
        scr.setMarginsScaled(postContentEditTv, 32, 32, 32, 32)
        scr.setScaledTextSize(postContentEditTv, 28f)
        postContentEditTv.minHeight = postContentEditMinHeight
        scr.setPaddingScaled(postContentEditTv, 15, 5, 15, 5)
        // The editor reports the topic title being typed. A non-blank title asks the server for
        // matching topics, and a blank title while search results are shown goes back to the
        // current tab's list.
        postContentEditTv.setHObjectInterface(object : REditText.ObjectListener {
            override fun onSelected(objectTitle: String?) {
                if (objectTitle != null && objectTitle.trim().isNotEmpty()) {
                    val parametersObjectTitle = HashMap<String, String>()
                    parametersObjectTitle["typeWord"] = objectTitle
                    webUtil.postToServer("searchtopicwhiletyping", parametersObjectTitle, null, true, true, this@PostContentEditFragment)
                } else {
                    if (searchActive) {
                        refreshList()
                    }
                }
            }
        })
        showListView = mainView.findViewById(R.id.postEditTvListView)
        showListView.onItemClickListener = itemClickListener
        val bomOptionsLayout = mainView.findViewById<View>(R.id.postEditTvPageBomLayout)
        scr.setViewSize(bomOptionsLayout, -1, 100)
        ATBtn = mainView.findViewById(R.id.postEditTvPageATBtn)
        scr.setViewSize(ATBtn, 74, 74)
        scr.setMarginsScaled(ATBtn, 50, 0, 50, 0)
        ATBtn.setOnClickListener(clickListener)
        HBtn = mainView.findViewById(R.id.postEditTvPageHBtn)
        scr.setViewSize(HBtn, 74, 74)
        HBtn.setOnClickListener(clickListener)
        matchUtilView = mainView.findViewById(R.id.postEditTvPage_matchUtilView)
        // The overlay consumes every touch
        matchUtilView.setOnTouchListener { _, _ -> true }
        // Topic ids and mentioned users are loaded into the editor before setText, so the text is
        // set with them already present.
        val editText = postContentEditTv
        val bodyString = initialContent
        val savedObjectsData = savedObjects
        val savedAtUsersData = savedAtUsers
        savedObjectsData?.let { restoreObjectMap(editText, it) }
        savedAtUsersData?.let { editText.atUsers.addAll(it) }
        editText.dirty = true
        editText.setText(bodyString)
        // The cursor goes to the end of the initial text, for example position 2 for "hi", or to 0
        // when there is no text.
        val isEmpty = initialContent.isEmpty()
        if (isEmpty) {
            postContentEditTv.setSelection(0)
        } else {
            postContentEditTv.setSelection(initialContent.length)
        }
        // Runs once with currentTab at -1, so both icons start unselected and the list starts
        // hidden.
        updateTabButtons()
        refreshList()
        return mainView
    }

    /**
     * Copies saved topic ids into the editor's text-to-id map. The first entry wins for a
     * duplicate objectText, and existing keys are never overwritten.
     */
    private fun restoreObjectMap(editText: REditText, savedObjectsData: List<RObject>) {
        for (index in savedObjectsData.indices) {
            val rObject = savedObjectsData[index]
            if (!editText.objectIdMap.containsKey(rObject.objectText)) {
                editText.objectIdMap[rObject.objectText] = rObject.objectId
            }
        }
    }

    /**
     * The keyboard is hidden whenever the fragment pauses, and onResume shows it again.
     */
    override fun onPause() {
        super.onPause()
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(postContentEditTv.windowToken, 0)
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.postEditTvPage_naviLeftBtn -> {
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(postContentEditTv.windowToken, 0)
                ActivityUtil.finishWithFade(requireActivity())
                return@OnClickListener
            }
            R.id.postEditTvPageATBtn -> {
                // A press on the tab that is already selected is ignored, so no redundant refresh
                // or request is made.
                if (currentTab == 0) {
                    return@OnClickListener
                }
                currentTab = 0
                updateTabButtons()
                refreshList()
                return@OnClickListener
            }
            R.id.postEditTvPageHBtn -> {
                if (currentTab == popularMode) {
                    return@OnClickListener
                }
                currentTab = popularMode
                updateTabButtons()
                refreshList()
                return@OnClickListener
            }
            R.id.postEditTvPage_naviRightBtn -> {
                val postContent = postContentEditTv.text.toString()
                // Blank or whitespace-only text shows a toast and submits nothing.
                if (postContent.trim().isEmpty()) {
                    scr.showToast(getString(R.string.post_content_empty))
                    return@OnClickListener
                }
                // The trimmed text gets a single trailing space, so "  hi  " is submitted as "hi
                // ".
                submitListener?.onSubmit(postContent.trim() + " ", postContentEditTv.objects, postContentEditTv.atUserDatas)
                ActivityUtil.finishWithFade(requireActivity())
                return@OnClickListener
            }
            else -> return@OnClickListener
        }
    }

    /**
     * Search results take priority over the tabs. Followed-user clicks insert a mention and
     * return, and topic clicks from search or the popular tab fall through to insertObject.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val adapter = if (searchActive) {
            searchAdapter
        } else if (currentTab == 0) {
            // The position indexes followingUsers directly, which matches the adapter because
            // refreshList copies that same list into it.
            val rUser = followingUsers!![position]
            val editText = postContentEditTv
            val uid = rUser.iUid
            val userName = rUser.iUName
            // At most five users can be mentioned
            if (editText.atUsers.size >= 5) {
                if (editText.toast == null) {
                    editText.toast = ViewUtil(editText.context)
                }
                editText.toast.showToast(editText.context.getString(R.string.at_user_limit))
                return@OnItemClickListener
            }
            // The mention span runs from the cursor over "@name ", so with the cursor at 4 and the
            // name "ann" it covers 4 to 9, since the inserted text is 5 characters long.
            val atText = "@$userName "
            val startIndex = editText.selectionStart
            val endIndex = atText.length + startIndex
            Logger.log("REditText", "setAtUserSpan startIndex = $startIndex endIndex =  $endIndex  " + editText.text.toString())
            val person = RPerson()
            person.uId = uid
            person.name = atText
            person.startIndex = startIndex
            person.endIndex = endIndex
            // The person is recorded and the editor is marked dirty before the text is inserted,
            // and the insert happens only when there is a valid cursor.
            editText.atUsers.add(person)
            editText.dirty = true
            val editable = editText.text!!
            val selectionStart = editText.selectionStart
            if (selectionStart >= 0) {
                editable.insert(selectionStart, atText)
            }
            return@OnItemClickListener
        } else {
            popularAdapter
        }
        // Topics are inserted through the editor with both id and text, so the id can be returned
        // with the objects on submit.
        val rObject = adapter!!.mData[position]
        postContentEditTv.insertObject(rObject.objectId, rObject.objectText)
    }

    /**
     * Implemented by whoever assigns submitListener; it receives the final post text, the topic
     * objects and the mentioned users.
     */
    interface OnSubmitListener {
        fun onSubmit(post: String, objectList: List<RObject>, atUsers: List<RPerson>)
    }
}
