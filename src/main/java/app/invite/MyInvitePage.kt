/*
 * Shows the user's invitation codes in a list and lets them copy, share or request codes through a
 * fragment that is its own server callback. Loading sends the "getinvitationcode" operation;
 * onSuccess parses the reply with Gson, stores the code list and apply status, and
 * updateButtonState then restyles the request button and rebinds the list adapter. Requesting
 * sends "requestinvitationcode" and, on success, reloads the whole list. Both requests show a
 * touch-blocking overlay that the callbacks hide again. The views must be bound in onViewCreated
 * before loadInviteCode runs. Share results arrive through a local broadcast registered there and
 * unregistered in onDestroyView.
 */
package app.invite

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.NavigationHost
import app.base.WebBaseFragment
import app.comment.ShareDialog
import app.log.ErrorHandler
import app.util.ElevationHelper
import app.util.TimeUtil
import app.image.ImageLoader
import com.google.gson.Gson
import com.wt.vote.R
import com.wt.vote.MyApplication
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.rootContainer.ModalActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Passes itself as the WebUtil.RequestCallback for both operations, so onSuccess and onError tell
 * replies apart only by the operation string.
 */
class MyInvitePage : WebBaseFragment(), WebUtil.RequestCallback {
    private val tag = "MyInvitePage"

    companion object {
        const val ZERO = 0
    }

    /**
     * Stays null until the first successful "getinvitationcode" reply, and each later reply
     * replaces it whole; the adapter reads this field directly, so null simply gives an empty
     * list.
     */
    private var inviteCodeList: ArrayList<ContentData.InviteCodeItem>? = null
    /**
     * Comes from the server reply and is read only by updateButtonState; its starting value of 0
     * has no effect until that reply arrives.
     */
    private var applyStatus = 0
    private lateinit var showListView: ListView
    private lateinit var rootView: View
    /**
     * Rebuilt on each share click and internal rather than private, so it can be reached from
     * outside this class within the module.
     */
    internal lateinit var shareBundle: Bundle
    private var dialog: ShareDialog? = null
    private lateinit var getCodeBtn: Button
    private lateinit var matchUtilLayout: View
    /**
     * Appended to a fixed action prefix in onViewCreated to form the broadcast action that
     * shareReceiver listens for.
     */
    internal val shareTarget = "InviteCode"
    /**
     * Fetched from the system on the first copy click and reused for later copies.
     */
    private var clipboardManager: ClipboardManager? = null
    /**
     * Ensures onDestroyView unregisters the receiver only after onViewCreated has registered it,
     * and only once.
     */
    private var receiverRegistered = false

    /**
     * Set from the host activity in onCreate; the back button dereferences it with !!, so the page
     * expects an activity that implements NavigationHost.
     */
    private var callback: NavigationHost? = null

