/*
 * Shows the user's own posts as cards in a RecyclerView with the same card as MyHistoryAdapter,
 * driven by MyPostItem data. Each card carries a cover image, a title, view and vote counts, a
 * relative time, private, hot and reported badges, and an optional end-time countdown. The
 * constructor copies the given list into dataList, which all later calls read. Holders fix sizes
 * and icons once when created. Binding fills one position's views and wires avatar and card clicks
 * to listener.
 */
package app.history.page

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util2.CommonHelper

import app.util.IndexedCallback
import app.util.TimeUtil
import app.util.ViewUtil
import app.vote.home.CountdownTimer

import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData

import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * A null list gives an empty adapter. Binding a time-limited post requires a non-null context,
 * since that branch reads it with !!.
 */
class MyPostAdapter(context: Context?, list: ArrayList<ContentData.MyPostItem>?,
                    listener: IndexedCallback<ContentData.MyPostItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context? = null
    /**
     * init fills this list with addAll. Adding to or removing from the caller's list afterwards
     * leaves this copy, and so the rows, unchanged.
     */
    var dataList = ArrayList<ContentData.MyPostItem>()
    /**
     * Uses the constructor parameter context; the context field is still null here because init
     * runs after this initializer.
     */
    val scaler = ViewUtil(context)
    var listener: IndexedCallback<ContentData.MyPostItem>? = null

    init {
        this.context = context
        this.dataList.clear()
        if (list != null) {
            this.dataList.addAll(list)
        }
        this.listener = listener
    }

    /**
     * Each position is its own view type. RecyclerView hands a pooled holder only to a position
     * equal to the one it was created for, and inflates anew for every position first shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Ids equal positions, so an id belongs to a place in dataList, not to a post.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Created once per row. Sizes, margins, paddings and compound icons are set only here, using
     * the adapter's scaler and context through the inner class.
     */
    inner class MyPostViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        /**
         * The card root; binding attaches the kind 1 click listener to it.
         */
        val rootView = convertView.findViewById<View>(R.id.userStarItemRootView)
        lateinit var imageView: ImageView
        lateinit var picCountView: TextView
        lateinit var reportIconView: ImageView
        lateinit var privateIconView: ImageView
        lateinit var videoTimeView: TextView
        lateinit var countdownTimer: CountdownTimer
        lateinit var avatarView: ImageView
        lateinit var titleView: TextView
        lateinit var timeView: TextView
        lateinit var fireIconView: ImageView
        lateinit var lookNumView: TextView
        lateinit var voteNumView: TextView

        init {
            imageView = convertView.findViewById(R.id.userStarItemImv)
            scaler.setViewSize(imageView, ViewGroup.LayoutParams.MATCH_PARENT, 405)

            picCountView = convertView.findViewById(R.id.userStarItemPicCountTv)
            scaler.setMarginsScaled(picCountView, ViewGroup.LayoutParams.MATCH_PARENT, 30,
                    30, ViewGroup.LayoutParams.MATCH_PARENT)
            scaler.setPaddingScaled(picCountView, 15, 5, 32, 5)
            scaler.setScaledTextSize(picCountView, 25f)
            // setCompoundDrawables draws with the drawable's bounds, not its intrinsic size, hence
            // the explicit scaler.scale(48) width and height.
            picCountView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.multiple_picture, scaler.scale(48),
                    scaler.scale(48)), null, null, null)
            reportIconView = CommonHelper.bindPaddingAndFindView(scaler, 4, picCountView, convertView, R.id.userStarItemReportIcon) as ImageView
            scaler.setViewSize(reportIconView, 56, 56)
            scaler.setMarginsScaled(reportIconView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    32, 30)

            privateIconView = convertView.findViewById(R.id.userStarItemPrivateIconImv)
            scaler.setViewSize(privateIconView, 56, 56)
            scaler.setMarginsScaled(privateIconView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    32, 30)

            videoTimeView = convertView.findViewById(R.id.userStarItemVideoTimeTv)
            scaler.setScaledTextSize(videoTimeView, 25f)
            scaler.setPaddingScaled(videoTimeView, 20, 10, 30, 15)
            scaler.setMarginsScaled(videoTimeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    15, 30)
            // The holder's single timer, bound to videoTimeView. It starts with zero and a 1000
            // step; every bind sets it up again or stops it.
            countdownTimer = CountdownTimer(0, 1000, videoTimeView)

            avatarView = convertView.findViewById(R.id.userStarItemAvaImv)
            scaler.setViewSize(avatarView, 85, 85)
            scaler.setMarginsScaled(avatarView, 15, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            titleView = convertView.findViewById(R.id.userStarItemTitleTv)
            scaler.setScaledTextSize(titleView, 28f)
            scaler.setMarginsScaled(titleView, 15, 15, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)

            timeView = convertView.findViewById(R.id.userStarItemTimeTv)
            scaler.setScaledTextSize(timeView, 25f)
            timeView.minHeight = scaler.scale(60)

            fireIconView = convertView.findViewById(R.id.userStarItemFireImv)
            scaler.setViewSize(fireIconView, 38, 38)
            scaler.setMarginsScaled(fireIconView, 15, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            lookNumView = convertView.findViewById(R.id.userStarItemLookNumTv)
            scaler.setMarginsScaled(lookNumView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    100, ViewGroup.LayoutParams.MATCH_PARENT)
            scaler.setScaledTextSize(lookNumView, 25f)
            lookNumView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.people, scaler.scale(38),
                    scaler.scale(38)), null, null, null)

            voteNumView = CommonHelper.bindPaddingAndFindView(scaler, 4, lookNumView, convertView, R.id.userStarItemVoteNumTv) as TextView
            scaler.setScaledTextSize(voteNumView, 25f)
            scaler.setMarginsScaled(voteNumView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    15, ViewGroup.LayoutParams.MATCH_PARENT)
            voteNumView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_vote_dark, scaler.scale(38),
                    scaler.scale(38)), null, null, null)

            val bottomSpaceView = CommonHelper.bindPaddingAndFindView(scaler, 4, voteNumView, convertView, R.id.my_post_bottom_space)
            scaler.setViewSize(bottomSpaceView!!, ViewGroup.LayoutParams.MATCH_PARENT, 20)
        }
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = this.dataList[position]
        // Safe to cast only because onCreateViewHolder returns MyPostViewHolder in every case.
        val holder = viewHolder as MyPostViewHolder

        ImageLoader.loadImage(context, data.iTopicPostImg, 0.05f, false).into(holder.imageView)
        holder.picCountView.text = data.iPicCount
        holder.titleView.text = data.iTopicQuestion
        holder.lookNumView.text = data.iNumberOfViews
        holder.voteNumView.text = data.iNumberOfVotes
        holder.timeView.text = TimeUtil.getTimeAgo(data.iDate)
        // A flag is on only at exactly 1. Visibility is set in both branches so a rebound holder
        // never keeps an old badge.
        if (data.iIsPrivate == 1) {
            holder.privateIconView.visibility = View.VISIBLE
        } else {
            holder.privateIconView.visibility = View.GONE
        }
        val avatarView = holder.avatarView
        // An anonymous post gets a fixed drawable and no avatar listener, so onUserClick cannot
        // fire for it. Otherwise a kind 0 listener holds this position and post.
        if (data.iIsAnonymous == 1) {
            ImageLoader.with(context).load(R.drawable.anonymous).into(holder.avatarView)
            avatarView.setOnClickListener(null)
        } else {
            ImageLoader.loadImage(context, data.iAvatarURL, true).into(holder.avatarView)
            avatarView.setOnClickListener(MyPostClickListener(0, position, this, data))
        }
        if (data.iIsTimeLimit == 1) {
            holder.videoTimeView.visibility = View.VISIBLE
            // The remaining time is the end time parsed from text, minus the current time in
            // milliseconds.
            val endTimeStr = data.iEndTime
            // If parsing fails this stays 0, and the post is shown as finished.
            var distanceTime: Long = 0
            val curTime = System.currentTimeMillis()
            try {
                // No zone in the pattern, so the device's default time zone applies. A formatter
                // is created for every bind.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                val startTime = format.parse(endTimeStr)
                // startTime is the parsed end time. Example: an end 30 seconds ahead gives 30000
                // and a running countdown; an end 30 seconds past gives -30000 and the finished
                // label.
                distanceTime = startTime.time - curTime
            } catch (ex: ParseException) {
                ex.printStackTrace()
            }

            // Zero or less is finished, including an unparseable end time. The timer is stopped
            // before the topic_finished text and red background are set.
            if (distanceTime <= 0) {
                holder.countdownTimer.stop()
                holder.videoTimeView.text = context!!.getString(R.string.topic_finished)
                scaler.setDrawableBackground(context!!, holder.videoTimeView, R.drawable.rounded_rectangle_red)
            } else {
                scaler.setDrawableBackground(context!!, holder.videoTimeView, R.drawable.rounded_rectangle_blue)
                // Hands the timer the remaining milliseconds, a 1000 step and the position, then
                // starts it.
                holder.countdownTimer.setConfig(distanceTime, 1000, position)
                holder.countdownTimer.start()
            }
        } else {
            // Stopping here keeps a countdown from an earlier bind of this holder from running on
            // for a post that has no time limit.
            holder.countdownTimer.stop()
            holder.videoTimeView.visibility = View.GONE
        }
        if (data.iIsHot == 1) {
            holder.fireIconView.visibility = View.VISIBLE
        } else {
            holder.fireIconView.visibility = View.GONE
        }
        if (data.iIsReported == 1) {
            holder.reportIconView.visibility = View.VISIBLE
        } else {
            holder.reportIconView.visibility = View.GONE
        }
        // Kind 1 listener for the whole card, carrying the position as it was at this bind.
        holder.rootView.setOnClickListener(MyPostClickListener(1, position, this, data))
    }

    // kind 0 is the avatar click, kind 1 the item click
    class MyPostClickListener(val kind: Int,
                              val position: Int,
                              val adapter: MyPostAdapter,
                              val item: ContentData.MyPostItem) :
            View.OnClickListener {
        /**
         * With a null listener, clicks do nothing.
         */
        override fun onClick(v: View?) {
            // Binding only ever creates kinds 0 and 1; the else branch throws for anything else.
            when (kind) {
                // Avatar clicks reach the listener through onUserClick, and item clicks through
                // onItemClick.
                0 -> {
                    adapter.listener?.onUserClick(position, item)
                }
                1 -> {
                    adapter.listener?.onItemClick(position, item)
                }
                else -> {
                    throw NullPointerException()
                }
            }
        }

    }


    /**
     * Size of the adapter's copy, the same list onBindViewHolder reads from.
     */
    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The viewType argument, equal to the position, is not used. Every row inflates my_post_item
     * against viewGroup.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = CommonHelper.inflateView(context, R.layout.my_post_item, viewGroup, false,
                "LayoutInflater.from(mCon\u2026r_item, viewGroup, false)")
        return MyPostViewHolder(view)
    }
}
