/*
 * Shows notification entries in a RecyclerView, one row per ContentData.MyNotiMsgItem. The
 * constructor copies the given list into dataList, which then drives the item count and every
 * bind. Each bind uses the item's numeric iType to fill the avatar, name, message text, time and
 * type label, and to show or hide the small vote box. Message text is Base64-decoded where that
 * type calls for it. Taps on the avatar or the whole row go through NotiMsgClickListener, which
 * looks up the adapter's listener at tap time and passes on the bound position and item.
 */
package app.vote.home

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.CommonHelper
import app.util.IndexedCallback
import app.util.TimeUtil
import app.util.ViewUtil
import app.image.ImageLoader
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.nio.charset.Charset

/**
 * context is used for image loading, string lookup and view scaling. listener may be null, and
 * then taps do nothing, because both click paths check it or call it with ?.
 */
class NotiMsgAdapter(
    var context: Context?,
    mlist: ArrayList<ContentData.MyNotiMsgItem>?,
    var listener: IndexedCallback<ContentData.MyNotiMsgItem>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list for every row. It is public and mutable, so a caller who edits it later must
     * notify the adapter, since RecyclerView only sees changes after a notify call.
     */
    var dataList = ArrayList<ContentData.MyNotiMsgItem>()

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The id is just the position, so an item's id changes whenever items before it are added or
     * removed.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    /**
     * Every position gets its own view type, so a holder is only reused for the same position.
     * onCreateViewHolder ignores the type and always inflates the same layout.
     */
    override fun getItemViewType(i: Int): Int {
        return i
    }

    // Decodes URL-safe Base64 text as UTF-8; returns the input unchanged if decoding fails.
    private fun base64decode(aBase64String: String): String {
        // Logs the raw input before decoding, so a failed decode can be matched to its input.
        CommonHelper.logMessage("aBase64String ", aBase64String, "commonUtil")
        return try {
            // URL_SAFE decodes the alphabet that uses '-' and '_' in place of '+' and '/'. For
            // example, "aGk=" decodes to the bytes of "hi".
            val decoded = Base64.decode(aBase64String, Base64.URL_SAFE or Base64.NO_WRAP)
            String(decoded, Charset.forName("utf-8"))
        } catch (e: Exception) {
            // Any exception, such as IllegalArgumentException for bad Base64, falls back to
            // showing the text as received rather than dropping the row.
            CommonHelper.logError("base64decode wrong", e)
            aBase64String
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        // The cast holds because onCreateViewHolder returns only NotiMsgViewHolder instances.
        val notiMsgViewHolder = viewHolder as NotiMsgViewHolder
        val aProfileItem = dataList[i]
        var decodeText: String?
        when (aProfileItem.iType) {
            1 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                decodeText = aProfileItem.iAnswerInfo
                // Answer text is decoded only when iIsEncode is 1. A null answer stays null and
                // leaves the TextView empty, whichever way it goes.
                if (aProfileItem.iIsEncode.toInt() == 1) {
                    if (decodeText != null) {
                        decodeText = base64decode(decodeText)
                    }
                    notiMsgViewHolder.voteView.text = decodeText
                } else {
                    notiMsgViewHolder.voteView.text = decodeText
                }
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                // context must be non-null by bind time, because every getString call here uses
                // !!.
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_vote_like_user_answer)
                // Each branch sets the vote box visibility explicitly, so a rebound holder never
                // keeps the previous item's state. Only types 1, 4 and 13 show it.
                notiMsgViewHolder.smallVoteLayout.visibility = View.VISIBLE
                notiMsgViewHolder.smallVoteTitleView.text = aProfileItem.iPostQuestion
            }
            2 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                // Type 2 shows the post question directly in the main text with no decoding, and
                // hides the vote box.
                notiMsgViewHolder.voteView.text = aProfileItem.iPostQuestion
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text =
                    context!!.getString(R.string.msg_vote_like_user)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            3 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                // Comment text is always run through base64decode here, with no iIsEncode check.
                // Text that fails to decode is shown as it came.
                var comment: String? = aProfileItem.iComment
                if (comment != null) {
                    comment = base64decode(comment)
                }
                notiMsgViewHolder.voteView.text = comment
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_comment_send)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            // Type 4 binds the same way as type 1 and differs only in the label string.
            4 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                decodeText = aProfileItem.iAnswerInfo
                if (aProfileItem.iIsEncode.toInt() == 1) {
                    if (decodeText != null) {
                        decodeText = base64decode(decodeText)
                    }
                    notiMsgViewHolder.voteView.text = decodeText
                } else {
                    notiMsgViewHolder.voteView.text = decodeText
                }
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_vote_like_like_user)
                notiMsgViewHolder.smallVoteLayout.visibility = View.VISIBLE
                notiMsgViewHolder.smallVoteTitleView.text = aProfileItem.iPostQuestion
            }
            5 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                var comment: String? = aProfileItem.iComment
                if (comment != null) {
                    comment = base64decode(comment)
                }
                notiMsgViewHolder.voteView.text = comment
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_comment_like_user_comment)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            // Type 6 binds the same way as type 5, including the label string.
            6 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                var comment: String? = aProfileItem.iComment
                if (comment != null) {
                    comment = base64decode(comment)
                }
                notiMsgViewHolder.voteView.text = comment
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_comment_like_user_comment)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            7 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                // Type 7 has no message body of its own. The main line is a fixed string and the
                // label is blanked.
                notiMsgViewHolder.voteView.text =
                    context!!.getString(R.string.msg_user_follow_user)
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = ""
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            8 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                var subComment: String? = aProfileItem.iSubComment
                if (subComment != null) {
                    subComment = base64decode(subComment)
                }
                notiMsgViewHolder.voteView.text = subComment
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_subcomment_send)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            9 -> {
                // Type 9 ignores iAvatarURL and always shows the bundled h1 drawable, loaded
                // circular.
                ImageLoader.loadCircular(context).load(R.drawable.h1).into(notiMsgViewHolder.avatarView)
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                notiMsgViewHolder.voteView.text = aProfileItem.iPostQuestion
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                // The label is cleared explicitly so a rebound holder shows no old label.
                notiMsgViewHolder.typeDescView.text = ""
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            10 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                // Types 8 and 10 decode iSubComment instead of iComment.
                var subComment: String? = aProfileItem.iSubComment
                if (subComment != null) {
                    subComment = base64decode(subComment)
                }
                notiMsgViewHolder.voteView.text = subComment
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                // Type 10 reuses the label string of types 5 and 6.
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_comment_like_user_comment)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            12 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                notiMsgViewHolder.voteView.text = aProfileItem.iPostQuestion
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_vote_like_user_comment_3)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            13 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                // Types 13, 15 and 16 show iReportDesc as plain text, with no Base64 decoding.
                notiMsgViewHolder.voteView.text = aProfileItem.iReportDesc
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_user_suicide_2)
                notiMsgViewHolder.smallVoteLayout.visibility = View.VISIBLE
                // Type 13 is the only report type that also shows the post question in the vote
                // box.
                notiMsgViewHolder.smallVoteTitleView.text = aProfileItem.iPostQuestion
            }
            15 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                notiMsgViewHolder.voteView.text = aProfileItem.iReportDesc
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_user_suicide)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
            16 -> {
                ImageLoader.loadImage(context, aProfileItem.iAvatarURL, true).into(
                    notiMsgViewHolder.avatarView
                )
                notiMsgViewHolder.userNameView.text = aProfileItem.iName
                notiMsgViewHolder.voteView.text = aProfileItem.iReportDesc
                notiMsgViewHolder.timeView.text =
                    TimeUtil.getTimeAgo(aProfileItem.iDate)
                notiMsgViewHolder.typeDescView.text = context!!.getString(R.string.msg_cs_chat_team)
                notiMsgViewHolder.smallVoteLayout.visibility = View.GONE
            }
        }
        // A new listener is set on each bind so it carries this row's current position and item.
        // Type 0 marks an avatar tap.
        notiMsgViewHolder.avatarView.setOnClickListener(
            NotiMsgClickListener(
                0,
                i,
                this,
                aProfileItem
            )
        )
        // Type 1 covers a tap anywhere on the row.
        notiMsgViewHolder.rootView.setOnClickListener(
            NotiMsgClickListener(
                1,
                i,
                this,
                aProfileItem
            )
        )
    }

    /**
     * Every row uses noti_msg_item whatever view type is passed. The extra string argument goes to
     * CommonHelper unchanged.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val inflateView = CommonHelper.inflateView(
            context,
            R.layout.noti_msg_item,
            viewGroup,
            false,
            "LayoutInflater.from(mCon\u2026g_item, viewGroup, false)"
        )
        return NotiMsgViewHolder(inflateView)
    }

    /**
     * Declared inner so init can reach the adapter's context for ViewUtil.
     */
    inner class NotiMsgViewHolder(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        var rootView: View
        lateinit var avatarView: ImageView
        lateinit var userNameView: TextView
        lateinit var typeDescView: TextView
        lateinit var voteView: TextView
        lateinit var smallVoteLayout: View
        lateinit var smallVoteTitleView: TextView
        lateinit var timeView: TextView

        /**
         * Looks up every child view once and applies the scaled sizes, margins and text sizes
         * here, so binding only has to set content.
         */
        init {
            val viewUtil = ViewUtil(context)
            this.rootView = convertView.findViewById(R.id.userMsgItemRootView)
            this.avatarView = convertView.findViewById(R.id.userMsgItemTitleAvaImv)
            viewUtil.setViewSize(this.avatarView, 80, 80)
            this.userNameView = convertView.findViewById(R.id.userMsgItemTitleUserNameTv)
            viewUtil.setMarginsScaled(this.userNameView, 15, 30, -1, -1)
            viewUtil.setScaledTextSize(this.userNameView, 25.0f)
            // Caps the user name width at a scaled 350 so a long name cannot push the type label
            // off the row.
            this.userNameView.maxWidth = viewUtil.scale(350)
            this.typeDescView = convertView.findViewById(R.id.userMsgItemTitleTypeDescriTv)
            viewUtil.setMarginsScaled(this.typeDescView, 5, -1, -1, -1)
            viewUtil.setScaledTextSize(this.typeDescView, 25.0f)
            this.voteView = convertView.findViewById(R.id.userMsgItemTitleVoteTv)
            viewUtil.setScaledTextSize(this.voteView, 28.0f)
            viewUtil.setMarginsScaled(this.voteView, -1, 15, -1, -1)
            this.smallVoteLayout = convertView.findViewById(R.id.userMsgItemSmallVoteLayout)
            viewUtil.setMarginsScaled(this.smallVoteLayout, -1, 20, -1, -1)
            // The vote box description view is styled here but is not kept as a field, because
            // binding never changes it.
            val textView: TextView = convertView.findViewById(R.id.userMsgItemSmallVoteDescriTv)
            viewUtil.setScaledTextSize(textView, 25.0f)
            viewUtil.setMarginsScaled(textView, 15, 15, -1, -1)
            this.smallVoteTitleView = convertView.findViewById(R.id.userMsgItemSmallVoteTitleTv)
            viewUtil.setScaledTextSize(this.smallVoteTitleView, 25.0f)
            viewUtil.setMarginsScaled(this.smallVoteTitleView, 5, 15, 15, -1)
            // Gives the vote title a scaled minimum height of 50, so the box keeps its size when
            // the question is short or empty.
            this.smallVoteTitleView.minHeight = viewUtil.scale(50)
            viewUtil.setPaddingScaled(this.smallVoteTitleView, -1, -1, -1, 15)
            this.timeView = convertView.findViewById(R.id.userMsgItemTimeTv)
            viewUtil.setScaledTextSize(this.timeView, 25.0f)
            viewUtil.setMarginsScaled(this.timeView, -1, 15, -1, -1)
            // The bottom spacer's height is set to a scaled 20 to separate rows.
            viewUtil.setViewSize(convertView.findViewById(R.id.space_item_bom), -1, 20)
        }
    }

    companion object {
        // type 0: avatar click, type 1: whole item click
        class NotiMsgClickListener(
            var type: Int,
            var position: Int,
            var adapter: NotiMsgAdapter,
            var item: ContentData.MyNotiMsgItem
        ) : View.OnClickListener {
            /**
             * The adapter's listener is read at tap time, not at bind time. Replacing
             * adapter.listener therefore takes effect for rows already on screen.
             */
            override fun onClick(view: View?) {
                when (this.type) {
                    // An avatar tap needs a listener and a non-empty iUid, or it does nothing.
                    0 -> if (adapter.listener != null && !TextUtils.isEmpty(this.item.iUid)) {
                        val uid: String = this.item.iUid
                        // iUid must parse as an integer. Only a value above zero reaches
                        // onUserClick, so "0" or a negative id is ignored.
                        if (Integer.parseInt(uid) > 0) {
                            // An avatar tap is reported through onUserClick.
                            this.adapter.listener?.onUserClick(this.position, this.item)
                        }
                    }
                    // A whole-row tap always reaches onItemClick, with no uid check.
                    1 -> {
                        this.adapter.listener?.onItemClick(this.position, this.item)
                    }
                    else -> throw NullPointerException()
                }
            }
        }
    }

    /**
     * Runs after dataList's initializer above, so the list exists when it is filled. A null mlist
     * leaves the adapter empty. addAll copies the references, so later changes to the caller's
     * list do not change the rows.
     */
    init {
        dataList.clear()
        if (mlist != null) {
            dataList.addAll(mlist)
        }
    }
}