    /**
     * Shared by the back button, the how-to text and the request button, and dispatched on the
     * clicked view's id.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.my_invite_how_to_tv -> {
                    val intent = Intent()
                    // Opens ModalActivity and passes the class name of the fragment it should host
                    // in the "contentFragment" extra.
                    intent.setClass(requireActivity(), ModalActivity::class.java)
                    intent.putExtra("contentFragment", InviteHowFragment::class.java.name)
                    startActivity(intent)
                }
                R.id.app_bar_back_image_view -> {
                    callback!!.goBack()
                }
                R.id.myInviteCodeGetBtn -> {
                    // The overlay and the disabled button block repeat taps while the request
                    // runs; onError re-enables the button, while on success the reload and
                    // updateButtonState decide its state.
                    matchUtilLayout.visibility = View.VISIBLE
                    getCodeBtn.isEnabled = false
                    webUtil.postToServer(
                        "requestinvitationcode",
                        HashMap<String, String>().apply {},
                        null, true, true, this@MyInvitePage
                    )
                }
            }
        }
    }

    /**
     * Binds rows straight from inviteCodeList; updateButtonState reassigns it to the ListView
     * after each load, so the rows are rebuilt from the new list.
     */
    inner class InviteCodeAdapter : BaseAdapter() {
        /**
         * Applies the fixed sizes, margins and backgrounds once, when a row is inflated; per-item
         * text, colors and enabled state are set in getView on every bind.
         */
        inner class HoldView(convertView: View) {
            lateinit var dateTv: TextView
            lateinit var codeTv: TextView
            lateinit var shareBtn: Button
            lateinit var copyBtn: Button

            init {
                dateTv = convertView.findViewById(R.id.myInviteCode_itemDateTv)
                screenUtil.setMarginsScaled(dateTv, 35, -1, -1, -1)
                screenUtil.setViewSize(dateTv, 280, -1)
                dateTv.minHeight = screenUtil.scale(55)

                codeTv = convertView.findViewById(R.id.myInviteCode_itemCodeTv)
                screenUtil.setScaledTextSize(codeTv, 28F)
                screenUtil.setViewSize(codeTv, 280, -1)
                codeTv.minHeight = screenUtil.scale(65)
                screenUtil.setDrawableBackground(
                    requireContext(), codeTv,
                    R.drawable.end_invite_code_date_tv_bg
                )

                shareBtn = convertView.findViewById(R.id.myInviteCode_shareBtn)
                screenUtil.setViewSize(shareBtn, 150, 65)
                screenUtil.setScaledTextSize(shareBtn, 28F)
                screenUtil.setMarginsScaled(shareBtn, -1, 5, 32, -1)

                copyBtn = convertView.findViewById(R.id.myInviteCode_copyBtn)
                screenUtil.setViewSize(copyBtn, 150, 65)
                screenUtil.setScaledTextSize(copyBtn, 28F)
                screenUtil.setDrawableBackground(
                    requireContext(),
                    copyBtn, R.drawable.end_invite_item_share_btn_bg
                )
                screenUtil.setMarginsScaled(copyBtn, 32, 5, 32, -1)

                // Bottom spacer view of the row, only resized here.
                var v: View
                v = convertView.findViewById(R.id.my_invite_code_item_bom_view)
                screenUtil.setViewSize(v, -1, 15)
            }
        }

        override fun getCount(): Int {
            // A list that has not loaded yet counts as zero rows.
            return inviteCodeList?.size ?: 0
        }

        override fun getItem(position: Int): Any {
            // Called only for positions below getCount, so the list is non-null when this runs.
            return inviteCodeList!![position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Recycled rows keep the HoldView in their tag and still carry the previous item's
         * styling, so each branch below resets text, colors, backgrounds and enabled state. Click
         * listeners are attached only in the active branch; the used and expired branches disable
         * both buttons instead.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val totalItem = inviteCodeList!![position]
            val holdView: HoldView
            val v: View
            if (convertView == null) {
                v = LayoutInflater.from(requireContext()).inflate(
                    R.layout.my_invite_code_item, parent, false
                )
                holdView = HoldView(v)
                v.tag = holdView
            } else {
                v = convertView
                holdView = convertView.tag as HoldView
            }
            holdView.codeTv.text = totalItem.iInvitationCode
            // A used code takes precedence: the expiry time is never checked, and the date text is
            // replaced with the used label.
            if (totalItem.iIsUsed == 1) {
                screenUtil.setScaledTextSize(holdView.dateTv, 28F)
                screenUtil.setDrawableBackground(
                    requireContext(), holdView.dateTv,
                    R.drawable.end_invite_code_date_tv_bg
                )
                holdView.dateTv.setTextColor(Color.parseColor("#7D7D7D"))
                holdView.dateTv.text = getString(R.string.invite_already_used_tv)

                holdView.codeTv.setTextColor(Color.parseColor("#C5C5C5"))

                holdView.copyBtn.setTextColor(Color.parseColor("#C5C5C5"))
                holdView.copyBtn.isEnabled = false

                screenUtil.setDrawableBackground(
                    requireContext(), holdView.shareBtn,
                    R.drawable.end_invite_item_share_btn_bg
                )
                holdView.shareBtn.setTextColor(Color.parseColor("#C5C5C5"))
                holdView.shareBtn.isEnabled = false
            } else {
                screenUtil.setScaledTextSize(holdView.dateTv, 28F)
                // Expiry is decided by TimeUtil from the raw server string; an expired code is
                // styled like a used one but gets the expired label.
                if (TimeUtil.isExpired(totalItem.iExpiredTime)) {
                    screenUtil.setDrawableBackground(
                        requireContext(), holdView.dateTv,
                        R.drawable.end_invite_code_date_tv_bg
                    )
                    holdView.dateTv.setTextColor(Color.parseColor("#7D7D7D"))
                    holdView.dateTv.text = getString(R.string.invite_expired_tv)

                    holdView.codeTv.setTextColor(Color.parseColor("#C5C5C5"))

                    holdView.copyBtn.setTextColor(Color.parseColor("#C5C5C5"))
                    holdView.copyBtn.isEnabled = false

                    screenUtil.setDrawableBackground(
                        requireContext(), holdView.shareBtn,
                        R.drawable.end_invite_item_share_btn_bg
                    )
                    holdView.shareBtn.isEnabled = false
                    holdView.shareBtn.setTextColor(Color.parseColor("#C5C5C5"))
                } else {
                    // Builds a localized pattern from year, month and day tags in resources; with
                    // "/" as each tag this gives "yyyy/M/d", so month and day are printed without
                    // leading zeros.
                    var viewFormat = StringBuilder().append("yyyy").append(getString(R.string.invite_year_tag))
                        .append("M").append(getString(R.string.invite_month_tag)).append("d")
                        .append(getString(R.string.invite_day_tag)).toString()
                    // convert the server time into the localized date shown on the item
                    var leaveTime: String? = totalItem.iExpiredTime
                    // An empty expiry string skips conversion and is passed to the label
                    // unchanged; a string that does not match the source pattern prints a stack
                    // trace and is passed on as null.
                    if (!TextUtils.isEmpty(leaveTime)) {
                        val sourceFormat = "yyyy-MM-dd HH:mm:ss"
                        if (TextUtils.isEmpty(viewFormat)) {
                            viewFormat = "yyyy-MM-dd HH:mm:ss"
                        }
                        // Both formatters are created on each bind and use the device's default
                        // locale and time zone for parsing and printing.
                        val sourceDateFormat = SimpleDateFormat(sourceFormat)
                        val date: Date? = try {
                            sourceDateFormat.parse(leaveTime)
                        } catch (e: ParseException) {
                            e.printStackTrace()
                            null
                        }
                        val viewDateFormat = SimpleDateFormat(viewFormat)
                        leaveTime = if (date != null) viewDateFormat.format(date) else null
                    }
                    screenUtil.setScaledTextSize(holdView.dateTv, 25F)
                    screenUtil.setDrawableBackground(
                        requireContext(), holdView.dateTv,
                        R.drawable.a_invite_code_date_tv_bg
                    )
                    holdView.dateTv.setTextColor(Color.WHITE)
                    holdView.dateTv.text = getString(R.string.invite_expiredTime_tv, leaveTime)

                    holdView.codeTv.setTextColor(Color.parseColor("#7D7D7D"))

                    holdView.copyBtn.setTextColor(Color.parseColor("#5D5D5D"))
                    holdView.copyBtn.isEnabled = true
                    screenUtil.setDrawableBackground(
                        requireContext(), holdView.shareBtn,
                        R.drawable.a_invite_item_share_btn_bg
                    )
                    holdView.shareBtn.isEnabled = true
                    holdView.shareBtn.setTextColor(Color.WHITE)

                    // The code is stored on the button under a keyed tag and read back from the
                    // clicked view, so a recycled row always acts on the code from its latest
                    // bind.
                    holdView.copyBtn.setTag(R.id.myInviteCode_copyBtn, totalItem.iInvitationCode)
                    holdView.copyBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val code = view.getTag(R.id.myInviteCode_copyBtn) as String
                            if (this@MyInvitePage.clipboardManager == null) {
                                this@MyInvitePage.clipboardManager =
                                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            }
                            // The app name is used as the clip label, and the code is the
                            // plain-text content.
                            val clipData = ClipData.newPlainText(getString(R.string.app_name), code)
                            this@MyInvitePage.clipboardManager!!.setPrimaryClip(clipData)
                            screenUtil.showToast(getString(R.string.invite_copied_tv))
                        }
                    })


                    holdView.shareBtn.setTag(R.id.myInviteCode_shareBtn, totalItem.iInvitationCode)
                    holdView.shareBtn.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val code = view.getTag(R.id.myInviteCode_shareBtn) as String
                            val summary = getString(R.string.invite_share_title_tv, code)
                            val title = getString(R.string.invite_share_detail_tv)
                            // The formatted text containing the code goes under "title" and the
                            // detail string under "description", together with a fixed link.
                            this@MyInvitePage.shareBundle = Bundle().apply {
                                putString("title", summary)
                                putString("description", title)
                                putString("link", "http://www.vote-invite.example")
                            }
                            // Dismisses any earlier dialog before creating a new one, so at most
                            // one is tracked and onDestroyView can close it.
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }
                            dialog = ShareDialog(requireContext(), false)
                            dialog!!.listener = ShareDialogCallback(this@MyInvitePage)
                            dialog!!.show()
                        }
                    })
                }
            }
            return v
        }
    }

    /**
     * Hides the overlay for either operation. A "requestinvitationcode" reply is not parsed; it
     * only triggers a fresh load, so the list and button state always come from
     * "getinvitationcode".
     */
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        matchUtilLayout.visibility = View.GONE
        when (aOp) {
            "getinvitationcode" -> {
                val result = Gson().fromJson(aJSONString, ResultData.getMyInviteCode::class.java)
                inviteCodeList = result.iInvitationCodeList
                applyStatus = result.iApplyStatus
                updateButtonState()
            }
            "requestinvitationcode" -> {
                loadInviteCode()
            }
        }
    }

    /**
     * Only the request operation re-enables the button here; after a failed load it stays disabled
     * until a later load succeeds. Every error is shown through ErrorHandler.
     */
    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        matchUtilLayout.visibility = View.GONE
        if (aOp == "requestinvitationcode") {
            getCodeBtn.isEnabled = true
        }
        ErrorHandler.showError(genericErrorCode, errorJsonMsg)
    }

    /**
     * Called from onViewCreated and after a successful request; it uses the overlay and the
     * request button, so it needs the views from onViewCreated to be bound.
     */
    fun loadInviteCode() {
        matchUtilLayout.visibility = View.VISIBLE
        getCodeBtn.isEnabled = false
        webUtil.postToServer(
            "getinvitationcode",
            HashMap<String, String>().apply {},
            null, true, true, this@MyInvitePage
        )
    }

    /**
     * Status 0 hides the button, and 1 shows it enabled with the request text. Status 2 shows it
     * disabled with the in-progress text, and any other value shows it disabled with the failed
     * text and the same background as 2.
     */
    fun updateButtonState() {
        when (applyStatus) {
            0 -> {
                getCodeBtn.visibility = View.GONE
            }
            1 -> {
                getCodeBtn.visibility = View.VISIBLE
                getCodeBtn.text = getString(R.string.invite_get_code_btn_tv)
                getCodeBtn.setTextColor(Color.parseColor("#2780A8"))
                getCodeBtn.isEnabled = true
                screenUtil.setDrawableBackground(
                    requireContext(), getCodeBtn,
                    R.drawable.my_invite_get_button_bg
                )
            }
            2 -> {
                getCodeBtn.visibility = View.VISIBLE
                getCodeBtn.text = getString(R.string.invite_get_code_progress_btn_tv)
                getCodeBtn.setTextColor(Color.parseColor("#A2A1A1"))
                getCodeBtn.isEnabled = false
                screenUtil.setDrawableBackground(
                    requireContext(), getCodeBtn,
                    R.drawable.end_invite_get_code_btn_bg
                )
            }
            else -> {
                getCodeBtn.visibility = View.VISIBLE
                getCodeBtn.text = getString(R.string.invite_get_code_failed_btn_tv)
                getCodeBtn.setTextColor(Color.parseColor("#FCA0A0"))
                getCodeBtn.isEnabled = false
                screenUtil.setDrawableBackground(
                    requireContext(), getCodeBtn,
                    R.drawable.end_invite_get_code_btn_bg
                )
            }
        }
        // The adapter is created once and reused; setting it again makes the ListView re-query
        // getCount and rebuild its rows from the current list.
        if (adapter == null) {
            adapter = InviteCodeAdapter()
        }
        showListView.adapter = adapter
    }


    /**
     * Kept across reloads and created lazily in updateButtonState.
     */
    private var adapter: InviteCodeAdapter? = null

    /**
     * Caches the host activity once; the cast throws if that activity does not implement
     * NavigationHost.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (callback == null) {
            callback = activity as NavigationHost?
        }
    }

    /**
     * Only inflates the layout; all view lookup and setup happen in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.my_invite_page, container, false)

        return rootView
    }

    /**
     * Binds and scales every view, wires the click and touch listeners, registers the share
     * receiver and starts the first load, in that order.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var toolBar: Toolbar
        toolBar = rootView.findViewById(R.id.myInviteCode_toolbar)
        screenUtil.setViewSize(toolBar, -1, 110)
        ElevationHelper(screenWidth).applyElevationAlt(toolBar)

        var toolBarBackIv: Button
        toolBarBackIv = rootView.findViewById(R.id.app_bar_back_image_view)
        screenUtil.setDrawableBackground(requireContext(), toolBarBackIv, R.drawable.ic_back)
        screenUtil.setViewSize(toolBarBackIv, 72, 72)
        screenUtil.setMarginsScaled(toolBarBackIv, 32, -1, 32, -1)
        toolBarBackIv.setOnClickListener(clickListener)

        var toolBarTv: TextView
        toolBarTv = rootView.findViewById(R.id.app_bar_title_text_view)
        screenUtil.setScaledTextSize(toolBarTv, 36F)


        var inviteCodeItem: ImageView
        inviteCodeItem = rootView.findViewById(R.id.myInviteCode_topBannerImv)
        screenUtil.setViewSize(inviteCodeItem, 634, 246)
        inviteCodeItem.setBackgroundResource(R.drawable.my_invite_code_bg)
        screenUtil.setMarginsScaled(inviteCodeItem, -1, 32, -1, 32)

        var inviteCodeTagTv: TextView
        inviteCodeTagTv = rootView.findViewById(R.id.my_invite_tag_tv)
        screenUtil.setScaledTextSize(inviteCodeTagTv, 28F)
        screenUtil.setPaddingScaled(inviteCodeTagTv, 50, -1, 50, -1)

        var inviteCodeHowTv: TextView
        inviteCodeHowTv = rootView.findViewById(R.id.my_invite_how_to_tv)
        screenUtil.setScaledTextSize(inviteCodeHowTv, 28F)
        screenUtil.setMarginsScaled(inviteCodeHowTv, 50, 32, 50, -1)
        val icon = ImageLoader.getSizedDrawable(context, R.drawable.my_invite_how, screenUtil.scale(36), screenUtil.scale(36))
        inviteCodeHowTv.setCompoundDrawables(icon, null, null, null)
        inviteCodeHowTv.compoundDrawablePadding = screenUtil.scale(30)
        inviteCodeHowTv.setOnClickListener(clickListener)


        showListView = rootView.findViewById(R.id.myInviteCodeListView)
        showListView.dividerHeight = screenUtil.scale(15)
        screenUtil.setMarginsScaled(showListView, -1, 32, -1, -1)


        getCodeBtn = rootView.findViewById(R.id.myInviteCodeGetBtn)
        screenUtil.setViewSize(getCodeBtn, -1, 90)
        screenUtil.setMarginsScaled(getCodeBtn, 38, 50, 38, -1)
        screenUtil.setScaledTextSize(getCodeBtn, 28F)
        getCodeBtn.setOnClickListener(clickListener)


        matchUtilLayout = rootView.findViewById(R.id.myInviteCodeMatchUtilLayout)
        // While visible, the overlay consumes every touch, so the list and buttons beneath it
        // cannot be used during a request.
        matchUtilLayout.setOnTouchListener(TouchConsumer)

        var progress: ProgressBar
        progress = rootView.findViewById(R.id.myInviteGetProgressbar)
        screenUtil.setViewSize(progress, 80, 80)

        // The action is the fixed prefix plus shareTarget; the receiver is registered on the
        // application-wide LocalBroadcastManager, so it must be unregistered in onDestroyView to
        // stop it outliving the view.
        val shareFilter = IntentFilter(StringBuilder("com.wt.vote.share").append(shareTarget).toString())
        LocalBroadcastManager.getInstance(MyApplication.instance).registerReceiver(shareReceiver, shareFilter)
        receiverRegistered = true
        // Runs last because it needs the overlay, the request button and, through
        // updateButtonState, the list view to be bound already.
        loadInviteCode()

    }

    /**
     * Reads the "sharesuccess" extra, ignoring case: "1" shows the success toast, "0" the canceled
     * toast and "-1" the failed toast; a missing extra or any other value shows nothing.
     */
    private val shareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            intent.getStringExtra("sharesuccess")?.let {
                if (it.equals("1", true)) {
                    screenUtil.showToast(getString(R.string.first_page_share_succeed_tv))
                } else if (it.equals("0", true)) {
                    screenUtil.showToast(getString(R.string.first_page_share_canceled_tv))
                } else if (it.equals("-1", true)) {
                    screenUtil.showToast(getString(R.string.first_page_share_failed_tv))
                }
            }
        }
    }

    /**
     * Closes any open share dialog and drops the receiver so neither keeps running after the view
     * is gone; resetting the flag lets a new view register again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.dismiss()
        dialog = null
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(MyApplication.instance)
                .unregisterReceiver(shareReceiver)
            receiverRegistered = false
        }
    }

}
