/*
 * Displays a list of reason strings and reports a tapped row through IndexedCallback.onItemClick
 * with its position and text. The strings are copied into the adapter's own list at construction.
 * The row whose text equals the given selected reason is drawn in a lighter grey than the others.
 * Each position gets its own view type.
 */
package app.vote.home

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.util.IndexedCallback
import app.util.ViewUtil

import com.wt.vote.R

import java.util.ArrayList

/**
 * 原因列表 Adapter
 */
class ReasonAdapter(
    context: Context?,
    datas: ArrayList<String>,
    listener: IndexedCallback<String>?,
    selReason: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var dataList = ArrayList<String>()
    var itemListener: IndexedCallback<String>? = null
    var mContext: Context? = null
    var selectedReason: String = ""


    /**
     * Copies datas into a fresh dataList, so later changes to the caller's list do not show here,
     * and stores selReason for the comparison made at bind time.
     */
    init {
        mContext = context
        selectedReason = ""
        dataList = ArrayList()
        itemListener = listener
        selectedReason = selReason
        dataList.clear()
        datas?.let {
            dataList.addAll(it)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returning the position as the view type gives every row its own type, so RecyclerView reuses
     * a holder only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(mContext)
        val itemView =
            inflater.inflate(R.layout.content_show_reason_list_item, viewGroup, false)
        return ReasonViewHolder(itemView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val voteViewHolder = viewHolder as ReasonViewHolder
        val itemData =
            dataList[position]
        voteViewHolder.descriptionView.text = itemData
        // The match is exact and case-sensitive; the selected reason gets #B4B4B4 and every other
        // row #3B3B3B, with both branches setting a colour so no earlier colour remains.
        if (itemData.equals(selectedReason,false)){
            voteViewHolder.descriptionView.setTextColor(Color.parseColor("#B4B4B4"))
        }else{
            voteViewHolder.descriptionView.setTextColor(Color.parseColor("#3B3B3B"))
        }

        // Position and text are captured at bind time and reported through onItemClick, which
        // serves as the row-click callback.
        voteViewHolder.itemLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (itemListener != null) {
                    itemListener!!.onItemClick(position, itemData)
                }
            }
        })
    }

    /**
     * Looks up the row views once per holder and sizes them in scaled units through ViewUtil,
     * using the adapter's mContext.
     */
    internal inner class ReasonViewHolder(convertView: View) :
        RecyclerView.ViewHolder(convertView) {
        lateinit var itemLayout: View
        lateinit var descriptionView: TextView

        init {
            val viewUtil =
                ViewUtil(mContext)
            itemLayout = convertView.findViewById(R.id.reasonItemLayout)
            viewUtil.setViewSize(itemLayout, -1, 100)
            viewUtil.setMarginsScaled(itemLayout, -1, 2, -1, -1)
            descriptionView = convertView.findViewById(R.id.reasonItemDescriTv)
            viewUtil.setScaledTextSize(descriptionView, 28.0f)
            viewUtil.setMarginsScaled(descriptionView, 30, -1, -1, -1)

            val icon = convertView.findViewById<ImageView>(R.id.reasonItemNextIcon)
            viewUtil.setMarginsScaled(icon, -1, -1, 30, -1)
            viewUtil.setViewSize(icon, 46, 46)
        }
    }
}
