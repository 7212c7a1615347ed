/*
 * Shows a grid of avatar choices split into category title rows, backed by a list of
 * DefaultAvaItem whose iType picks the row kind: 0 makes an avatar cell and any other value makes
 * a title. getItemViewType passes iType through, onCreateViewHolder turns it into an ItemHolder or
 * a TitleHolder, and onBindViewHolder fills that holder from the same list index. Tapping an
 * avatar toggles its isSelected flag in the shared list, rebinds that cell so its check badge
 * shows or hides, then tells the listener. The RecyclerView must already use a GridLayoutManager
 * when the adapter is attached.
 */
package app.avatar

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.ViewUtil
import app.image.ImageLoader
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData

/**
 * items may be null; getItemCount then reports 0, so the binding and view type methods are not
 * asked for any position.
 */
class AvatarAdapter(
        private var context: Context?,
        private var items: ArrayList<ContentData.DefaultAvaItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val layoutHelper: ViewUtil = ViewUtil(context)

    /**
     * Optional receiver of selection toggles; while it is null, taps still toggle the flag but
     * nobody is told.
     */
    var listener: OnItemSelectListener? = null

    /**
     * Holder for category rows, built on the platform simple_list_item_1 layout, whose single
     * TextView has the id text1.
     */
    inner class TitleHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var label: TextView = convertView.findViewById(android.R.id.text1)

        init {
            label.minHeight = layoutHelper.scale(120)
            layoutHelper.setScaledTextSize(label, 28f)
            layoutHelper.setPaddingScaled(label, 32, 10, 32, 10)
            label.setTextColor(Color.parseColor("#B4B4B4"))
        }
    }

    inner class ItemHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val imageBg: View = convertView.findViewById(R.id.iv_img_bg)
        val image: ImageView = convertView.findViewById(R.id.iv_img)
        val checkView: TextView = convertView.findViewById(R.id.iv_check)

        init {
            layoutHelper.setViewSize(imageBg, 160, 160)
            // Resource id 0 clears any background the layout gave the frame around the image.
            imageBg.setBackgroundResource(0)

            layoutHelper.setViewSize(image, 150, 150)

            layoutHelper.setDrawableBackground(context!!, checkView, R.drawable.pink_round)
            layoutHelper.setViewSize(checkView, 36, 36)
            layoutHelper.setScaledTextSize(checkView, 20f)
            // The badge text stays "1" for every item; only its visibility changes, in
            // onBindViewHolder.
            checkView.text = "1"
        }
    }


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The cast throws if the list uses any other layout manager.
        val gridManager: GridLayoutManager = recyclerView.layoutManager as GridLayoutManager
        // category rows span the whole grid width
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Example: with spanCount 4, a row whose iType is 1 takes all 4 columns and sits on
            // its own line, while avatar rows take 1 column each, four to a line.
            override fun getSpanSize(position: Int): Int {
                return if (items!![position].iType == 1) gridManager.spanCount else 1
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, childPosition: Int) {
        val item: ContentData.DefaultAvaItem = items!![childPosition]
        if (item.iType == 0) {
            val holder: ItemHolder = viewHolder as ItemHolder
            ImageLoader.loadImage(context, item.iAvatar, true).into(holder.image)
            if (item.isSelected)
                holder.checkView.visibility = View.VISIBLE
            else
                holder.checkView.visibility = View.GONE

            // The bound index is written into the item and also tagged on the frame, so the click
            // handler can find which row the tapped frame belongs to.
            item.childPosition = childPosition
            holder.imageBg.setTag(R.id.iv_img_bg, childPosition)
            holder.imageBg.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The index comes from the tag set at bind time. notifyItemChanged rebinds
                    // only this row, so the badge visibility follows the toggled flag.
                    val position: Int = holder.imageBg.getTag(R.id.iv_img_bg) as Int
                    val item: ContentData.DefaultAvaItem = items!![position]
                    item.isSelected = !item.isSelected
                    notifyItemChanged(position)

                    // The listener runs after the toggle, so item.isSelected already holds the new
                    // state.
                    if (listener != null) {
                        listener?.onItemSelected(position, item)
                    }
                }

            })
        } else {
            val holder: TitleHolder = viewHolder as TitleHolder
            holder.label.text = item.iCategoryName
        }
    }

    override fun getItemCount(): Int {
        return if (items == null) 0 else items!!.size
    }

    /**
     * Ids are plain positions, so a row's id changes whenever rows before it are added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return items!![position].iType.toInt()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any view type other than 0 gets a title row.
        if (viewType == 0) {
            val root: View = LayoutInflater.from(context).inflate(
                    R.layout.item_default_ava, viewGroup, false
            )
            holder = ItemHolder(root)
        } else {
            val root: View = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_list_item_1, viewGroup, false
            )
            holder = TitleHolder(root)
        }
        return holder
    }

    interface OnItemSelectListener {
        fun onItemSelected(position: Int, item: ContentData.DefaultAvaItem)
    }

}
