/*
 * Shows a list of follow entries (avatar, name and a follow button) in a RecyclerView, and reports
 * taps to an optional FollowListener. listType 4 reads each item's iFollowingUid, and any other
 * listType reads iFollowedUid. At bind time each clickable view gets a FollowClickListener with a
 * numeric code that picks the callback and the uid field to pass. The adapter owns its item list,
 * and callers change it through updateItems and updateFollowerStatus. Neither method notifies the
 * RecyclerView, so callers must request a redraw themselves.
 */
package app.history.page

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.util.ViewUtil

import app.log.LoginManager

import app.util2.CommonHelper

import app.image.ImageLoader

import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ContentData.MyFollowItem

class FollowListAdapter(val context:Context?, val listType:Int, list:ArrayList<MyFollowItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * The adapter's own list: the constructor's list is added into it, so later changes to that
     * list are not seen here.
     */
    val items = ArrayList<MyFollowItem>()
    private val scaler = ViewUtil(context)
    /**
     * Read once at construction; it falls back to "-1" when CommonHelper.isEnabled is false.
     * Entries whose uid is "-1" are caught by the earlier branch in onBindViewHolder, so with no
     * session they never match here.
     */
    private val currentUserId: String = if(CommonHelper.isEnabled("SessionUtil.getSession()")) LoginManager.instance!!.userInfo!!.iUserID else "-1"
    private var listener:FollowListener? = null
    init{
        updateItems(list, true)
    }
    override fun getItemCount(): Int = items.size
    /**
     * Each position is its own view type, so a holder is only reused for the same position;
     * onCreateViewHolder ignores the type value.
     */
    override fun getItemViewType(position: Int): Int = position
    override fun getItemId(position: Int): Long = position.toLong()
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val followHolder = holder as FollowViewHolder
        ImageLoader.loadImage(context, item.iAvatarURL, true).into(followHolder.avatarView)
        followHolder.nameView.text = item.iUserName
        // Re-enabled on every bind, because the "-1" branches below disable it and the holder may
        // be bound again.
        followHolder.nameView.isEnabled = true
        // FollowClickListener codes 0 and 1 read the item back from this tag when the name is
        // tapped.
        followHolder.nameView.tag = item
        // Tapping the avatar acts exactly like tapping the name.
        followHolder.avatarView.setOnClickListener(NameClickListener(followHolder))
        // Here even click codes are used, which read iFollowingUid; the else branch uses the odd
        // codes with iFollowedUid.
        if(listType == 4){
            followHolder.nameView.setOnClickListener(FollowClickListener(0, position, this))
            // A uid of "-1" marks an entry with no user to act on, so the button is hidden and the
            // name disabled.
            if(item.iFollowingUid == "-1"){
                followHolder.followButton.visibility = View.GONE
                followHolder.nameView.isEnabled = false
            } else if(item.iFollowingUid == currentUserId){
                //current user cannot follow self
                followHolder.followButton.visibility = View.GONE
            } else {
                followHolder.followButton.visibility = View.VISIBLE
                // Button codes 2 to 7 read the item from this tag.
                followHolder.followButton.tag = item
                // Status 2 means following and taps unfollow (code 2). Status 1 means a request is
                // pending and taps also go to onUnfollowClick (code 4). Any other value shows
                // Follow and taps send a request (code 6).
                if(item.iFollowerStatus == 2) {
                    followHolder.followButton.text = context?.getString(R.string.following)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_following)
                    followHolder.followButton.setTextColor(Color.parseColor("#B4B4B4"))
                    followHolder.followButton.setOnClickListener(FollowClickListener(2, position, this))
                } else if(item.iFollowerStatus == 1){
                    followHolder.followButton.text = context?.getString(R.string.request_to_follow)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_following)
                    followHolder.followButton.setTextColor(Color.parseColor("#B4B4B4"))
                    followHolder.followButton.setOnClickListener(FollowClickListener(4, position, this))
                } else {
                    followHolder.followButton.text = context?.getString(R.string.follow)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_follow)
                    followHolder.followButton.setTextColor(Color.WHITE)
                    followHolder.followButton.setOnClickListener(FollowClickListener(6, position, this))
                }
            }
        } else {
            // Mirrors the listType 4 branch but uses iFollowedUid and odd codes 1, 3, 5 and 7. In
            // the "-1" case the name's click listener is also removed.
            followHolder.nameView.setOnClickListener(FollowClickListener(1, position, this))
            if(item.iFollowedUid == "-1"){
                followHolder.followButton.visibility = View.GONE
                followHolder.nameView.setOnClickListener(null)
                followHolder.nameView.isEnabled = false
            } else if(item.iFollowedUid == currentUserId){
                //current user cannot follow self
                followHolder.followButton.visibility = View.GONE
            } else {
                followHolder.followButton.visibility = View.VISIBLE
                followHolder.followButton.tag = item
                if(item.iFollowerStatus == 2) {
                    followHolder.followButton.text = context?.getString(R.string.following)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_following)
                    followHolder.followButton.setTextColor(Color.parseColor("#B4B4B4"))
                    followHolder.followButton.setOnClickListener(FollowClickListener(3, position, this))
                } else if(item.iFollowerStatus == 1){
                    followHolder.followButton.text = context?.getString(R.string.request_to_follow)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_following)
                    followHolder.followButton.setTextColor(Color.parseColor("#B4B4B4"))
                    followHolder.followButton.setOnClickListener(FollowClickListener(5, position, this))
                } else {
                    followHolder.followButton.text = context?.getString(R.string.follow)
                    scaler.setDrawableBackground(context!!, followHolder.followButton, R.drawable.bg_follow)
                    followHolder.followButton.setTextColor(Color.WHITE)
                    followHolder.followButton.setOnClickListener(FollowClickListener(7, position, this))
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val viewItem = CommonHelper.inflateView(context, R.layout.list_follow_item, viewGroup, false, "LayoutInflater.from(mCon\u2026w_item, viewGroup, false)")
        return FollowViewHolder(viewItem)
    }

    /**
     * Sizes the item views through the shared ViewUtil using scaled design units, for example an
     * 80 by 80 avatar and a name row at least 120 high.
     */
    inner class FollowViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        lateinit var avatarView:ImageView
        lateinit var nameView:TextView
        lateinit var followButton:Button
        init {
            avatarView = convertView.findViewById(R.id.userFollowItemAvaImv)
            scaler.setViewSize(avatarView, 80, 80)

            nameView = convertView.findViewById(R.id.userFollowItemNameTv)
            nameView.minHeight = scaler.scale(120)
            scaler.setScaledTextSize(nameView, 28.0f)
            scaler.setMarginsScaled(nameView, 20, -1, 20, -1)

            followButton = convertView.findViewById(R.id.userFollowItem_followBtn)
            scaler.setScaledTextSize(followButton, 25.0f)
            scaler.setViewSize(followButton, 100, 50)
        }
    }

    /**
     * Forwards an avatar tap to the name view's click listener, whichever FollowClickListener the
     * last bind set there.
     */
    private class NameClickListener(private val holder: FollowViewHolder): View.OnClickListener{
        override fun onClick(view: View?) {
            holder.nameView.performClick()
        }
    }
    /**
     * The position is captured at bind time, so it stays correct only while the list is unchanged
     * or has been bound again. Codes 0 and 1 come from name taps and call onFollowClick with the
     * user name. Codes 2 to 5 call onUnfollowClick and codes 6 and 7 call onFollowRequest. Even
     * codes pass iFollowingUid and odd codes pass iFollowedUid.
     */
    private class FollowClickListener(private val type: Int, private val position: Int, private val adapter: FollowListAdapter): View.OnClickListener{
        override fun onClick(view: View?) {
            when(type){
                0 -> {
                    // The tapped view must carry the MyFollowItem set as its tag in
                    // onBindViewHolder; otherwise the cast throws.
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onFollowClick(position, item.iFollowingUid, item.iUserName)
                }
                1 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onFollowClick(position, item.iFollowedUid, item.iUserName)
                }
                2 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onUnfollowClick(position, item.iFollowingUid)
                }
                3 -> {
                    if(adapter.listener != null){
                        val item = view!!.tag as ContentData.MyFollowItem
                        adapter.listener!!.onUnfollowClick(position, item.iFollowedUid)
                    }
                }
                4 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onUnfollowClick(position, item.iFollowingUid)
                }
                5 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onUnfollowClick(position, item.iFollowedUid)
                }
                6 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onFollowRequest(position, item.iFollowingUid)
                }
                7 -> {
                    val item = view!!.tag as ContentData.MyFollowItem
                    adapter.listener?.onFollowRequest(position, item.iFollowedUid)
                }
                else -> throw NullPointerException()
            }
        }
    }
    /**
     * With clear true the list is replaced, and with false the new items are appended. A null list
     * with clear true leaves the adapter empty, and with clear false it changes nothing.
     */
    fun updateItems(list: ArrayList<MyFollowItem>?, clear:Boolean){
        if(clear) items.clear()
        if(list != null){
            items.addAll(list)
        }
    }
    fun setFollowListener(followInterface:FollowListener){
        listener = followInterface
    }
    /**
     * Callbacks receive the bound position and the uid chosen by listType; onFollowClick also gets
     * the user name.
     */
    interface FollowListener{
        fun onFollowClick(position:Int, uid:String, userName:String)
        fun onUnfollowClick(position:Int, uid:String)
        fun onFollowRequest(position:Int, uid:String)
    }
    /**
     * Negative positions are ignored, for example -1 from a failed lookup. A position at or past
     * items.size throws IndexOutOfBoundsException. The new status shows only after the row is
     * bound again.
     */
    fun updateFollowerStatus(position:Int, followerStatus:Int){
        if(position >= 0){
            items[position].iFollowerStatus = followerStatus
        }
    }
}
