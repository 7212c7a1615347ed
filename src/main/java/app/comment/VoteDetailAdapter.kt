/*
 * Draws each answer of a vote post as a card with the author, the answer text and image, the vote
 * and comment counts, a vote-share bar and an optional place badge. It keeps its own dataList,
 * which the detail fragment indexes and mutates by position before calling notifyItemChanged.
 * Card, comment and avatar taps go back through OnVoteItemListener with the bound position and
 * item, and the image opens a preview dialog.
 */
package app.comment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.util.PercentUtil
import app.util.TimeUtil
import app.util.ViewUtil
import app.ui2.ImagePreviewDialog
import app.util2.CommonHelper
import app.image.ImageLoader
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.detail.VoteProgressBar
import java.nio.charset.Charset

class VoteDetailAdapter(
    internal var context: Context?, list: ArrayList<ContentData.DetailVoteItem>?,
    internal var listener: OnVoteItemListener?, private val postUId: String, private val anonymousMode: Int,
    tpVoteNums: ArrayList<Int>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The id is just the position, so it follows the item only while the list keeps its order.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position has its own view type, so RecyclerView never reuses a holder bound for one
     * position at another.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Holds the list's items as given, so counter changes the fragment makes through dataList show
     * up in the next bind.
     */
    internal val dataList: ArrayList<ContentData.DetailVoteItem> = ArrayList()
    private val screenAdapter: ViewUtil
    private val topVoteNums: ArrayList<Int>

    init {
        this.dataList.clear()
        if (list != null) dataList.addAll(list)
        this.screenAdapter = ViewUtil(context)
        // topVoteNums holds the vote thresholds for the place badges, checked in order from first
        // place.
        this.topVoteNums = tpVoteNums
    }

    @SuppressLint("UseCompatLoadingForDrawables", "SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val voteItem = dataList.get(position)
        val holder = viewHolder as VoteItemViewHolder
        var displayName = context!!.getString(R.string.post_hideName)
        // The default name is the hidden-name string, so only the anonymous author case keeps it;
        // every other case replaces it with iName.
        if (anonymousMode == 1 && voteItem.iUid.equals(postUId, ignoreCase = false)) {
            ImageLoader.with(context).load(R.drawable.ic_anonymous_avatar)
                .into(holder.avatarImv)
            holder.avatarImv.setClickable(false)
        } else {
            ImageLoader.loadImage(context, voteItem.iAvatarURL, true)
                .into(holder.avatarImv)
            displayName = voteItem.iName!!
            holder.avatarImv.setClickable(true)
            holder.avatarImv.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (listener != null) listener!!.onAvatarClick(position, voteItem)
                }
            })
        }

        //show the answer photo
        if (TextUtils.isEmpty(voteItem.iAnswerImg)) {
            holder.infoImv.setVisibility(View.GONE)
        } else {
            holder.infoImv.setVisibility(View.VISIBLE)
            ImageLoader.loadImage(context, voteItem.iAnswerImg, 0.2f, false)
                .into(holder.infoImv)
        }
        //get the content of the answer
        var answerInfo = voteItem.iAnswerInfo
        // Encoded text is decoded as URL-safe base64 without line wraps. A null becomes an empty
        // string, and a decode failure logs the error and keeps the raw text.
        if (voteItem.iIsEncode == 1) {
            if (answerInfo == null) {
                answerInfo = ""
            } else {
                CommonHelper.logMessage("aBase64String ", answerInfo, "commonUtil")
                try {
                    val decoded = Base64.decode(answerInfo, Base64.URL_SAFE or Base64.NO_WRAP)
                    answerInfo = String(decoded, Charset.forName("utf-8"))
                } catch (e: Exception) {
                    CommonHelper.logErrorWithTag("base64decode wrong", e, "commonUtil")
                }
            }
        }
        // Name and text share one span string, so the colour span below can cover just the name,
        // from 0 to displayName.length.
        val spannableString = SpannableString(displayName + " " + answerInfo)

        holder.commentNumTv.setText(voteItem.iCommentNum.toString())
        holder.voteNumTv.setText(voteItem.iVotesNum.toString())
        holder.voteTimeTv.setText(TimeUtil.getTimeAgo(voteItem.iAnswerDate))

        //progress
        holder.progressBar.setMax(voteItem.iMaxProgress)
        holder.progressBar.setProgress(voteItem.iVotesNum)
        holder.progressNumTv.setText(
            PercentUtil.getPercent(voteItem.iVotesNum, voteItem.iMaxProgress)
        )
        // The voted look and the not-voted look each set every styled property, so a rebind after
        // a vote or a cancel fully switches the card.
        if (voteItem.iIsMyVoted == 1) {  //have done the survey before
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#E4E2E2")),
                0,
                displayName.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.infoTv.setText(spannableString)
            holder.cardView.setBackgroundResource(R.drawable.desc)
            holder.cardView.setCardElevation(context!!.getResources().getDimension(R.dimen.card_elevation))
            holder.progressBar.setProgressDrawable(
                context!!.getDrawable(R.drawable.progress_horizontal_voted)
            )
            holder.haveDoneTv.setVisibility(View.VISIBLE)
            holder.infoTv.setTextColor(-0x1)
            holder.voteNumTv.setTextColor(-0x1)
            holder.commentNumTv.setTextColor(-0x1)
            holder.voteTimeTv.setTextColor(-0x1)
            holder.progressNumTv.setTextColor(-0x1)
            holder.voteNumTv.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context, R.drawable.ic_vote_when_voted,
                    screenAdapter.scale(38), screenAdapter.scale(38)
                ), null, null, null
            )
            holder.commentNumTv.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context, R.drawable.ic_commet_when_voted,
                    screenAdapter.scale(36), screenAdapter.scale(30)
                ), null, null, null
            )
        } else {  //have not done the survey before
            spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#919191")),
                0,
                displayName.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.infoTv.setText(spannableString)
            holder.cardView.setBackground(holder.cardDefaultBackground)
            holder.cardView.setCardElevation(context!!.getResources().getDimension(R.dimen.card_elevation1))
            holder.cardView.setCardBackgroundColor(Color.WHITE)
            holder.progressBar.setProgressDrawable(
                context!!.getDrawable(R.drawable.progress_horizontal_voting)
            )
            holder.haveDoneTv.setVisibility(View.INVISIBLE)
            holder.infoTv.setTextColor(context!!.getResources().getColor(R.color.colorDeepDark))
            holder.voteNumTv.setTextColor(context!!.getResources().getColor(R.color.colorDark))
            holder.commentNumTv.setTextColor(context!!.getResources().getColor(R.color.colorDark))
            holder.voteTimeTv.setTextColor(context!!.getResources().getColor(R.color.colorDark))
            holder.progressNumTv.setTextColor(context!!.getResources().getColor(R.color.colorDark))

            holder.voteNumTv.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context, R.drawable.ic_vote_when_not_voted,
                    screenAdapter.scale(38), screenAdapter.scale(38)
                ), null, null, null
            )
            holder.commentNumTv.setCompoundDrawables(
                ImageLoader.getSizedDrawable(
                    context, R.drawable.ic_comment_when_not_voted,
                    screenAdapter.scale(36), screenAdapter.scale(30)
                ), null, null, null
            )
        }

        //get the top numbers
        if (topVoteNums.size == 0) {
            holder.topRightIconImv.setVisibility(View.GONE)
        } else {
            for (i in 0 until topVoteNums.size) {
                val topNum = topVoteNums.get(i)
                if (voteItem.iVotesNum >= topNum
                    && i == 0
                ) { //first place
                    holder.topRightIconImv.setVisibility(View.VISIBLE)
                    holder.topRightIconImv.setBackgroundResource(R.drawable.ic_question_winner)
                    screenAdapter.setViewSize(holder.topRightIconImv, 185, 85)
                    break
                } else if (voteItem.iVotesNum >= topNum
                    && i == 1
                ) { //second place
                    holder.topRightIconImv.setVisibility(View.VISIBLE)
                    holder.topRightIconImv.setBackgroundResource(R.drawable.ic_question_second_place)
                    screenAdapter.setViewSize(holder.topRightIconImv, 85, 85)
                    break
                } else if (voteItem.iVotesNum >= topNum
                    && i == 2
                ) { //third place
                    holder.topRightIconImv.setVisibility(View.VISIBLE)
                    holder.topRightIconImv.setBackgroundResource(R.drawable.ic_question_third_place)
                    screenAdapter.setViewSize(holder.topRightIconImv, 85, 85)
                    break
                } else {
                    holder.topRightIconImv.setVisibility(View.GONE)
                }
            }
        }

        // The listeners report the position from bind time, which the fragment stores as
        // votePosition and uses to index dataList.
        holder.commentNumTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener != null) listener!!.onCommentClick(holder.itemRootView, position, voteItem)
            }
        })
        holder.cardView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (listener != null) listener!!.onCardClick(position, voteItem)
            }
        })

        //show the dialog
        holder.infoImv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val dialog = ImagePreviewDialog(
                    context,
                    "", arrayListOf(voteItem.iAnswerImg), 0
                )
                dialog.show()
            }
        })
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Every view type inflates the same card layout; the types differ only to keep one holder per
     * position.
     */
    override fun onCreateViewHolder(
        viewGroup:
        ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val view: View = CommonHelper.inflateView(
            context, R.layout.vote_detail_voteitem_item,
            viewGroup, false,
            "LayoutInflater.from(mCon\u2026e_item, viewGroup, false)"
        )
        return VoteItemViewHolder(view)
    }

    /**
     * Looks up the card's views once and applies the scaled sizes, margins and text sizes.
     * onBindViewHolder only changes content and colours.
     */
    inner class VoteItemViewHolder(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        internal var itemRootView: View
        internal var avatarImv: ImageView
        internal var haveDoneTv: TextView
        internal var topRightIconImv: ImageView
        internal var cardView: CardView
        internal var cardDefaultBackground: Drawable?
        internal var infoImv: ImageView
        internal var infoTv: TextView
        internal var progressNumTv: TextView
        internal var progressBar: VoteProgressBar
        internal var voteNumTv: TextView
        internal var commentNumTv: TextView
        internal var voteTimeTv: TextView

        init {
            itemRootView = itemView.findViewById(R.id.detailVoteItemRootView)
            val topUtilView = itemView.findViewById<View>(R.id.utilView1)
            screenAdapter.setViewSize(topUtilView, -1, 50)
            avatarImv = itemView.findViewById(R.id.detailVoteItemAvaImv)
            screenAdapter.setViewSize(avatarImv, 85, 85)
            haveDoneTv = itemView.findViewById(R.id.detailVoteItemHaveDoneTv)
            screenAdapter.setViewSize(haveDoneTv, 100, 35)
            screenAdapter.setScaledTextSize(
                haveDoneTv,
                18.0f
            )
            screenAdapter.setMarginsScaled(haveDoneTv, 30, -1, -1, -1)
            topRightIconImv = itemView.findViewById(R.id.detailVoteItemTopRightIconImv)
            screenAdapter.setMarginsScaled(topRightIconImv, -1, -1, 30, -1)
            cardView = itemView.findViewById(R.id.detailVoteItemCardView)
            // Keeps the layout's own background so the not-voted branch can restore it after the
            // voted branch swaps it.
            cardDefaultBackground = cardView.getBackground()
            cardView.setContentPadding(
                0,
                screenAdapter.scale(35),
                0,
                0
            )
            infoImv = itemView.findViewById(R.id.detailVoteItemInfoImv)
            screenAdapter.setViewSize(infoImv, 90, 90)
            screenAdapter.setMarginsScaled(infoImv, -1, 5, -1, -1)
            infoTv = itemView.findViewById(R.id.detailVoteItemInfoTv)
            screenAdapter.setScaledTextSize(infoTv, 28.0f)
            screenAdapter.setMarginsScaled(infoTv, -1, 32, 15, -1)
            //progress
            progressNumTv = itemView.findViewById(R.id.detailVoteItemProgressNumTv)
            screenAdapter.setScaledTextSize(
                progressNumTv,
                28.0f
            )
            screenAdapter.setMarginsScaled(
                progressNumTv,
                -1,
                20,
                -1,
                -1
            )
            progressNumTv.setMinWidth(screenAdapter.scale(50))
            progressBar = itemView.findViewById(R.id.detailVoteItemProgressbar)
            screenAdapter.setViewSize(progressBar, -1, 18)
            screenAdapter.setMarginsScaled(
                progressBar,
                -1,
                32,
                15,
                -1
            )
            screenAdapter.setMarginsScaled(infoTv, -1, 5, -1, -1)

            voteNumTv = itemView.findViewById(R.id.detailVoteItemVoteNumTv)
            screenAdapter.setScaledTextSize(voteNumTv, 28.0f)
            screenAdapter.setMarginsScaled(voteNumTv, -1, 25, -1, -1)

            // scales the previous text view by 4 and then looks up the next view
            commentNumTv = CommonHelper.bindPaddingAndFindView(
                screenAdapter, 4, voteNumTv, itemView, R.id.detailVoteItemCommentNumTv
            ) as TextView
            // Applied after bindPaddingAndFindView has returned this view.
            screenAdapter.setMarginsScaled(
                commentNumTv,
                -1,
                -1,
                50,
                -1
            )
            screenAdapter.setScaledTextSize(commentNumTv, 28.0f)

            voteTimeTv = CommonHelper.bindPaddingAndFindView(
                screenAdapter, 4, commentNumTv, itemView, R.id.detailVoteItemVoteTimeTv
            ) as TextView
            screenAdapter.setScaledTextSize(voteTimeTv, 28.0f)

            val bomSpaceView = itemView.findViewById<View>(R.id.bomSpaceView)
            screenAdapter.setViewSize(bomSpaceView, -1, 25)
            val bomSpace = itemView.findViewById<View>(R.id.utilView)
            screenAdapter.setViewSize(bomSpace, -1, 25)
        }
    }

    /**
     * Callbacks for taps on an answer card, its comment count and its avatar. The detail fragment
     * implements them as AnswerItemCallback.
     */
    interface OnVoteItemListener {
        fun onCommentClick(view: View, position: Int, voteItem: ContentData.DetailVoteItem)
        fun onCardClick(position: Int, voteItem: ContentData.DetailVoteItem)
        fun onAvatarClick(position: Int, voteItem: ContentData.DetailVoteItem)
    }

}
