/*
 * Feeds a RecyclerView with vote cards built from a list of HomeVoteItem, optionally preceded by
 * one video header row. When showHeader is true, position 0 becomes the header and every vote item
 * moves down one position, so item count, view type and item lookup all apply the same offset.
 * Each holder finds and sizes its views once when it is created, scaling design units through the
 * shared ViewUtil, and binding then only fills in content and listeners. The header row's
 * play/pause state is read from the mediaPlayer field, and closing the header hides the row and
 * tells the PlaybackListener that playback stopped.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util.IndexedCallback
import app.util.TimeUtil
import app.util.ViewUtil
import app.util2.CommonHelper
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * The given list is copied into dataList, so later changes to the caller's list do not reach the
 * adapter. Several binding paths force-unwrap context, so it must be non-null by the time rows are
 * bound.
 */
class HomeVoteAdapter(var context : Context?, list: ArrayList<ContentData.HomeVoteItem>?, var itemListener: IndexedCallback<ContentData.HomeVoteItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Binding the header reads this player to pick the play or pause icon; while it is null the
     * header always shows the play icon.
     */
    var mediaPlayer : MediaPlayer? = null

    /**
     * Binding the header puts headerTitle into its title text, headerImageUrl into its fire icon
     * and headerCoverUrl into its cover image.
     */
    var headerTitle : String? = null
    var headerImageUrl : String? = null
    var headerSubtitle : String? = null
    var headerCoverUrl : String? = null
    /**
     * Header rows use type 1 and vote rows use defaultViewType 0, so onCreateViewHolder can pick
     * the layout.
     */
    private val videoViewType = 1
    /**
     * Adds one row at position 0 and shifts every vote item down by one; after changing it, call a
     * notify method so the row count is refreshed.
     */
    var showHeader = false

    /**
     * The header's close text calls onPlaybackStopped on this listener.
     */
    var listener: PlaybackListener? = null

    private val TAG = "HotAdapter"
    var dataList = ArrayList<ContentData.HomeVoteItem>()
    /**
     * The inner holder classes use this scaler in their init blocks, so it has to be assigned in
     * the adapter's init before any holder is created.
     */
    private val layoutScaler : ViewUtil

    /**
     * A null list leaves dataList empty instead of failing.
     */
    init {
        dataList.clear()
        if (list != null) {
            dataList.addAll(list)
        }
        layoutScaler = ViewUtil(context)
    }

    /**
     * In this adapter only onPlaybackStopped is called, from the header's close control.
     */
    interface PlaybackListener {
        fun onPlaybackStarted()
        fun onPlaybackStopped()
        fun getPlayer(): MediaPlayer
    }

    /**
     * Sizing, margins, padding and compound drawables are applied once here, so a recycled holder
     * keeps them, and binding only changes text, images, visibility and listeners.
     */
    inner class VoteItemHolder(convertView : View) : RecyclerView.ViewHolder(convertView) {
        val rootView: View
        val itemImage: ImageView
        val picCountText: TextView
        val privateIcon: ImageView
        val videoTimeText : TextView
        val countDown : CountdownTimer
        val avatarImage: ImageView
        val titleText: TextView
        val timeText: TextView
        val hotIcon: ImageView
        val viewCountText: TextView
        val voteCountText: TextView

        init {
            rootView = convertView.findViewById(R.id.homeItemRootView)

            itemImage = convertView.findViewById(R.id.homeItemImv)
            layoutScaler.setViewSize(itemImage, ViewGroup.LayoutParams.MATCH_PARENT, 405)

            picCountText = convertView.findViewById(R.id.homeItemPicCountTv)
            layoutScaler.setMarginsScaled(picCountText, ViewGroup.LayoutParams.MATCH_PARENT, 30, 30, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutScaler.setPaddingScaled(picCountText, 15, 5, 32, 5)
            layoutScaler.setScaledTextSize(picCountText, 25f)
            picCountText.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_homeitem_pic, layoutScaler.scale(48),
                    layoutScaler.scale(48)), null, null, null)

            privateIcon = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, picCountText,convertView, R.id.homeItemPrivateIconImv) as ImageView
            layoutScaler.setViewSize(privateIcon, 56, 56)
            layoutScaler.setMarginsScaled(privateIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    32, 30)

            videoTimeText = convertView.findViewById(R.id.homeItemVideoTimeTv)
            layoutScaler.setScaledTextSize(videoTimeText, 25f)
            layoutScaler.setPaddingScaled(videoTimeText, 20, 10, 30, 15)
            layoutScaler.setMarginsScaled(videoTimeText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 15, 30)
            // Each holder owns one timer tied to videoTimeText. It starts with no duration, and
            // binding sets a new duration with setConfig or stops it, so a recycled holder does
            // not keep counting for the item it showed before.
            countDown = CountdownTimer(0, 1000, videoTimeText)

            avatarImage = convertView.findViewById(R.id.homeItemAvaImv)
            layoutScaler.setViewSize(avatarImage, 85, 85)
            layoutScaler.setMarginsScaled(avatarImage, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            titleText = convertView.findViewById(R.id.homeItemTitleTv)
            layoutScaler.setScaledTextSize(titleText, 28f)
            layoutScaler.setMarginsScaled(titleText, 15, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            timeText = convertView.findViewById(R.id.homeItemTimeTv)
            layoutScaler.setScaledTextSize(timeText, 25f)
            timeText.minHeight = layoutScaler.scale(60)

            hotIcon = convertView.findViewById(R.id.homeItemFireImv)
            layoutScaler.setViewSize(hotIcon, 38, 38)
            layoutScaler.setMarginsScaled(hotIcon, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            viewCountText = convertView.findViewById(R.id.homeItemLookNumTv)
            layoutScaler.setMarginsScaled(viewCountText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    100, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutScaler.setScaledTextSize(viewCountText, 25f)
            viewCountText.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_homeitem_eye, layoutScaler.scale(38),
                    layoutScaler.scale(38)), null, null, null)

            voteCountText = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, viewCountText, convertView, R.id.homeItemVoteNumTv) as TextView
            layoutScaler.setScaledTextSize(voteCountText, 25f)
            layoutScaler.setMarginsScaled(voteCountText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    15, ViewGroup.LayoutParams.MATCH_PARENT)
            voteCountText.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_homeitem_good, layoutScaler.scale(38),
                    layoutScaler.scale(38)), null, null, null)

            val bomSpaceView = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, voteCountText, convertView, R.id.component_view)
            layoutScaler.setViewSize(bomSpaceView!!, ViewGroup.LayoutParams.MATCH_PARENT, 20)
        }


    }

    /**
     * Holder for the header row at position 0, which combines a TextureView for video, a cover
     * image, a play/pause button and a close control.
     */
    inner class VideoItemHolder(convertView : View) : RecyclerView.ViewHolder(convertView) {
        val rootView: View
        val videoTimeText : TextView
        val playPauseButton: Button
        val videoTextureView: TextureView
        val closeText: TextView
        val hotIcon: ImageView
        val titleText: TextView
        val utilImage : ImageView
        /**
         * Starts as null; nothing in this adapter assigns it.
         */
        var videoSurface: Surface? = null

        init {
            rootView = convertView.findViewById(R.id.HotVideoItemRootView)

            videoTimeText = convertView.findViewById(R.id.HotItemVideoTimeTv)
            layoutScaler.setScaledTextSize(videoTimeText, 25f)
            layoutScaler.setPaddingScaled(videoTimeText, 20, 0, 20, 0)
            layoutScaler.setMarginsScaled(videoTimeText, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 15, 30)

            videoTextureView = convertView.findViewById(R.id.HotItemVideoView)
            layoutScaler.setViewSize(videoTextureView, ViewGroup.LayoutParams.MATCH_PARENT, 405)

            utilImage = convertView.findViewById(R.id.HotItemVideoUtilImv)

            playPauseButton = convertView.findViewById(R.id.HotItemVideoPlayPauseBtn)
            layoutScaler.setViewSize(playPauseButton, 95, 95)
            // The play icon is the default until binding finds a player that is playing.
            playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)

            closeText = convertView.findViewById(R.id.HotVideoItemCloseBtn)
            layoutScaler.setScaledTextSize(closeText, 25f)
            layoutScaler.setPaddingScaled(closeText, 20, 10, 20, 10)
            layoutScaler.setMarginsScaled(closeText, ViewGroup.LayoutParams.MATCH_PARENT, 30, 15, ViewGroup.LayoutParams.MATCH_PARENT)
            closeText.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_video_close, layoutScaler.scale(30),
                    layoutScaler.scale(30)), null, null, null)

            hotIcon = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, closeText, convertView, R.id.HotVideoItemFireImv) as ImageView
            layoutScaler.setViewSize(hotIcon, 85, 85)
            layoutScaler.setMarginsScaled(hotIcon, ViewGroup.LayoutParams.MATCH_PARENT, 30, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            titleText = convertView.findViewById(R.id.HotVideoItemTitleTv)
            titleText.minHeight = layoutScaler.scale(85)
            layoutScaler.setScaledTextSize(titleText, 28f)
            layoutScaler.setMarginsScaled(titleText, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            val bom_space_view = convertView.findViewById<View>(R.id.HotVideoItemBomSpace)
            layoutScaler.setViewSize(bom_space_view, ViewGroup.LayoutParams.MATCH_PARENT, 50)
        }
    }

    /**
     * With 10 items and the header shown, this returns 11; without the header it returns 10.
     */
    override fun getItemCount(): Int {
        return if (showHeader) dataList.size + 1 else dataList.size
    }

    /**
     * The id is just the adapter position, so the same item gets a different id when the header is
     * shown or hidden.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Only position 0, and only while showHeader is true, returns the video type; every other
     * position returns defaultViewType.
     */
    override fun getItemViewType(position: Int): Int {
        return if (showHeader && position == 0) videoViewType else defaultViewType
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        // The condition repeats the rule in getItemViewType, yielding 1 only for the header row,
        // so the cast to VideoItemHolder matches the holder created for that type.
        if ((if (showHeader && position == 0 ) 1 else 0) == videoViewType) {
            var holder = viewHolder as VideoItemHolder
            ImageLoader.loadImage(context, headerImageUrl, false).into(holder.hotIcon)
            holder.titleText.text = headerTitle
            // Closing the header changes the row count and every item's position, so the whole
            // list is refreshed before the listener is told that playback stopped.
            holder.closeText.setOnClickListener {
                showHeader = false
                notifyDataSetChanged()
                listener?.onPlaybackStopped()
            }

            // Uses context!! here, so a null context throws at this line.
            ImageLoader.load(context!!, headerCoverUrl).into(holder.utilImage)
            // A new callback is built with this adapter and this holder on every bind, replacing
            // the one from an earlier bind.
            holder.videoTextureView.surfaceTextureListener = VideoSurfaceCallback(this, holder)

            // The property is copied into a local val so the null check smart-casts; a mutable
            // property could change between the check and its use.
            var mediaPlayer = this.mediaPlayer
            if (mediaPlayer != null) {
                // While the player is playing, the cover and the button are hidden and the
                // button's icon is set to pause. Otherwise, or when there is no player, the play
                // button is shown.
                if (mediaPlayer.isPlaying) {
                    holder.utilImage.visibility = View.GONE
                    holder.playPauseButton.visibility = View.INVISIBLE
                    holder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause)
                    holder.videoTextureView.setBackground(null)
                }else {
                    holder.playPauseButton.visibility = View.VISIBLE
                    holder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
                }
            } else {
                holder.playPauseButton.visibility = View.VISIBLE
                holder.playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play)
            }

            holder.playPauseButton.setOnClickListener(PlayPauseClickListener(this, holder))

            // A tap anywhere on the header row is passed on to the play/pause button, so both go
            // through the same click handler.
            holder.rootView.setOnClickListener {
                holder.playPauseButton.performClick()
            }
        } else {
            // With the header shown, adapter position 3 reads dataList[2]; without it, position 3
            // reads dataList[3].
            val item: ContentData.HomeVoteItem = if (showHeader) dataList[position - 1] else dataList[position]
            val holder = viewHolder as VoteItemHolder
            holder.apply {
                //set item image
                ImageLoader.loadImage(context, item.iPostImg, 0.05f, false).into(holder.itemImage)

                picCountText.text = item.iPicCount
                titleText.text = item.iPostQuestion

                viewCountText.text = item.iNumberOfViews
                voteCountText.text = item.iNumberOfVotes

                // Only the value 1 shows the private icon; any other value hides it. The flags
                // below use the same rule.
                if (item.iIsPrivate == 1) {
                    privateIcon.visibility = View.VISIBLE
                } else {
                    privateIcon.visibility = View.GONE
                }
                if (item.iIsAnonymous == 1){
                    ImageLoader.with(context).load(R.drawable.anonymous_icon).into(holder.avatarImage)
                    // The click listener is cleared so that a holder recycled from a non-anonymous
                    // item does not keep opening the earlier user.
                    holder.avatarImage.setOnClickListener(null)
                }else {
                    ImageLoader.loadImage(context, item.iAvatarURL, true).into(holder.avatarImage)
                    // The position passed on is the adapter position, so with the header shown it
                    // is one more than the item's index in dataList.
                    holder.avatarImage.setOnClickListener { itemListener?.onUserClick(position, item) }
                }

                timeText.text = TimeUtil.getTimeAgo(item.iDate)

                if (item.iIsTimeLimit == 1) {
                    videoTimeText.visibility = View.VISIBLE

                    val serverTimeStr = item.iEndTime
                    // The end time is parsed in the device's default time zone and compared with
                    // the current wall-clock time. For example, an end time of 10:00:00 checked at
                    // 09:59:30 leaves 30000 ms.
                    val currentTime = System.currentTimeMillis()
                    // milliseconds left until the end time; 0 when it can't be parsed
                    val timeDiff = try {
                        val serverDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(serverTimeStr)
                        serverDate.time - currentTime
                    } catch (e : ParseException) {
                        e.printStackTrace()
                        0L
                    }
                    // Only a positive remainder starts the countdown, with one-second ticks. Zero,
                    // a past end time or an end time that cannot be parsed shows the ended text on
                    // a gray background instead.
                    if (timeDiff > 0) {
                        layoutScaler.setDrawableBackground(context!!, videoTimeText, R.drawable.bg_end_counttime)
                        countDown.setConfig(timeDiff, 1000, position)
                        countDown.start()
                    }else {
                        countDown.stop()
                        videoTimeText.setText(context!!.getString(R.string.str_vote_ended))
                        layoutScaler.setDrawableBackground(context!!, videoTimeText, R.drawable.bg_gray_round)
                    }
                } else {
                    // The timer is stopped here as well, because this holder may have been showing
                    // a time-limited item before it was recycled.
                    countDown.stop()
                    videoTimeText.visibility = View.GONE
                }

                if (item.iIsHot == 1) {
                    hotIcon.visibility = View.VISIBLE
                } else {
                    hotIcon.visibility = View.GONE
                }
                // The callback receives the adapter position, which includes the header offset,
                // together with the item itself.
                rootView.setOnClickListener { itemListener?.onItemClick(position, item) }
            }
        }
    }

    /**
     * The layout is chosen by the view type from getItemViewType: video_item for the header row
     * and home_item for every other row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == videoViewType) {
            return VideoItemHolder(CommonHelper.inflateView(context, R.layout.video_item, viewGroup, false, "LayoutInflater.from(mCon…o_item, viewGroup, false)"))
        }

        return VoteItemHolder(CommonHelper.inflateView(context, R.layout.home_item, viewGroup, false, "LayoutInflater.from(mCon…o_item, viewGroup, false)"))
    }

    companion object {
        /**
         * Kept apart from videoViewType (1) so that a vote row can never be taken for the header.
         */
        private const val defaultViewType = 0


    }
}
