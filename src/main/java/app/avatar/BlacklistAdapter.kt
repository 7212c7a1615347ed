/*
 * Adapts a list of BlacklistItem rows to a RecyclerView. Each row shows an avatar, a name and one
 * button that either blocks or allows that user, depending on iIsBlack. The adapter keeps its own
 * copy of the rows in dataList. updateDataList and updateItemBlackStatus change that copy without
 * calling any notify method, so the screen only changes once the adapter is notified. Clicks are
 * not acted on here: each row stores its item in view tags and reports taps to the optional
 * BlacklistListener, using the position captured when the row was bound.
 */
package app.avatar

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.log.LoginManager
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.BlacklistItem
import app.image.ImageLoader

class BlacklistAdapter constructor(context: Context?, list: ArrayList<BlacklistItem>?) :RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filled in init by copying the passed list's elements, so later additions to or removals from
     * the caller's list do not reach the adapter. A null list leaves it empty.
     */
    var dataList :ArrayList<BlacklistItem> =ArrayList()
    var listener :BlacklistListener?=null
    var sizeHelper: ViewUtil
    var context:Context?=null
    init{
        this.context = context
        dataList.clear()
        list?.let{dataList.addAll(it)}
        sizeHelper = ViewUtil(context)
        if (LoginManager.instance!!.isLoggedIn()){
            val session = LoginManager.instance!!
            val myUId = session.userInfo?.iUserID
        }
    }

    /**
     * Returning the position makes every row its own view type. RecyclerView then reuses a holder
     * only for the same position and creates a new holder for each distinct position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The id is just the position, so an id belongs to a slot rather than to a user and shifts
     * when rows are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate =LayoutInflater.from(context).inflate(R.layout.user_follow_item, viewGroup, false)
        return ItemViewHolder(inflate)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val blacklistItem=dataList.get(position)
        (viewHolder as ItemViewHolder).apply{
            ImageLoader.loadImage(context, blacklistItem.iUAvatarURL, true).into(avatarView)
            nameView.setText(blacklistItem.iUName)
            nameView.setEnabled(true)
            nameView.setTag(blacklistItem)
            // Avatar taps are forwarded to the name view, so both lead to onItemClick with the
            // tagged item.
            avatarView.setOnClickListener(View.OnClickListener {
                nameView.performClick()
            })
            nameView.setOnClickListener(View.OnClickListener {
                val item = it.tag as BlacklistItem
                listener?.onItemClick(position, item.iUid, item.iUName)
            })
            // 0 is View.VISIBLE.
            actionButton.setVisibility(0);
            actionButton.setTag(blacklistItem);
            // An iIsBlack of 1 or 3 shows "allow" and routes to onUnblockClick. Any other value shows
            // "block" and routes to onBlockClick.
            if (blacklistItem.iIsBlack == 1 || blacklistItem.iIsBlack == 3) {
                actionButton.setText(context?.getString(R.string.allow))
                sizeHelper.setDrawableBackground(context!!, actionButton, R.drawable.common_gray_btn_selector)
                actionButton.setTextColor(Color.parseColor("#B4B4B4"))
                actionButton.setOnClickListener(View.OnClickListener{
                    val item = it.tag as BlacklistItem
                    listener?.onUnblockClick(position, item.iUid)
                })
            }else {
                actionButton.setText(context?.getString(R.string.block))
                sizeHelper.setDrawableBackground(context!!, actionButton, R.drawable.common_green_btn_selector)
                actionButton.setTextColor(Color.parseColor("#FFFFFF"))
                actionButton.setOnClickListener(View.OnClickListener{
                    val item = it.tag as BlacklistItem
                    listener?.onBlockClick(position, item.iUid);
                })
            }

        }
    }

    /**
     * Callbacks for row actions. The uid and name come from the item stored in the clicked view's
     * tag, and the position is the one the row had when it was bound.
     */
    interface BlacklistListener {
        fun onBlockClick(position: Int, uid: String)
        fun onItemClick(position: Int, uid: String, name: String)
        fun onUnblockClick(position: Int, uid: String)
    }

    /**
     * Appends the next page; refresh (page 1) drops the rows shown before.
     */
    fun updateDataList(list: ArrayList<BlacklistItem>?, refresh: Boolean) {
        // With refresh set and a null list, the adapter ends up empty.
        if (refresh) dataList.clear()
        list?.let { dataList.addAll(it) }
    }

    fun updateItemBlackStatus(position: Int, isBlack: Int) {
        // Only the stored status changes here. The button shows the new state once the row is
        // rebound. A position outside dataList throws IndexOutOfBoundsException.
        dataList[position].iIsBlack = isBlack
    }

    inner class ItemViewHolder : RecyclerView.ViewHolder{
        lateinit var avatarView : ImageView
        lateinit var nameView : TextView
        lateinit var actionButton : Button
        /**
         * Views are looked up and scaled once per holder. Because each position is its own view
         * type, this runs for every new position shown.
         */
        constructor(convertView : View):super(convertView){
            avatarView = convertView.findViewById(R.id.userFollowItemAvaImv)
            sizeHelper.setViewSize(avatarView, 80, 80);
            nameView = convertView.findViewById(R.id.userFollowItemNameTv)
            nameView.setMinHeight(sizeHelper.scale(120));
            sizeHelper.setScaledTextSize(nameView, 28.0f);
            sizeHelper.setMarginsScaled(nameView, 20, -1, 20, -1);
            actionButton = convertView.findViewById(R.id.userFollowItem_followBtn)
            sizeHelper.setScaledTextSize(actionButton, 25.0f);
            sizeHelper.setViewSize(actionButton, 150, 50);
        }
    }



}
