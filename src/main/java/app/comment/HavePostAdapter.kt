/*
 * Feeds a ListView of SearVoteItem rows from the mutable items list, reusing row views through a
 * HoldView kept in each view's tag. getView decodes the answer text when the item is flagged as
 * encoded. It then shows that text expanded or collapsed in an ExpandTextView, depending on the
 * item's isOpen flag. Clicks on the approve button go to itemClickListener with the bound item.
 * expandListener is handed to each ExpandTextView when its holder is built.
 */
package app.comment

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.SearVoteItem
import com.wt.vote.widget.expandTv.ExpandTextView
import java.nio.charset.Charset

class HavePostAdapter(context: Context) : BaseAdapter() {
    val context: Context
    /**
     * Callers fill and change this list directly, and the adapter never notifies its list view
     * itself.
     */
    val items: ArrayList<SearVoteItem> = ArrayList()
    var itemClickListener: ItemClickListener? = null
    /**
     * This is read only when a HoldView is created, so it must be set before rows are first
     * inflated for it to reach every row.
     */
    var expandListener: ExpandTextView.OnExpandListener? = null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holdView: HoldView
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.topic_post_item, parent, false)
            holdView = HoldView(view)
            view.tag = holdView
        } else {
            holdView = view.tag as HoldView
        }
        val item: SearVoteItem = items[position]
        var answerinfo: String? = item.iAnswerInfo
        // With iIsEncode 1, a null answer becomes an empty string. Text that fails to decode as
        // URL-safe Base64 stays as received.
        if (item.iIsEncode == 1) {
            if (answerinfo == null) answerinfo = "" else {
                try {
                    val decoded: ByteArray =
                        Base64.decode(answerinfo, Base64.URL_SAFE or Base64.NO_WRAP)
                    answerinfo = String(decoded, Charset.forName("utf-8"))
                } catch (e: Exception) {
                    // not valid Base64: show the text as received
                }
            }
        }
        // The position is set on every bind because a recycled ExpandTextView may have last shown
        // a different row.
        holdView.infoText.setPosition(position)
        if (item.isOpen) {
            holdView.infoText.setExpandText(answerinfo)
        } else {
            holdView.infoText.setCloseText(answerinfo)
        }
        // A new listener is set on every bind so that a recycled row reports the item it now
        // shows, not the one it was first built for.
        holdView.toApproveButton.setOnClickListener(View.OnClickListener {
            if (itemClickListener != null) {
                itemClickListener!!.onItemClick(item)
            }
        })
        return view
    }


    interface ItemClickListener {
        fun onItemClick(item: SearVoteItem)
    }

    inner class HoldView(view: View) {
        val toApproveButton: Button
        val infoText: ExpandTextView

        init {
            val util = ViewUtil(context)
            toApproveButton = view.findViewById(R.id.detailHavePost_toApproveBtn)
            util.setViewSize(toApproveButton, 150, 65)
            util.setScaledTextSize(toApproveButton, 25f)
            util.setMarginsScaled(toApproveButton, -1, 20, 30, -1)
            infoText = view.findViewById(R.id.detailHavePost_infoTv)
            util.setScaledTextSize(infoText, 28f)
            util.setMarginsScaled(infoText, 30, 15, 15, -1)
            infoText.setMinHeight(util.scale(65))
            infoText.setMinLines(2)
            // The text width is the screen width minus the scaled 229 units (65 + 94 + 70) taken
            // by the space around the text.
            val calcWidth: Int = util.screenWidth - util.scale(65 + 94 + 70)
            infoText.width = calcWidth
            infoText.setExpandTvInterface(expandListener)
            val bottomSpace: View = view.findViewById(R.id.comment_item_bottom_space)
            util.setViewSize(bottomSpace, -1, 15)
        }
    }

    init {
        this.context = context
    }
}
