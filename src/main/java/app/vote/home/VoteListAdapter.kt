/*
 * Binds HomeVoteItem records to home_video_item rows in a RecyclerView. Each row shows a cover,
 * picture count, title, view and vote counts, relative time and avatar, plus private and hot flags
 * and, for time-limited items, a countdown to the end time. setData fills dataList by replacing or
 * appending and also runs from init; getItemCount and onBindViewHolder read that list.
 * VoteViewHolder sizes its views once through the shared layoutScaler, and each bind sets content,
 * visibility and click listeners. VoteClickListener forwards the bound position and item to
 * whichever listener the adapter holds when the click happens.
 */
package app.vote.home

import android.content.Context
import android.view.View
import android.view.ViewGroup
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
 * context may be null, but binding a time-limited item uses context!!, so such rows need a
 * non-null context.
 */
class VoteListAdapter(var context: Context?,list: ArrayList<ContentData.HomeVoteItem>?, var listener: IndexedCallback<ContentData.HomeVoteItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val layoutScaler = ViewUtil(context)
    var dataList: ArrayList<ContentData.HomeVoteItem> = ArrayList<ContentData.HomeVoteItem>()

    init {
        // With isNewData true the list is cleared first, though dataList is still empty at this
        // point.
        setData(list, true)    
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val data = dataList[position]
        // The cast holds since onCreateViewHolder only returns VoteViewHolder.
        val holder = viewHolder as VoteViewHolder
        //图片数量 图片
        ImageLoader.loadImage(context, data.iPostImg, 0.05f, false).into(holder.homeImage)
        holder.picCountView.setText(data.iPicCount)
        holder.titleView.setText(data.iPostQuestion)
        holder.lookNumView.setText(data.iNumberOfViews)
        holder.voteNumView.setText(data.iNumberOfVotes)

        // Set in both branches so a recycled holder does not keep the icon from an earlier private
        // item.
        if (data.iIsPrivate === 1) {
            holder.privateIcon.visibility = View.VISIBLE
        } else {
            holder.privateIcon.visibility = View.GONE
        }
        //头像是否是匿名
        if (data.iIsAnonymous === 1) {
            //是匿名
            ImageLoader.with(context).load(R.drawable.ic_head_default).into(holder.avatarImage)
            // Removes a user-click listener that a non-anonymous item may have left on this reused
            // holder.
            holder.avatarImage.setOnClickListener(null)
        } else {
            //不是匿名
            ImageLoader.loadImage(context, data.iAvatarURL, true).into(holder.avatarImage)
            // Only kind 0 reaches onUserClick in this adapter; the row click uses kind 1.
            holder.avatarImage.setOnClickListener(VoteClickListener(0, position, this, data))
        }

        holder.timeView.setText(TimeUtil.getTimeAgo(data.iDate))

        // Only iIsTimeLimit equal to 1 shows the countdown; every other value takes the hidden
        // branch.
        if (data.iIsTimeLimit === 1) {
            //定时器，需要判断时间并开始倒计时
            holder.videoTimeView.visibility = View.VISIBLE
            val timeLimit = data.iEndTime
            val timeNowMillis = System.currentTimeMillis()//当前系统时间
            // Left at 0 when parsing fails, giving a negative diff and the finished label.
            var timeLimitMillis: Long = 0
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                // Parsed in the device's default time zone; text not in year-month-day
                // hour:minute:second form throws ParseException.
                timeLimitMillis = sdf.parse(timeLimit).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // Example: an end time 5000 ms ahead yields diff 5000 and a started timer; an end time
            // 1 ms past yields -1 and the finished branch.
            val diff = timeLimitMillis - timeNowMillis
            if (diff <= 0) {
                //已经结束
                holder.countDownTimer.stop()
                // The timer is stopped before the text changes, because the holder may come from a
                // row whose timer was started.
                holder.videoTimeView.text = context!!.getString(R.string.finished)
                layoutScaler.setDrawableBackground(context!!, holder.videoTimeView, R.drawable.vote_timer_bg_finished)
            } else {
                // Reset to the running background, since a reused holder may still show the
                // finished one.
                layoutScaler.setDrawableBackground(context!!, holder.videoTimeView, R.drawable.vote_game_timer_bg)
                holder.countDownTimer.setConfig(diff, 1000L, position)
                holder.countDownTimer.start()
            }
        } else {
            // Stopped because an earlier time-limited item bound to this holder may have started
            // its timer.
            holder.countDownTimer.stop()
            holder.videoTimeView.visibility = View.GONE
        }

        if (data.iIsHot === 1) {
            holder.fireIcon.visibility = View.VISIBLE
        } else {
            holder.fireIcon.visibility = View.GONE
        }

        //item
        holder.rootView.setOnClickListener(VoteClickListener(1, position, this, data))
    }

    /**
     * With isNewData true the contents are replaced, and with false the list is appended; a null
     * list only clears, or changes nothing when appending. No notify call is made here, so after
     * construction the caller has to tell RecyclerView about the change.
     */
    fun setData(list: ArrayList<ContentData.HomeVoteItem>?, isNewData: Boolean) {
        if (isNewData) {
            dataList.clear()
        }
        if (list != null) {
            dataList.addAll(list)
        }
    }
    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so appending keeps existing ids, but replacing gives the same ids to
        // different items.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so holders are reused only at the same position
        // and appended positions get newly created holders.
        return position
    }


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val convertView = CommonHelper.inflateView(context,R.layout.home_video_item, viewGroup, false,
                "LayoutInflater.from(mCon\u2026o_item, viewGroup, false)")
        return VoteViewHolder(convertView)
    }

    /**
     * Inner so the init block can use the adapter's layoutScaler and context; sizes, margins and
     * drawables are applied once per holder.
     */
    inner class VoteViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var rootView: View
        var homeImage: ImageView
        var picCountView: TextView
        var privateIcon: ImageView
        var videoTimeView: TextView
        var avatarImage: ImageView
        var titleView: TextView
        var timeView: TextView
        var fireIcon: ImageView
        var lookNumView: TextView
        var voteNumView: TextView
        var countDownTimer: CountdownTimer

        init {
            rootView = convertView.findViewById(R.id.homeItemRootView)
            homeImage = convertView.findViewById(R.id.homeItemImv)
            layoutScaler.setViewSize(homeImage, ViewGroup.LayoutParams.MATCH_PARENT, 405)
            
            picCountView = convertView.findViewById(R.id.homeItemPicCountTv)
            layoutScaler.setMarginsScaled(picCountView, ViewGroup.LayoutParams.MATCH_PARENT, 30, 30, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutScaler.setPaddingScaled(picCountView, 15,5,32,5)
            layoutScaler.setScaledTextSize(picCountView,25f)
            picCountView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_image_flag, layoutScaler.scale(48), layoutScaler.scale(48)), null, null, null)

            privateIcon = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, picCountView, convertView, R.id.homeItemPrivateIconImv) as ImageView
            layoutScaler.setViewSize(privateIcon, 56, 56)
            layoutScaler.setMarginsScaled(privateIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 32, 30)

            videoTimeView = convertView.findViewById(R.id.homeItemVideoTimeTv)
            layoutScaler.setScaledTextSize(videoTimeView,25f)
            layoutScaler.setPaddingScaled(videoTimeView, 20,10,30,15)
            layoutScaler.setMarginsScaled(videoTimeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 15,30)
            // Starts with 0 and a 1000 step; the real remaining time is set in onBindViewHolder.
            countDownTimer = CountdownTimer(0, 1000, videoTimeView)

            avatarImage = convertView.findViewById(R.id.homeItemAvaImv)
            layoutScaler.setViewSize(avatarImage, 85, 85)
            layoutScaler.setMarginsScaled(avatarImage, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            titleView = convertView.findViewById(R.id.homeItemTitleTv)
            layoutScaler.setScaledTextSize(titleView, 28f)
            layoutScaler.setMarginsScaled(titleView, 15, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            timeView = convertView.findViewById(R.id.homeItemTimeTv)
            layoutScaler.setScaledTextSize(timeView, 25f)
            timeView.minHeight = layoutScaler.scale(60)

            fireIcon = convertView.findViewById(R.id.homeItemFireImv)
            layoutScaler.setViewSize(fireIcon, 38, 38)
            layoutScaler.setMarginsScaled(fireIcon, 15, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            lookNumView = convertView.findViewById(R.id.homeItemLookNumTv)
            layoutScaler.setMarginsScaled(lookNumView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 100, ViewGroup.LayoutParams.MATCH_PARENT)
            layoutScaler.setScaledTextSize(lookNumView, 25f)
            lookNumView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_eye_open, layoutScaler.scale(38), layoutScaler.scale(38)), null, null, null)

            voteNumView = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, lookNumView, convertView, R.id.homeItemVoteNumTv) as TextView
            layoutScaler.setScaledTextSize(voteNumView, 25f)
            layoutScaler.setMarginsScaled(voteNumView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 15, ViewGroup.LayoutParams.MATCH_PARENT)
            voteNumView.setCompoundDrawables(ImageLoader.getSizedDrawable(context, R.drawable.ic_ok, layoutScaler.scale(38), layoutScaler.scale(38)), null, null, null)

            val botSpaceView = CommonHelper.bindPaddingAndFindView(layoutScaler, 4, voteNumView, convertView, R.id.bom_space)
            // The !! throws if the helper returns null for the bottom space view.
            layoutScaler.setViewSize(botSpaceView!!, ViewGroup.LayoutParams.MATCH_PARENT, 20)
        }

    }

    /**
     * kind 0 calls onUserClick, 1 calls onItemClick, and any other value throws
     * NullPointerException. position and item are fixed when the bind creates the listener.
     */
    class VoteClickListener(private val kind: Int, private val position: Int, private val adapter: VoteListAdapter, private val item: ContentData.HomeVoteItem) : View.OnClickListener {

        override fun onClick(view: View) {
            when (kind) {
            //user
                0 -> {
                    // The listener is read at click time, so a null listener makes the click do
                    // nothing.
                    adapter.listener?.onUserClick(position, item)//用户
                }
            //item root
                1 -> {
                    // The position passed is the one captured at bind; if items shift without a
                    // rebind, it can differ from the current adapter position.
                    adapter.listener?.onItemClick(position, item)
                }
                else -> throw NullPointerException()
            }
        }

    }

}
