/*
 * Shows a four-column grid of default avatars grouped by category, lets the user pick one and
 * hands its id back to the calling modal activity, or opens the image picker to upload a new
 * picture instead. onCreateView builds the navigation bar and upload button, then either reuses
 * items already loaded or posts "getdefaultavatar" to the server with this fragment as callback.
 * onSuccess flattens the returned categories into one list with header entries and calls
 * initAdapter, while the adapter's selection listener keeps a single selectedItem. The confirm
 * button reads selectedItem, and a touch-consuming loading overlay stays visible until onSuccess
 * or onError hides it.
 */
package app.avatar

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.log.ErrorHandler
import app.picker.ImagePickerFragment
import app.util.ElevationHelper
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.widget.ShadowBtnView

class DefaultAvatarFragment : WebBaseFragment(), WebUtil.RequestCallback {
    private val TAG = DefaultAvatarFragment::class.java.simpleName
    private var host: NavigationHost? = null
    private lateinit var matchUtilView: View
    private lateinit var showListView: RecyclerView
    /**
     * Stays true after the first successful response, so if the view is built again on the same
     * fragment instance, onCreateView reuses avatarItems instead of sending the request again.
     */
    private var dataLoaded = false
    /**
     * Stays null if the response carried no category list, and the adapter is then built with
     * null.
     */
    private var avatarItems: ArrayList<ContentData.DefaultAvaItem>? = null
    private var adapter: AvatarAdapter? = null
    /**
     * At most one avatar is selected at a time; entries are matched by iAvatarId.
     */
    private var selectedItem: ContentData.DefaultAvaItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the activity does not implement NavigationHost this cast throws; host stays null only
        // when there is no activity yet.
        if (host == null) host = activity as NavigationHost?
    }

    override fun onResume() {
        super.onResume()
    }

    private val clickListener = View.OnClickListener { v: View ->
        when (v.id) {
            R.id.fragment_default_avatar_add_new_btn -> {
                val title =
                    getString(R.string.text_takepictureeditor_navi_title)
                val fromWhere = "account_setPage"
                val allowMaxCount = 1
                val isCanCamera = true
                // The picker is limited to one image with the camera allowed, and
                // "account_setPage" is passed as its fromwhere argument.
                val newChildFrag: Fragment = ImagePickerFragment()
                val args = Bundle()
                args.putString("fromwhere", fromWhere)
                args.putString("naviTitle", title)
                args.putInt("maxcount", allowMaxCount)
                args.putBoolean("isCanCamera", isCanCamera)
                newChildFrag.arguments = args
                host!!.switchFragment(newChildFrag, true, true)
            }
            R.id.defaultAva_navi_rBtn -> {
                // Without a selection only a toast is shown; otherwise the id goes back through
                // the result intent under "selDefaultAvaId".
                if (selectedItem == null) screenUtil.showToast(
                    getString(R.string.text_defaultava_error_noselecteditem)
                ) else {
                    val intentToResultBack = Intent()
                    intentToResultBack.putExtra(
                        "selDefaultAvaId",
                        selectedItem!!.iAvatarId
                    )
                    // Finishing the modal activity right after setResult delivers RESULT_OK with
                    // the chosen id to whoever started it.
                    val fragActivity = activity as ModalActivity?
                    fragActivity!!.setResult(Activity.RESULT_OK, intentToResultBack)
                    fragActivity.finish()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Returning true consumes every touch, so while the loading background is visible, taps cannot
     * reach the grid or buttons beneath it.
     */
    private object ConsumeTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        } // do nothing to consume event
    }

    private val adapterListener: AvatarAdapter.OnItemSelectListener =
        object : AvatarAdapter.OnItemSelectListener {
            override fun onItemSelected(
                childPosition: Int,
                itemData: ContentData.DefaultAvaItem
            ) {
                // Example: with A selected, the user selects B. B arrives with isSelected true and
                // a different id, so A is cleared, redrawn at its stored childPosition and B
                // becomes selectedItem. When an item arrives deselected, the selection is dropped.
                if (itemData.isSelected) {
                    // The id comparison is case-sensitive, since ignoreCase is false.
                    if (selectedItem != null && !selectedItem!!.iAvatarId.equals(
                            itemData.iAvatarId, false
                        )
                    ) {
                        // reset previous selected item UI
                        selectedItem!!.isSelected = false
                        // This redraw depends on childPosition on the previous item still matching
                        // its adapter position.
                        adapter!!.notifyItemChanged(selectedItem!!.childPosition)
                        selectedItem = itemData
                    } else {
                        selectedItem = itemData
                    }
                } else {
                    selectedItem = null
                }
            }
        }

    private fun initAdapter() {
        // Needs showListView to be set already, so it may only run once onCreateView has assigned
        // it.
        adapter = AvatarAdapter(requireContext(), avatarItems)
        adapter!!.listener = adapterListener
        showListView.adapter = adapter
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_default_avatar, container, false)
        val naviBar = rootView.findViewById<View>(R.id.defaultAva_navi_bar)
        screenUtil.setViewSize(naviBar, -1, 110)
        ElevationHelper(screenUtil.screenWidth).applyElevation(naviBar)
        val naviTitle = rootView.findViewById<TextView>(R.id.defaultAva_navi_title)
        screenUtil.setScaledTextSize(naviTitle, 36f)
        val naviBarRBtn = naviBar.findViewById<TextView>(R.id.defaultAva_navi_rBtn)
        screenUtil.setMarginsScaled(naviBarRBtn, -1, -1, 10, -1)
        screenUtil.setScaledTextSize(naviBarRBtn, 36f)
        naviBarRBtn.setCompoundDrawables(
            null,
            null,
            ImageLoader.getSizedDrawable(
                context,
                R.drawable.ic_check_solid_white,
                screenUtil.scale(70),
                screenUtil.scale(52)
            ),
            null
        )
        naviBarRBtn.compoundDrawablePadding = 1
        naviBarRBtn.setOnClickListener(clickListener)
        val naviBarLBtn = naviBar.findViewById<Button>(R.id.defaultAva_navi_lBtn)
        screenUtil.setViewSize(naviBarLBtn, 72, 72)
        screenUtil.setMarginsScaled(naviBarLBtn, 32, -1, -1, -1)
        screenUtil.setDrawableBackground(
            requireContext(),
            naviBarLBtn,
            R.drawable.ic_arrow_left_colored
        )
        naviBarLBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The back arrow leaves navigation to the host rather than finishing the activity.
                host!!.goBack()
            }
        })
        val addNewBtn: ShadowBtnView = rootView.findViewById(R.id.fragment_default_avatar_add_new_btn)
        screenUtil.setMarginsScaled(addNewBtn, -1, -1, -1, 30)
        addNewBtn.setImageShadowColor(Color.parseColor("#717171"))
        addNewBtn.setShadowRadius(
            (resources.getDimension(R.dimen.shadowButtonRadius)).toInt()
        )
        val addNewBtnText = addNewBtn.showButton
        screenUtil.setViewSize(addNewBtnText, 320, 85)
        screenUtil.setDrawableBackground(
            requireContext(),
            addNewBtnText,
            R.drawable.selector_wt_shadowbtn2
        )
        screenUtil.setScaledTextSize(addNewBtnText, 28f)
        addNewBtnText.setTextColor(Color.parseColor("#3B3B3B"))
        addNewBtnText.text = getString(R.string.text_defaultava_uploadpic)
        addNewBtn.refreshShadow()
        addNewBtn.setOnClickListener(clickListener)
        matchUtilView = rootView.findViewById(R.id.defaultAva_loadingBG)
        matchUtilView.setOnTouchListener(ConsumeTouchListener)
        showListView = rootView.findViewById(R.id.defaultAva_avatar_list)
        // Four cells per row; category headers share this grid with the avatar cells.
        val layoutManager = GridLayoutManager(context, 4)
        showListView.layoutManager = layoutManager
        // When data is already loaded, no request is sent, and the loading overlay is never hidden
        // here.
        if (dataLoaded) {
            initAdapter()
        } else {
            // The request body is empty; the op name alone tells the server what to return, and
            // the reply arrives in onSuccess or onError.
            val postDataMap = HashMap<String, String>()
            webUtil.postToServer(
                "getdefaultavatar",
                postDataMap,
                null,
                true,
                true,
                this
            )
        }
        return rootView
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        // The overlay is hidden for any op, before the op name is even checked.
        matchUtilView.visibility = View.GONE
        if ("getdefaultavatar" == aOp) {
            // The flag is set before parsing, so a response without iCategoryList still counts as
            // loaded and is never requested again.
            this.dataLoaded = true
            val result = Gson().fromJson(
                aJSONString,
                ResultData.getDefaultAvaResult::class.java
            )
            // Example: categories of 3 and 2 avatars give header, 3 avatars, header, 2 avatars,
            // then the trailing header, for 8 entries in total.
            if (result.iCategoryList != null) {
                avatarItems = ArrayList<ContentData.DefaultAvaItem>()
                for (category in result.iCategoryList) {
                    // create an empty ContentData.DefaultAvaItem always beginning of a category
                    val categoryItem =
                        ContentData().DefaultAvaItem()
                    // Type 1 marks a category header entry, carrying that category's name and id
                    // rather than an avatar.
                    categoryItem.iType = 1
                    categoryItem.iCategoryName = category.iCategoryName
                    categoryItem.iId = category.iId
                    avatarItems!!.add(categoryItem)
                    // add all avatar items into list
                    avatarItems!!.addAll(category.iAvatarList)
                }

                // append empty one
                val extraItem =
                    ContentData().DefaultAvaItem()
                // The closing header has an empty name and id "-1", so it stays apart from any
                // real category id.
                extraItem.iType = 1
                extraItem.iCategoryName = ""
                extraItem.iId = "-1"
                avatarItems!!.add(extraItem)
            }
            initAdapter()
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilView.visibility = View.GONE
        // The overlay is hidden before the error is shown, leaving the grid empty but usable.
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    companion object {
        const val NO_VALUE = 0
    }
}
