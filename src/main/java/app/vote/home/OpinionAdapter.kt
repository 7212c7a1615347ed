/*
 * Shows a list of the user's opinion entries in a RecyclerView, each row pairing the voted topic
 * (image, question, relative time, a checkmark when voted) with the user's own answer (optional
 * image plus text). The adapter copies the given list once, inflates one row layout per holder and
 * sizes that row's views through the shared layout helper when the holder is created. Binding
 * fills the views from the item at that position, Base64-decoding the answer text when the item is
 * flagged as encoded. Taps on either half of a row go to the same indexed callback with the
 * position and item.
 */
package app.vote.home

import android.content.Context
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util.IndexedCallback
import app.util.TimeUtil
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData.MyOpinionItem
import java.nio.charset.Charset

class OpinionAdapter(context: Context?, list: ArrayList<MyOpinionItem>?, var itemListener: IndexedCallback<MyOpinionItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var context: Context? = context
    /**
     * Holds its own copy of the constructor list, so a null list yields an empty adapter and later
     * changes to the caller's list do not show here.
     */
    var dataList: ArrayList<MyOpinionItem?> = ArrayList()
    var layoutHelper: ViewUtil = ViewUtil(this.context)

    init {
        dataList.clear()
        if (list != null) {
            dataList.addAll(list)
        }
    }

    /**
     * Every position gets its own view type, so RecyclerView only reuses a holder for the same
     * position it was first created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * The id is just the position, so an item's id changes when rows before it are inserted or
     * removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The row is inflated with its parent for layout params but not attached, since
        // RecyclerView attaches it itself.
        val view: View = LayoutInflater.from(context).inflate(R.layout.opinion_item, viewGroup, false)
        return OpinionViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as OpinionViewHolder
        val item: MyOpinionItem? = dataList[position]
        // Only the value 1 counts as voted and shows the checkmark; any other value hides it.
        if (item!!.iIsVote == 1) {
            holder.titleDgIcon.visibility = View.VISIBLE
        } else {
            holder.titleDgIcon.visibility = View.GONE
        }
        // The answer image is loaded only when its trimmed path has at least 5 characters, so
        // "a.png" loads while null, "" or "  x " hide the image.
        if (item.iAnswerImg != null && item.iAnswerImg!!.trim().length >= 5) {
            ImageLoader.loadImage(context, item.iAnswerImg, 0.1f, false).into(holder.smallVoteImage)
            holder.smallVoteImage.visibility = View.VISIBLE
        } else {
            holder.smallVoteImage.visibility = View.GONE
            holder.smallVoteImage.isEnabled = false
        }
        var iText: String? = item?.iAnswerInfo
        // When the flag is 1, null text becomes empty; if decoding throws, the error is logged and
        // the still-encoded text is shown as-is.
        if (item.iIsEncode == 1) {
            if (iText==null){
                iText=""
            }else{
                Log.d("commonUtil", "aBase64String $iText")
                // encoded answers are URL-safe Base64 without line wraps
                try {
                    val decoded = Base64.decode(iText, Base64.URL_SAFE or Base64.NO_WRAP)
                    iText = String(decoded, Charset.forName("utf-8"))
                } catch (e: Exception) {
                    Log.e("commonUtil", "base64decode wrong", e)
                }
            }
        }
        holder.smallVoteText.text = iText
        ImageLoader.loadImage(context, item.iTopicImg, 0.1f, false).into(holder.titleVoteImage)
        holder.titleVoteText.text = item?.iPostQuestion
        // The topic date is shown as a relative "time ago" string rather than an absolute time.
        holder.titleVoteTime.text = TimeUtil.getTimeAgo(item!!.iDate)

        // Both listeners capture the position and item of this bind, and both report the same
        // click to the callback.
        holder.titleVoteLayout.setOnClickListener {
            itemListener?.onItemClick(position, item)
        }
        holder.smallVoteLayout.setOnClickListener {
            itemListener?.onItemClick(position, item)
        }
    }

    /**
     * Looks up every row view once and applies scaled sizes, margins and text sizes here, so
     * binding only has to set content and visibility.
     */
    inner class OpinionViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var titleVoteLayout: View
        var titleVoteImage: ImageView
        var titleVoteText: TextView
        var titleVoteTime: TextView
        var titleDgIcon: ImageView

        var smallVoteLayout: View
        var smallVoteImage: ImageView
        var smallVoteText: TextView

        init {
            titleVoteLayout = convertView.findViewById(R.id.titleVoteLayout)
            layoutHelper.setMarginsScaled(titleVoteLayout, -1, 30, -1, -1)

            titleVoteImage = convertView.findViewById(R.id.titleVoteImage)
            layoutHelper.setViewSize(titleVoteImage, 80, 80)

            titleVoteText = convertView.findViewById(R.id.titleVoteText)
            layoutHelper.setMarginsScaled(titleVoteText, 15, -1, -1, -1)
            layoutHelper.setScaledTextSize(titleVoteText, 28f)
            titleVoteText.minHeight = layoutHelper.scale(85)

            titleVoteTime = convertView.findViewById(R.id.titleVoteTime)
            layoutHelper.setScaledTextSize(titleVoteTime, 25f)
            layoutHelper.setMarginsScaled(titleVoteTime, -1, 5, -1, -1)
            titleVoteTime.minHeight = layoutHelper.scale(35)

            titleDgIcon = convertView.findViewById(R.id.titleDgIcon)
            layoutHelper.setViewSize(titleDgIcon, 32, 32)
            layoutHelper.setMarginsScaled(titleDgIcon, -1, 5, 15, -1)
            // The checkmark drawable is set once per holder; binding only toggles its visibility.
            layoutHelper.setDrawableBackground(context!!, titleDgIcon, R.drawable.checkmark)

            smallVoteLayout = convertView.findViewById(R.id.smallVoteLayout)
            layoutHelper.setMarginsScaled(smallVoteLayout, -1, 10, -1, -1)

            smallVoteImage = convertView.findViewById(R.id.smallVoteImage)
            layoutHelper.setViewSize(smallVoteImage, 80, 80)
            layoutHelper.setMarginsScaled(smallVoteImage, -1, 15, 15, -1)

            smallVoteText = convertView.findViewById(R.id.smallVoteText)
            layoutHelper.setScaledTextSize(smallVoteText, 25f)
            layoutHelper.setMarginsScaled(smallVoteText, 15, 15, 15, -1)
            smallVoteText.minHeight = layoutHelper.scale(80)

            // The bottom spacer and divider are not kept as fields because they are only sized
            // here and never touched during binding.
            val bottomMargin = convertView.findViewById<View>(R.id.bottommargin)
            layoutHelper.setViewSize(bottomMargin, -1, 15)

            val divider = convertView.findViewById<View>(R.id.divider)
            layoutHelper.setMarginsScaled(divider, -1, 25, -1, -1)
            layoutHelper.setViewSize(divider, -1, 2)
        }
    }
}
