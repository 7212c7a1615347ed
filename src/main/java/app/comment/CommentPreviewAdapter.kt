/*
 * Binds comment items to rows of the fragment_comment_item layout, the same row layout
 * CommentAdapter uses, for a preview list. Items are copied into the adapter's own list at
 * construction. onCreateViewHolder inflates a row that PreviewViewHolder sizes through the shared
 * scaler. onBindViewHolder decodes each comment, shows it after the tinted author name, fills the
 * like and comment counts and wires taps to the listener. Unlike CommentAdapter, every row uses
 * the plain name-and-comment form and the comment-count view stays visible.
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

class CommentPreviewAdapter(
        context: Context?,
        dataList: ArrayList<ContentData.CommentItem>,
        var hideReply: Boolean,
        listener: ResultCallback<ContentData.CommentItem>?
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
        // Copies the element references into the adapter's own list, so later changes to the
        // caller's list are not seen here.
        this.dataList.addAll(dataList)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.fragment_comment_item, viewGroup, false)
        return PreviewViewHolder(
                view
        )
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item: ContentData.CommentItem =
                dataList[position]
        val holder: PreviewViewHolder =
                viewHolder as PreviewViewHolder
        ImageLoader.loadImage(context, item.iUAvatarURL, true)
                .into(holder.avatarView)
        // Comments arrive URL-safe Base64 encoded; if decoding fails the raw text is shown
        var commentStr: String? = item.iComment
        // A null comment becomes an empty string, leaving only the name and a trailing space.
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
        // Every row uses one format, the author name, a space, then the decoded text; for "Ann"
        // and "hi" the tint covers indices 0 to 3.
        val infoStr =
                "${item.iUName} $commentStr"
        val infoSpan = SpannableString(infoStr)
        infoSpan.setSpan(
                ForegroundColorSpan(Color.parseColor("#919191")),
                0,
                item.iUName.length,
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.infoText.text = infoSpan

        holder.likeText.text = item.iLikesNum.toString()
        holder.timeText.text = TimeUtil.getTimeAgo(item.iDate)
        // Only exactly 1 counts as liked. The holder sets no like icon when it is created, so the
        // icon comes only from this bind.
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

        // Fills the count view that PreviewViewHolder keeps visible and gives an icon.
        holder.commentCountText.text = (item.iCommentNum.toString())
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
        // Like taps go through onError with the position, the state to switch to (true when not
        // yet liked) and iCommentId rather than a form id.
        holder.likeText.setOnClickListener {
            listener?.onError(
                    position,
                    item.iIsLiked != 1,
                    item.iCommentId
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

    inner class PreviewViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

        val rootView: View = convertView.findViewById(R.id.commentItemRootView)
        /**
         * Property initializers and the init block run in declaration order, so avatarView is
         * already found when init sizes it.
         */
        var avatarView: ImageView = convertView.findViewById(R.id.commentItemAvaImv)
        var infoText: TextView
        var likeText: TextView
        var commentCountText: TextView
        var timeText: TextView
        var replyText: TextView

        init {

            scaler.setViewSize(avatarView, 65, 65)
            infoText = convertView.findViewById(R.id.commentItemInfoTv)
            scaler.setScaledTextSize(infoText, 28.0f)
            infoText.minHeight = scaler.scale(65)
            scaler.setMarginsScaled(infoText, 15, 32, -1, -1)
            likeText = convertView.findViewById(R.id.commentItemLikeNumTv)
            scaler.setScaledTextSize(likeText, 25.0f)
            scaler.setMarginsScaled(likeText, -1, 15, -1, -1)
            likeText.compoundDrawablePadding = scaler.scale(4)
            commentCountText =
                    convertView.findViewById(R.id.commentItemCommentNumTv)
            // The comment-count icon is set once here, because onBindViewHolder only replaces its
            // text.
            scaler.setMarginsScaled(commentCountText, -1, -1, 50, -1)
            scaler.setScaledTextSize(commentCountText, 25.0f)
            commentCountText.setCompoundDrawablePadding(scaler.scale(4))
            commentCountText.setCompoundDrawables(
                    ImageLoader.getSizedDrawable(context, R.drawable.icon_comment2, scaler.scale(36), scaler.scale(30)),
                    null, null, null
            )
            timeText = convertView.findViewById(R.id.commentItemCommentTimeTv)
            scaler.setScaledTextSize(timeText, 25.0f)
            replyText = convertView.findViewById(R.id.commentItemReplyBtn)
            // hideReply is read only when a holder is created, so later changes affect only new
            // holders. The hidden reply text keeps its space through INVISIBLE and is disabled.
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
