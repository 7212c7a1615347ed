/*
 * Binds a list of comment items to rows of the fragment_comment_item layout for a RecyclerView.
 * The constructor copies the given items into the adapter's own list. CommentViewHolder sizes each
 * inflated row through the shared scaler. onBindViewHolder then decodes the comment text, builds a
 * tinted name-and-text span, sets the like state and wires taps to the listener. commentUid,
 * loginUid and the item's own uid decide whether a row is shown as a plain comment or as a reply
 * that names a second user.
 */
package app.comment

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util.TimeUtil
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.nio.charset.Charset

class CommentAdapter(
        context: Context?,
        dataList: ArrayList<ContentData.CommentItem>,
        listener: ResultCallback<ContentData.CommentItem>?,
        var commentUid: String,
        val loginUid: String,
        var hideReply: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context? =
            null
    var dataList: ArrayList<ContentData.CommentItem> =
            ArrayList<ContentData.CommentItem>()
    var listener: ResultCallback<ContentData.CommentItem>? =
            null
    /**
     * Built from the constructor's context parameter, which shadows the property inside this
     * initializer, so the scaler gets the passed context while the property above is still null.
     */
    var scaler: ViewUtil = ViewUtil(context)

    init {
        this.context = context
        this.listener = listener
        this.dataList.clear()
        // Copies the element references into the adapter's own list, so later adds or removals on
        // the caller's list do not reach this adapter.
        this.dataList.addAll(dataList)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.fragment_comment_item, viewGroup, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item: ContentData.CommentItem =
                dataList[position]
        val holder: CommentViewHolder =
                viewHolder as CommentViewHolder
        ImageLoader.loadImage(context, item.iUAvatarURL, true)
                .into(holder.avatarView)
        // Comments arrive URL-safe Base64 encoded; if decoding fails the raw text is shown
        var commentStr: String? = item.iComment
        // A null comment becomes an empty string, so the row shows only the name followed by a
        // single space.
        if (commentStr == null) {
            commentStr = ""
        } else {
            Log.d("commonUtil", "aBase64String $commentStr")
            try {
                val decoded = Base64.decode(commentStr, Base64.NO_WRAP or Base64.URL_SAFE)
                commentStr = String(decoded, charset = Charset.forName("utf-8"))
            } catch (e: Exception) {
                Log.e("commonUtil", "base64decode wrong", e)
            }
        }
        // The short form without a target name is used when iToUid is "-1" or equals commentUid,
        // loginUid or the commenter's own iUid; any other target gets the reply form below.
        if (item.iToUid == "-1" || item.iToUid == commentUid
                || item.iToUid == loginUid || item.iToUid == item.iUid) {
            val infoStr =
                    "${item.iUName} $commentStr"
            val infoSpan = SpannableString(infoStr)
            // Only the name is tinted: for iUName "Ann" and comment "hi" the text is "Ann hi" and
            // the span covers indices 0 to 3.
            infoSpan.setSpan(
                    ForegroundColorSpan(Color.parseColor("#919191")),
                    0,
                    item.iUName.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.infoText.text = infoSpan
        } else {
            // Reply to another user: both names are tinted
            val res = " "
            // context!! throws here if the adapter was built with a null context.
            val explain = "${context!!.getString(R.string.str_reply)} "
            val infoStr =
                    "${item.iUName}$res$explain${item.iToUName} $commentStr"
            val infoSpan = SpannableString(infoStr)
            infoSpan.setSpan(
                    ForegroundColorSpan(Color.parseColor("#919191")),
                    0,
                    item.iUName.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Offset of the target name after the author, a space and the reply label plus its
            // space: with iUName "Ann" (3), res (1) and a six-character explain, toNameStart is
            // 10, so iToUName "Bo" is tinted from 10 to 12.
            val toNameStart = item.iUName.length + res.length + explain.length
            infoSpan.setSpan(
                    ForegroundColorSpan(Color.parseColor("#919191")),
                    toNameStart,
                    toNameStart + item.iToUName.length,
                    SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            holder.infoText.text = infoSpan
        }

        holder.likeText.text = item.iLikesNum.toString()
        holder.timeText.text = TimeUtil.getTimeAgo(item.iDate)
        // Only a value of exactly 1 counts as liked; every other value gets the unliked icon and
        // the muted colour.
        if (item.iIsLiked == 1) {
            holder.likeText
                    .setCompoundDrawables(
                            ImageLoader.getSizedDrawable(context, R.drawable.icon_like, scaler.scale(36), scaler.scale(30)),
                            null, null, null
                    )
            holder.likeText.setTextColor(Color.parseColor("#2780A8"))
        } else {
            holder.likeText
                    .setCompoundDrawables(
                            ImageLoader.getSizedDrawable(context, R.drawable.icon_like_not, scaler.scale(36), scaler.scale(30)),
                            null, null, null
                    )
            holder.likeText.setTextColor(Color.parseColor("#B4B4B4"))
        }

        if (item.iIsBlackComment == 1) {
            holder.replyText.setTextColor(Color.parseColor("#B4B4B4"))
        } else {
            holder.replyText.setTextColor(Color.parseColor("#2780A8"))
        }

        // These listeners capture position and item from this bind and are replaced each time the
        // holder is bound again.
        holder.avatarView.setOnClickListener {
            listener?.onResult(position, item)
        }
        // Like taps are reported through onError with the position, the state to switch to (true
        // when the item is not yet liked) and iCommentFormId.
        holder.likeText.setOnClickListener {
            listener?.onError(
                    position,
                    item.iIsLiked != 1,
                    item.iCommentFormId
            )
        }
        holder.rootView.setOnClickListener { v ->
            listener?.onItemClick(v, position, item)
        }

    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Every position gets its own view type, so a holder is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Sizes, margins and reply visibility are fixed once here; onBindViewHolder only changes text,
     * colours and the like icon.
     */
    inner class CommentViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

        val rootView: View = convertView.findViewById(R.id.commentItemRootView)
        var avatarView: ImageView
        var infoText: TextView
        var likeText: TextView
        var timeText: TextView
        var replyText: TextView

        init {
            rootView.setBackgroundColor(Color.parseColor("#FAFAFA"))
            avatarView = convertView.findViewById(R.id.commentItemAvaImv)
            scaler.setViewSize(avatarView, 65, 65)
            infoText = convertView.findViewById(R.id.commentItemInfoTv)
            scaler.setScaledTextSize(infoText, 28.0f)
            infoText.minHeight = scaler.scale(65)
            scaler.setMarginsScaled(infoText, 15, 32, -1, -1)
            likeText = convertView.findViewById(R.id.commentItemLikeNumTv)
            scaler.setScaledTextSize(likeText, 25.0f)
            scaler.setMarginsScaled(likeText, -1, 15, -1, -1)
            likeText.setCompoundDrawables(
                    ImageLoader.getSizedDrawable(context, R.drawable.icon_like_not, scaler.scale(36), scaler.scale(30)),
                    null, null, null
            )
            likeText.compoundDrawablePadding = scaler.scale(4)
            // This adapter removes the comment-count view from the layout entirely.
            convertView.findViewById<TextView>(R.id.commentItemCommentNumTv)
                    .visibility = View.GONE
            timeText = convertView.findViewById(R.id.commentItemCommentTimeTv)
            scaler.setScaledTextSize(timeText, 25.0f)
            replyText = convertView.findViewById(R.id.commentItemReplyBtn)
            // hideReply is read only when a holder is created, so changing it later affects only
            // holders built afterwards. INVISIBLE keeps the hidden reply text's space in the
            // layout, and the view is also disabled.
            if (hideReply) {
                replyText.visibility = View.INVISIBLE
                replyText.isEnabled = false
            } else {
                scaler.setScaledTextSize(replyText, 25.0f)
                scaler.setMarginsScaled(replyText, 30, -1, -1, -1)
                replyText.visibility = View.VISIBLE
                replyText.isEnabled = true
            }
            convertView.findViewById<View>(R.id.bomSpace)
                    .apply {
                        scaler.setViewSize(this, -1, 20)
                    }
        }
    }

}
