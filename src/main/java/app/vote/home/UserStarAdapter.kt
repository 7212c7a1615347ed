/*
 * Shows a user's starred topics as swipeable RecyclerView rows, each with a delete action revealed
 * by swiping. Every view in a row is sized once through screenAdapter when the holder is created,
 * and onBindViewHolder only fills in data and visibility. Rows with a time limit drive a
 * per-holder CountdownTimer. Taps on the row, the avatar or the delete action are passed to an
 * ItemActionListener, and delete first removes the item from dataList. Each row's open or closed
 * swipe state is kept by the mItemManger inherited from RecyclerSwipeAdapter.
 */
package app.vote.home

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util.TimeUtil
import app.util.ViewUtil
import com.daimajia.swipe.SimpleSwipeListener
import com.daimajia.swipe.SwipeLayout
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.MyStarItem
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class UserStarAdapter(
    private var context: Context?,
    list: ArrayList<MyStarItem>?,
    private var listener: ItemActionListener<MyStarItem>?
) : RecyclerSwipeAdapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter's own list, filled by copying the elements of the constructor list, so removing
     * a row here does not shrink the caller's list.
     */
    var dataList: ArrayList<MyStarItem> = arrayListOf()

    /**
     * A null list leaves the adapter empty rather than failing.
     */
    init {
        dataList.clear()
        if (list != null) {
            dataList.addAll(list)
        }
    }

    /**
     * Declared after init but built before any holder exists, which matters because the holder's
     * init uses it to size every view.
     */
    private val screenAdapter = ViewUtil(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.user_star_item1, viewGroup, false)
        return UserStarViewHolder(view)
    }

    /**
     * SimpleDateFormat below is built without a Locale, which is what this suppression covers.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = dataList[position]
        // onCreateViewHolder only ever returns UserStarViewHolder, so this cast holds.
        val holder = viewHolder as UserStarViewHolder
        ImageLoader.loadImage(context, item.iTopicPostImg, 0.05F, false)
            .into(holder.coverImage)

        holder.picCountText.text = item.iPicCount
        holder.titleText.text = item.iTopicQuestion
        holder.viewCountText.text = item.iNumberOfViews
        holder.voteCountText.text = item.iNumberofvotes
        holder.timeText.text = TimeUtil.getTimeAgo(item.iDate)
        // Holders are reused, so every flag sets both VISIBLE and GONE; setting only one would
        // leave a recycled row showing the previous item's icon.
        if (item.iIsPrivate == 1) {
            holder.privateIcon.visibility = View.VISIBLE
        } else {
            holder.privateIcon.visibility = View.GONE
        }
        if (item.iIsAnonymous == 1) {
            ImageLoader.loadCircular(context).load(R.drawable.default_avatar)
                .into(holder.avatarImage)
            // Clears any avatar click left on a recycled holder by a non-anonymous item.
            holder.avatarImage.setOnClickListener(null)
        } else {
            ImageLoader.loadImage(context, item.iAvatarURL, true)
                .into(holder.avatarImage)
            holder.avatarImage.setOnClickListener {
                listener?.onAvatarClick(position, item)
            }
        }
        if (item.iIsTimeLimit == 1) {
            holder.videoTimeText.visibility = View.VISIBLE
            // A parse failure leaves endDate at 0, so the difference is negative and the item is
            // shown as ended.
            val endTime: String = item.iEndTime
            val currentTime: Long = Date().time
            var endDate = 0L
            try {
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                endDate = format.parse(endTime).time

            } catch (e: ParseException) {
                e.printStackTrace()
            }
            var timDiffe =
                endDate - currentTime
            // Example: an end time 90 seconds after now gives timDiffe 90000, which goes to
            // setConfig with a 1000 step; an end time at or before now stops the timer and shows
            // the ended text instead.
            if (timDiffe <= 0) {
                // The reused holder's timer may still be running for an item bound earlier, so it
                // is stopped before the static text is set.
                holder.countDownTimer.stop()
                holder.videoTimeText.text = context!!.getString(R.string.video_is_end)
                screenAdapter.setDrawableBackground(context!!,holder.videoTimeText, R.drawable.corner_half_height_bg)

            } else {
                screenAdapter.setDrawableBackground(context!!,holder.videoTimeText, R.drawable.corner_top_bg)
                holder.countDownTimer.setConfig(timDiffe, 1000, position)
                holder.countDownTimer.start()
                }
        } else {
            // Stops a timer left running by a time-limited item previously bound to this holder.
            holder.countDownTimer.stop()
            holder.videoTimeText.visibility = View.GONE
        }
        if (item.iIsHot == 1) {
            holder.hotIcon.visibility = View.VISIBLE
        } else {
            holder.hotIcon.visibility = View.GONE
        }
        if (item.iIsReported == 1) {
            holder.reportIcon.visibility = View.VISIBLE
        } else {
            holder.reportIcon.visibility = View.GONE
        }
        // Closes the swipe before reporting, so a reused holder is not left open.
        holder.rootView.setOnClickListener {
            holder.swipeLayout.close(true, true)
            listener?.onItemClick(position, item)
        }
        holder.deleteLayout.setOnClickListener {
            holder.swipeLayout.close(true, true)
            // Looks the item up by reference, so the current index is found even if position from
            // bind time is out of date, and an equal but separate item is not removed. A second
            // tap after removal finds -1 and does nothing.
            val index = dataList.indexOfFirst { it === item }
            if (listener != null && index >= 0) {
                dataList.removeAt(index)
                // The listener receives the index the item had before removal, and with no
                // listener nothing is removed.
                notifyDataSetChanged()
                listener!!.onItemDelete(index, item)
            }
        }

        // ties this row's SwipeLayout to the swipe state kept for its position
        mItemManger.bindView(viewHolder.itemView, position)

    }

    // id of the SwipeLayout inside each item
    override fun getSwipeLayoutResourceId(position: Int): Int {
        return R.id.userStarItemSwipeLayout
    }



    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The id is just the position, so ids move to other items after a delete.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position as view type means a holder is reused only for rows at that same
     * position; onCreateViewHolder ignores viewType and always inflates one layout.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Callbacks for row tap, avatar tap and delete; each receives the position or index and the
     * item itself.
     */
    interface ItemActionListener<T> {
        fun onItemClick(position: Int, item: T)

        fun onAvatarClick(position: Int, item: T)

        fun onItemDelete(position: Int, item: T)
    }

    /**
     * Inner so it can reach the adapter's context and screenAdapter; all sizing, margins, padding
     * and icons are applied here once per holder, not on every bind.
     */
    inner class UserStarViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        lateinit var swipeLayout: SwipeLayout
        lateinit var rootView: View
        lateinit var coverImage: ImageView
        /**
         * Not lateinit because it is assigned first in init.
         */
        var deleteLayout: View
        lateinit var picCountText: TextView
        lateinit var reportIcon: ImageView
        lateinit var privateIcon: ImageView
        lateinit var videoTimeText: TextView
        lateinit var countDownTimer: CountdownTimer

        lateinit var avatarImage: ImageView
        lateinit var titleText: TextView
        lateinit var timeText: TextView
        lateinit var hotIcon: ImageView
        lateinit var viewCountText: TextView
        lateinit var voteCountText: TextView

        init {
            deleteLayout = convertView.findViewById(R.id.userStarItem1DelLayout)
            screenAdapter.setViewSize(deleteLayout, 250, 250)
            val delIcon = convertView.findViewById<View>(R.id.iv_drawer_delete)
            screenAdapter.setViewSize(delIcon, 80, 80)
            swipeLayout =
                convertView.findViewById<SwipeLayout>(R.id.userStarItemSwipeLayout).apply {
                    val bottomWrapper = convertView.findViewById<LinearLayout>(R.id.bottom_wrapper)
                    // PullOut makes the delete area slide in beside the row rather than being
                    // uncovered beneath it.
                    showMode = SwipeLayout.ShowMode.PullOut

                    addSwipeListener(object : SimpleSwipeListener() {
                        override fun onOpen(layout: SwipeLayout) {
                            // no action needed
                        }
                    })
                }

            rootView = convertView.findViewById<View>(R.id.userStarItem1RootView)
            coverImage = convertView.findViewById(R.id.userStarItem1Imv)
            screenAdapter.setViewSize(coverImage,-1,405)
            picCountText = convertView.findViewById<TextView>(R.id.userStarItem1PicCountTv).apply {
                screenAdapter.setMarginsScaled(this, -1, 30, 30, -1)
                screenAdapter.setPaddingScaled(this, 15, 5, 32, 5)
                screenAdapter.setScaledTextSize(this, 25f)
                // setCompoundDrawables uses each drawable's bounds as given, unlike the
                // WithIntrinsicBounds variant, so the icon's size comes from getSizedDrawable.
                setCompoundDrawables(

                    ImageLoader.getSizedDrawable(
                        this@UserStarAdapter.context,
                        R.drawable.image_small_icon,
                        screenAdapter.scale(48),
                        screenAdapter.scale(48)
                    ), null, null, null
                )
                compoundDrawablePadding = screenAdapter.scale(4)
            }
            // The report and private icons get the same size and margins.
            reportIcon =
                convertView.findViewById<ImageView>(R.id.userStarItem1ReportIcon).apply {
                    screenAdapter.setViewSize(this, 56, 56)
                    screenAdapter.setMarginsScaled(this, -1, -1, 32, 30)

                }
            privateIcon =
                convertView.findViewById<ImageView>(R.id.userStarItem1PrivateIconImv).apply{
                    screenAdapter.setViewSize(this, 56, 56)
                    screenAdapter.setMarginsScaled(this, -1, -1, 32, 30)

                }
            // The countdown built just after this writes into this text view; its real remaining
            // time is set in onBindViewHolder through setConfig.
            videoTimeText = convertView.findViewById<TextView>(R.id.userStarItem1VideoTimeTv).apply {
                screenAdapter.setScaledTextSize(this,25f)
                screenAdapter.setPaddingScaled(this,20,10,30,15)
                screenAdapter.setMarginsScaled(this, -1, -1, 15, 30)
            }
            //倒计时定时器
            countDownTimer = CountdownTimer(0, 1000, videoTimeText)

            avatarImage =
                convertView.findViewById<ImageView>(R.id.userStarItem1AvaImv).apply {
                    screenAdapter.setViewSize(this, 85 , 85)
                    screenAdapter.setMarginsScaled(this, 15, -1, -1, -1)
                }
            titleText = convertView.findViewById<TextView>(R.id.userStarItem1TitleTv).apply {
                screenAdapter.setScaledTextSize(this,28f)
                screenAdapter.setMarginsScaled(this, 15, 15, -1, -1)
            }
            timeText = convertView.findViewById<TextView>(R.id.userStarItem1TimeTv).apply {
                screenAdapter.setScaledTextSize(this,25f)
                // The minimum height goes through the same scale as the other sizes.
                minHeight = screenAdapter.scale(60)
            }
            hotIcon=  convertView.findViewById<ImageView>(R.id.userStarItem1FireImv).apply {
                screenAdapter.setViewSize(this, 38 , 38)
                screenAdapter.setMarginsScaled(this, 15, -1, -1, -1)
            }
            viewCountText= convertView.findViewById<TextView>(R.id.userStarItem1LookNumTv).apply {

                screenAdapter.setScaledTextSize(this,25f)
                setCompoundDrawables(
                    ImageLoader.getSizedDrawable(this@UserStarAdapter.context,R.drawable.browse_icon,screenAdapter.scale(38), screenAdapter.scale(38)),
                    null,null,null
                )
                compoundDrawablePadding = screenAdapter.scale(4)
            }

            voteCountText = convertView.findViewById<TextView>(R.id.userStarItem1VoteNumTv).apply {
                screenAdapter.setScaledTextSize(this,25f)
                screenAdapter.setMarginsScaled(this, -1, -1, 15, -1)
                setCompoundDrawables(
                    ImageLoader.getSizedDrawable(this@UserStarAdapter.context,R.drawable.already_vote_icon,screenAdapter.scale(38), screenAdapter.scale(38)),
                    null,null,null
                )
                compoundDrawablePadding = screenAdapter.scale(4)
            }
            // Looked up only so it can be sized; no field keeps it.
            convertView.findViewById<View>(R.id.tv_crop_top).apply {
                screenAdapter.setViewSize(this,-1,20)
            }
        }


    }
}
