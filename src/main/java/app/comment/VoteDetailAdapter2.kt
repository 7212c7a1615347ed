/*
 * Shows a list of vote answers as cards in a RecyclerView, each with the author's avatar and name,
 * the answer text, an optional answer image, a comment count, a relative time and vote progress.
 * The constructor copies the incoming items into dataList and builds a ViewUtil, which the view
 * holder uses once to size its views and which binding uses again for icon sizes and badges. When
 * hideNameMode is 1 and an item's iUid equals postUid, the author is masked. Avatar, comment and
 * card taps go to the OnVoteItemListener, and image taps open a preview dialog. showVotes and
 * topVoteNums decide whether counts, percentages and top-three badges appear.
 */
package app.comment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.ui2.ImagePreviewDialog
import app.util.PercentUtil
import app.util.TimeUtil
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.DetailVoteItem
import com.wt.vote.detail.VoteProgressBar
import com.wt.vote.widget.DrawHookView
import java.nio.charset.Charset

/**
 * context is nullable but binding dereferences it with !!, so it must be non-null whenever rows
 * are created or bound.
 */
class VoteDetailAdapter2(
    private var context: Context?,
    list: ArrayList<DetailVoteItem>?,
    private var listener: VoteDetailAdapter.OnVoteItemListener?,
    postUid: String,
    private var hideNameMode: Int,
    private var topVoteNums: ArrayList<Int>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Declared without an initializer and assigned in the init block at the end of the class,
     * which runs before any view holder can be created.
     */
    private val layoutHelper: ViewUtil
    internal var dataList = ArrayList<DetailVoteItem>()
    /**
     * The "-1" default is replaced by the constructor's postUid in the init block.
     */
    private var postUid = "-1"
    /**
     * Read only during binding, so a change shows only on rows bound after it, for example after
     * the caller notifies the adapter.
     */
    var showVotes = false

    /**
     * Each position becomes its own view type, so a recycled holder is reused only for the same
     * position and onCreateViewHolder runs once per distinct position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override  fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.vote2_detail_vote_item, viewGroup, false)
        return VoteItemViewHolder(view)
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override  fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val data = dataList[position]
        val holder = viewHolder as VoteItemViewHolder
        // Starts as the hidden-name string and is replaced by the real name only in the unmasked
        // branch below.
        var name = context!!.getString(R.string.post_hideName)
        // The match is exact and case-sensitive. Both branches yield data.iAnswerInfo, and the if
        // exists for its avatar side effects: a masked avatar that cannot be clicked, or the real
        // avatar that reports taps.
        val iAnswerInfo = if (hideNameMode == 1 && data.iUid.equals(postUid, ignoreCase = false)) {
            ImageLoader.loadCircular(context).load(R.mipmap.bt_mask)
                .into(holder.avatarImage)
            holder.avatarImage.setClickable(false)
            data.iAnswerInfo
        } else {
            name = data.iName
            ImageLoader.loadImage(context, data.iAvatarURL, true)
                .into(holder.avatarImage)
            holder.avatarImage.setClickable(true)
            holder.avatarImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // position and data are captured at bind time, so the listener gets the values
                    // from the last bind of this holder.
                    if (listener != null) listener!!.onAvatarClick(position, data)
                }
            })
            data.iAnswerInfo
        }
        // With iIsEncode 1, a null answer becomes "", valid URL-safe Base64 is decoded as UTF-8,
        // and input that fails to decode is shown as the raw string. Any other iIsEncode value
        // shows the answer unchanged.
        val infoString =
            if (data.iIsEncode == 1) {//表示已编码
                if (iAnswerInfo == null) {
                    ""
                } else {
                    Log.d("commonUtil", "aBase64String $iAnswerInfo")
                    try {
                        val decoded = Base64.decode(iAnswerInfo, Base64.URL_SAFE or Base64.NO_WRAP)
                        String(decoded, Charset.forName("utf-8"))
                    } catch (e: Exception) {
                        Log.e("commonUtil", "base64decode wrong", e)
                        iAnswerInfo
                    }
                }
            } else {
                iAnswerInfo
            }

        // Only the first name.length characters are grey; the separating space and the answer keep
        // the TextView's own color.
        val spannable = SpannableString("$name $infoString")
        spannable.setSpan(ForegroundColorSpan(Color.parseColor("#919191")),
                0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.infoText.setText(spannable)

        // TextUtils.isEmpty treats null and "" alike, so either one hides the image view.
        if (TextUtils.isEmpty(data.iAnswerImg)) {
            holder.infoImage.visibility = View.GONE
        } else {
            holder.infoImage.visibility=(View.VISIBLE)
            ImageLoader.loadImage(context, data.iAnswerImg,0.2f, false)
                .into(holder.infoImage)

            holder.infoText.setTextColor(
                context!!.resources.getColor(
                    R.color.colorNum
                )
            )
        }
        holder.commentNumText.setText(data.iCommentNum.toString())
        holder.voteTimeText.setText(TimeUtil.getTimeAgo(data.iAnswerDate))

        // All three counters are reset to grey on every bind, because holders are recycled.
        holder.voteNumText.setTextColor(context!!.resources.getColor(R.color.colorTextGrey))
        holder.commentNumText.setTextColor(context!!.resources.getColor(R.color.colorTextGrey))
        holder.voteTimeText.setTextColor(context!!.resources.getColor(R.color.colorTextGrey))
        // The vote icon is scaled to 38 by 38 and the comment icon below to 36 by 30, each set as
        // the left compound drawable.
        holder.voteNumText.setCompoundDrawables(
            ImageLoader.getSizedDrawable(
                context,
                R.drawable.bt_vote_vote,
                layoutHelper.scale(38),
                layoutHelper.scale(38)
            ), null, null, null
        )
        holder.commentNumText.setCompoundDrawables(
            ImageLoader.getSizedDrawable(
                context,
                R.mipmap.bt_comment,
                layoutHelper.scale(36),
                layoutHelper.scale(30)
            ), null, null, null
        )

        // The background is set to white on every bind; only the elevation, the done label and the
        // hook change with iIsMyVoted.
        holder.cardView.setCardBackgroundColor(Color.WHITE)
        // A value of 1 marks the current user's own vote, which shows the done label and the hook
        // and uses the larger elevation.
        if (data.iIsMyVoted == 1) { //我投票过
            holder.haveDoneText.setVisibility(View.VISIBLE)
            holder.drawHookView.setVisibility(View.VISIBLE)
            holder.cardView.setCardElevation(context!!.resources.getDimension(R.dimen.bottombar_elevation))
        }else {
            holder.cardView.setCardElevation(context!!.resources.getDimension(R.dimen.bottombar_elevation2))
            holder.haveDoneText.setVisibility(View.INVISIBLE)
            holder.drawHookView.setVisibility(View.GONE)
        }

        if (showVotes) {
            holder.voteNumText.setText(data.iVotesNum.toString())
            holder.progressBar.setProgressDrawable(
                context!!.getDrawable(R.drawable.progressbar_default)
            )
            // The percentage text comes from PercentUtil with the same vote count and maximum that
            // drive the bar.
            holder.progressBar.setMax(data.iMaxProgress)
            holder.progressBar.setProgress(data.iVotesNum)
            holder.progressNumText.setText(
                PercentUtil.getPercent(
                    data.iVotesNum,
                    data.iMaxProgress
                )
            )
            // The loop shows the badge for the first index among 0 to 2 whose threshold the vote
            // count reaches, and hides it while thresholds are missed. For example, with [50, 30,
            // 20] and 35 votes: index 0 fails and hides the icon, index 1 passes and shows num_2
            // at 85 by 85, then the loop breaks. With 10 votes every index fails and the icon ends
            // up hidden.
            if (topVoteNums.size != 0) {
                val length = topVoteNums.size
                for (i in 0 until length) {
                    val votenum: Int = topVoteNums[i]
                    if (data.iVotesNum >= votenum && i == 0) {
                        holder.topRightIcon.setVisibility(View.VISIBLE)
                        holder.topRightIcon.setBackgroundResource(R.drawable.num_1)
                        // The first-place badge is wider, 185 by 85, than the 85 by 85 badges for
                        // second and third place.
                        layoutHelper.setViewSize(holder.topRightIcon, 185, 85)
                        break
                    } else if (data.iVotesNum >= votenum && i == 1) {
                        holder.topRightIcon.setVisibility(View.VISIBLE)
                        holder.topRightIcon.setBackgroundResource(R.drawable.num_2)
                        layoutHelper.setViewSize(holder.topRightIcon, 85, 85)
                        break
                    } else if (data.iVotesNum >= votenum && i == 2) {
                        holder.topRightIcon.setVisibility(View.VISIBLE)
                        holder.topRightIcon.setBackgroundResource(R.drawable.num_3)
                        layoutHelper.setViewSize(holder.topRightIcon, 85, 85)
                        break
                    }
                    holder.topRightIcon.setVisibility(View.GONE)
                }
            } else holder.topRightIcon.setVisibility(View.GONE)
        } else { //不显示票数
            // With votes hidden, the count reads "-", the bar uses the empty drawable at 0, and
            // the percentage keeps its space while invisible.
            holder.voteNumText.setText("-")
            holder.progressBar.setProgressDrawable(
                context!!.getDrawable(R.drawable.progressbar_default_empty)
            )
            holder.progressBar.setProgress(0)
            holder.progressBar.setMax(data.iMaxProgress)
            holder.progressNumText.setVisibility(View.INVISIBLE)
            holder.topRightIcon.setVisibility(View.GONE)
        }
        // The listeners are set again on every bind and replace the previous ones, so the captured
        // position and data stay current.
        holder.commentNumText.setOnClickListener(View.OnClickListener {
            if (listener != null) listener!!.onCommentClick(
                holder.itemRootView,
                position,
                data
            )
        })
        holder.cardView.setOnClickListener(View.OnClickListener {
            if (listener != null) listener!!.onCardClick(
                position,
                data
            )
        })
        holder.infoImage.setOnClickListener {
            // The preview gets a one-element list holding this item's image and opens at index 0.
            ImagePreviewDialog(
                context,
                "",
                arrayListOf(data.iAnswerImg),
                0
            ).show()
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Finds and sizes every child view once when the holder is created, so binding only fills in
     * content and state.
     */
    private inner class VoteItemViewHolder(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        val itemRootView: View
        val avatarImage: ImageView
        val haveDoneText: TextView
        val topRightIcon: ImageView
        val drawHookView: DrawHookView
        val cardView: CardView
        val infoImage: ImageView
        val infoText: TextView
        val progressNumText: TextView
        val progressBar: VoteProgressBar
        val voteNumText: TextView
        val commentNumText: TextView
        val voteTimeText: TextView

        init {
            itemRootView = convertView.findViewById(R.id.detailVoteItemRootView)
            // The divider, the two empty spacers at the end and the other views are sized through
            // layoutHelper, with the same -1 argument style used for margins.
            layoutHelper.setViewSize(
                convertView.findViewById<View>(R.id.vote2_detail_item_divider),
                -1, 50
            )
            avatarImage = convertView.findViewById(R.id.detailVoteItemAvaImv)
            layoutHelper.setViewSize(avatarImage, 85, 85)
            haveDoneText = convertView.findViewById(R.id.detailVoteItemHaveDoneTv)
            layoutHelper.setViewSize(haveDoneText, 100, 35)
            layoutHelper.setScaledTextSize(haveDoneText, 18f)
            layoutHelper.setMarginsScaled(haveDoneText, 30, -1, -1, -1)
            topRightIcon = convertView.findViewById(R.id.detailVoteItemTopRightIconImv)
            layoutHelper.setMarginsScaled(topRightIcon, -1, -1, 30, -1)
            drawHookView = convertView.findViewById(R.id.detailVoteItemTopRightDgImv)
            layoutHelper.setViewSize(drawHookView, 65, 65)
            layoutHelper.setMarginsScaled(drawHookView, -1, 10, 10, -1)
            cardView = convertView.findViewById(R.id.detailVoteItemCardView)
            infoImage = convertView.findViewById(R.id.detailVoteItemInfoImv)
            layoutHelper.setViewSize(infoImage, 90, 90)
            layoutHelper.setMarginsScaled(infoImage, -1, 5, -1, -1)
            infoText = convertView.findViewById(R.id.detailVoteItemInfoTv)
            layoutHelper.setScaledTextSize(infoText, 28f)
            layoutHelper.setMarginsScaled(infoText, -1, 32, 15, -1)
            progressNumText = convertView.findViewById(R.id.detailVoteItemProgressNumTv)
            layoutHelper.setScaledTextSize(progressNumText, 28f)
            layoutHelper.setMarginsScaled(progressNumText, -1, 20, -1, -1)
            // A scaled minimum width of 50 keeps the percentage column from shrinking when the
            // text is short.
            progressNumText.setMinWidth(layoutHelper.scale(50))
            progressBar = convertView.findViewById(R.id.detailVoteItemProgressbar)
            layoutHelper.setViewSize(progressBar, -1, 18)
            layoutHelper.setMarginsScaled(progressBar, -1, 32, 15, -1)
            voteNumText = convertView.findViewById(R.id.detailVoteItemVoteNumTv)
            layoutHelper.setScaledTextSize(voteNumText, 28f)
            layoutHelper.setMarginsScaled(voteNumText, -1, 25, -1, -1)
            // gap between the count text and its icon
            voteNumText.compoundDrawablePadding = layoutHelper.scale(4)
            commentNumText = convertView.findViewById(R.id.detailVoteItemCommentNumTv)
            layoutHelper.setMarginsScaled(commentNumText, -1, -1, 50, -1)
            layoutHelper.setScaledTextSize(commentNumText, 28f)
            commentNumText.compoundDrawablePadding = layoutHelper.scale(4)
            voteTimeText = convertView.findViewById(R.id.detailVoteItemVoteTimeTv)
            layoutHelper.setScaledTextSize(voteTimeText, 28f)
            layoutHelper.setViewSize(convertView.findViewById<View>(R.id.vt_empty_space_1), -1, 25)
            layoutHelper.setViewSize(convertView.findViewById<View>(R.id.vt_empty_space_2), -1, 25)
        }
    }

    /**
     * Property initializers have already run, so dataList is an empty list here; a null list
     * leaves the adapter with no rows.
     */
    init {
        this.postUid = postUid
        dataList.clear()
        if (list != null) dataList.addAll(list)
        layoutHelper = ViewUtil(context)
    }

    /**
     * The id is the position, so ids follow where a row sits rather than which item it holds.
     */
    override  fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
