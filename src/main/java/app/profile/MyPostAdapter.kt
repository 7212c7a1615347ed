/*
 * Binds each MyPostItem to a card showing an image, a title, a relative time, view and vote
 * counts, and icons for private, hot and reported posts. The adapter keeps its own copy of the
 * posts passed at construction. Each holder sizes all of its children once through ViewUtil. For
 * time-limited posts, the bind step works out the remaining time from iEndTime and drives the
 * holder's CountdownTimer. onViewRecycled stops that timer when the card leaves the screen.
 */
package app.profile

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.IndexedCallback
import app.util.TimeUtil
import app.util.ViewUtil
import app.vote.home.CountdownTimer
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.MyPostItem
import app.image.ImageLoader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * RecyclerView adapter over a copy of posts. Avatar clicks go to listener.onUserClick and row
 * clicks to listener.onItemClick, each with the bound position and item.
 */
class MyPostAdapter(
    context: Context?,
    posts: ArrayList<MyPostItem>?,
    listener: IndexedCallback<MyPostItem>?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This is nullable, but onBindViewHolder dereferences it with !! for time-limited posts, so it
     * must be set before such a row is bound.
     */
    var context: Context? = null
    /**
     * This is the adapter's own list. The constructor copies the caller's items into it, so later
     * changes to the caller's list are not seen here.
     */
    var posts = ArrayList<MyPostItem>()
    var listener: IndexedCallback<MyPostItem>?
    val layoutUtil: ViewUtil
    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for a row at the
     * same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.my_post_item, parent, false)
        return PostViewHolder(view)
    }

    /**
     * Sizes, margins, padding and text sizes are set once here through ViewUtil scaling, so bind
     * changes only content, visibility and backgrounds.
     */
    inner class PostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainView: View
        val avatarImage: ImageView
        val avatarIcon: ImageView
        val reportIcon: ImageView
        val privateIcon: ImageView
        val picCountText: TextView
        val videoTimeText: TextView
        val titleText: TextView
        val timeText: TextView
        val lookNumText: TextView
        val voteNumText: TextView
        val fireIcon: ImageView
        /**
         * There is one timer per holder, tied to videoTimeText. It starts with zero time and gets
         * its real duration from setConfig during bind.
         */
        val countDownTimer: CountdownTimer

        init {
            mainView = itemView.findViewById(R.id.userStarItemRootView)
            val linearLayoutUtil = ViewUtil(context)
            avatarIcon = itemView.findViewById(R.id.userStarItemImv)
            linearLayoutUtil.setViewSize(avatarIcon, -1, 371)
            picCountText = itemView.findViewById(R.id.userStarItemPicCountTv)
            linearLayoutUtil.setMarginsScaled(picCountText, -1, 30, 30, -1)
            linearLayoutUtil.setPaddingScaled(picCountText, 15, 5, 32, 5)
            linearLayoutUtil.setScaledTextSize(picCountText, 25f)
            // Compound drawables are scaled to 48 units for the picture count and 38 for the view
            // and vote counts, each with 4 units of padding.
            picCountText.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context,
                    R.drawable.multiple_picture,
                    linearLayoutUtil.scale(48),
                    linearLayoutUtil.scale(48)
                ),
                null,
                null,
                null
            )
            picCountText.compoundDrawablePadding = linearLayoutUtil.scale(4)
            reportIcon = itemView.findViewById(R.id.userStarItemReportIcon)
            linearLayoutUtil.setViewSize(reportIcon, 56, 56)
            linearLayoutUtil.setMarginsScaled(reportIcon, -1, -1, 32, 30)
            privateIcon = itemView.findViewById(R.id.userStarItemPrivateIconImv)
            linearLayoutUtil.setViewSize(privateIcon, 56, 56)
            linearLayoutUtil.setMarginsScaled(privateIcon, -1, -1, 32, 30)
            videoTimeText = itemView.findViewById(R.id.userStarItemVideoTimeTv)
            linearLayoutUtil.setScaledTextSize(videoTimeText, 25f)
            linearLayoutUtil.setPaddingScaled(videoTimeText, 20, 10, 30, 15)
            linearLayoutUtil.setMarginsScaled(videoTimeText, -1, -1, 15, 30)
            countDownTimer = CountdownTimer(0, 1000, videoTimeText)
            avatarImage = itemView.findViewById(R.id.userStarItemAvaImv)
            avatarImage.setVisibility(View.GONE)

            titleText = itemView.findViewById(R.id.userStarItemTitleTv)
            linearLayoutUtil.setScaledTextSize(titleText, 28f)
            linearLayoutUtil.setMarginsScaled(titleText, 15, 15, -1, -1)
            timeText = itemView.findViewById(R.id.userStarItemTimeTv)
            linearLayoutUtil.setScaledTextSize(timeText, 25f)
            timeText.setMinHeight(linearLayoutUtil.scale(60))
            fireIcon = itemView.findViewById(R.id.userStarItemFireImv)
            linearLayoutUtil.setViewSize(fireIcon, 38, 38)
            linearLayoutUtil.setMarginsScaled(fireIcon, 15, -1, -1, -1)
            lookNumText = itemView.findViewById(R.id.userStarItemLookNumTv)
            linearLayoutUtil.setScaledTextSize(lookNumText, 25f)
            linearLayoutUtil.setMarginsScaled(lookNumText, -1, -1, 100, -1)
            lookNumText.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context,
                    R.drawable.people,
                    linearLayoutUtil.scale(38),
                    linearLayoutUtil.scale(38)
                ),
                null,
                null,
                null
            )
            lookNumText.compoundDrawablePadding = linearLayoutUtil.scale(4)
            voteNumText = itemView.findViewById(R.id.userStarItemVoteNumTv)
            linearLayoutUtil.setScaledTextSize(voteNumText, 25f)
            linearLayoutUtil.setMarginsScaled(voteNumText, -1, -1, 15, -1)
            voteNumText.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context,
                    R.drawable.ic_vote_dark,
                    linearLayoutUtil.scale(38),
                    linearLayoutUtil.scale(38)
                ),
                null,
                null,
                null
            )
            voteNumText.compoundDrawablePadding = linearLayoutUtil.scale(4)
            val bottomSpace: View = itemView.findViewById(R.id.my_post_bottom_space)
            linearLayoutUtil.setViewSize(bottomSpace, -1, 20)
        }
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    /**
     * Ids equal positions, so an id follows the row index, not the post.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Stopping the timer here keeps a holder that is off screen from running its countdown until
     * it is bound again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? PostViewHolder)?.countDownTimer?.stop()
    }

    init {
        this.context = context
        // A null posts argument leaves the list empty.
        if (posts != null) {
            this.posts.clear()
            this.posts.addAll(posts)
        }
        this.listener = listener
        layoutUtil = ViewUtil(context)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = posts[position]
        val holder: PostViewHolder = viewHolder as PostViewHolder
        ImageLoader.loadImage(
            context,
            item.iTopicPostImg,
            0.05f,
            false
        ).into(holder.avatarIcon)
        holder.picCountText.setText(item.iPicCount)
        holder.titleText.setText(item.iTopicQuestion)
        holder.lookNumText.setText(item.iNumberOfViews)
        holder.voteNumText.setText(item.iNumberOfVotes)
        val lastTime = item.iDate
        val timeText = TimeUtil.getTimeAgo(lastTime)
        holder.timeText.setText(timeText)
        // Each flag shows its icon only at value 1. Any other value, including 0, hides it, which
        // also resets a holder reused from a flagged post.
        if (item.iIsPrivate == 1) {
            holder.privateIcon.setVisibility(View.VISIBLE)
        } else {
            holder.privateIcon.setVisibility(View.GONE)
        }
        // Anonymous posts show the anonymous drawable and clear the click listener, so a holder
        // that last showed a named author no longer calls onUserClick.
        if (item.iIsAnonymous == 1) {
            ImageLoader.with(context).load(R.drawable.anonymous).into(holder.avatarImage)
            holder.avatarImage.setOnClickListener(null)
        } else {
            ImageLoader.loadImage(context, item.iAvatarURL, true)
                .into(holder.avatarImage)
            // position is captured at bind time, so the callback gets the position as it was when the row
            // was bound.
            holder.avatarImage.setOnClickListener { view ->
                if (listener != null) {
                    listener!!.onUserClick(position, item)
                }
            }
        }
        if (item.iIsTimeLimit == 1) {
            holder.videoTimeText.setVisibility(View.VISIBLE)
            val endTimeStr = item.iEndTime
            // until stays 0 if parsing fails, so an end time that cannot be parsed is shown as
            // finished.
            var until: Long = 0
            val now = System.currentTimeMillis()
            // The pattern is read in the device's default time zone. Example: an iEndTime 90
            // seconds ahead of now gives until = 90000, so the timer is set for 90000 ms with 1000
            // ms ticks.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            try {
                val date: Date = simpleDateFormat.parse(endTimeStr)
                until = date.time - now
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // The timer is stopped first so that a count started by an earlier bind of this holder
            // no longer runs while the finished label is shown.
            if (until <= 0) {
                holder.countDownTimer.stop()
                holder.videoTimeText.setText(context!!.getString(R.string.topic_finished))
                layoutUtil.setDrawableBackground(
                    context!!,
                    holder.videoTimeText,
                    R.drawable.rounded_rectangle_red
                )
            } else {
                layoutUtil.setDrawableBackground(
                    context!!, holder.videoTimeText,
                    R.drawable.rounded_rectangle_blue
                )
                // The config is set before start so that the timer runs with this row's remaining
                // time and a 1000 ms tick, along with the bound position.
                holder.countDownTimer.setConfig(until, 1000, position)
                holder.countDownTimer.start()
            }
        } else {
            // Posts without a time limit stop the timer and hide the label, so a holder reused
            // from a timed post shows no countdown.
            holder.countDownTimer.stop()
            holder.videoTimeText.setVisibility(View.GONE)
        }
        if (item.iIsHot == 1) {
            holder.fireIcon.setVisibility(View.VISIBLE)
        } else {
            holder.fireIcon.setVisibility(View.GONE)
        }
        if (item.iIsReported == 1) {
            holder.reportIcon.setVisibility(View.VISIBLE)
        } else {
            holder.reportIcon.setVisibility(View.GONE)
        }
        // Like the avatar listener, this captures the position and item as they were at bind time.
        holder.mainView.setOnClickListener { view ->
            if (listener != null) {
                listener!!.onItemClick(position, item)
            }
        }
    }
}
