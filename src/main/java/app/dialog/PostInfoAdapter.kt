/*
 * Drives a RecyclerView of editable ReportItem rows, followed by an add row while there are fewer
 * than maxItems items. Both row kinds use one layout and one InfoViewHolder, and onBindViewHolder
 * shows or hides views to turn a holder into either kind. Typing writes straight into the bound
 * item's info through a per-holder TextWatcher. Setting focusPosition before a rebind makes that
 * row take focus and open the keyboard.
 */
package app.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import com.wt.vote.R
import app.util.Logger
import app.util.ViewUtil

class PostInfoAdapter(@JvmField var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @JvmField var items: MutableList<ReportItem> = ArrayList<ReportItem>()
    /**
     * Caps the list at 5 entries: once items reaches this size, getItemCount drops the add row.
     */
    private var maxItems = 5
    @JvmField var listener: PostInfoListener? = null

    // 需要获取焦点并弹出键盘的item位置，-1表示没有
    @JvmField var focusPosition: Int = -1

    /**
     * Type 1 is the add row, which sits one past the last item. With 3 items, positions 0 to 2 are
     * type 0 and position 3 is type 1.
     */
    override public fun getItemViewType(position: Int): Int {
        if (position == items.size) {
            return 1
        }
        return 0
    }

    override public fun getItemCount(): Int {
        // With 3 items this returns 4, counting the add row; with 5 items it returns 5 and no add
        // row shows.
        if (items.size < maxItems) {
            return items.size + 1
        }
        return items.size
    }

    override public fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.report_item, parent, false)
        val holder = InfoViewHolder(view)
        return holder
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        val holder = viewHolder as InfoViewHolder
        holder.inputView!!.setEnabled(false)
        holder.inputView!!.setEnabled(true)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as InfoViewHolder
        if (getItemViewType(position) == 0) {
            holder.addButton.visibility = View.GONE
            holder.imageView!!.visibility = View.VISIBLE
            holder.deleteButton.let {
                it.visibility = View.VISIBLE
            }
            holder.inputView.visibility = View.VISIBLE
            holder.moveButton.visibility = View.VISIBLE

            val item = items.get(position)
            // Type 1 items load their image from tag and get a working delete button. Other items
            // show the default action image, disable the delete button and use ItemClickListener
            // on the image instead of ShowUrlClickListener.
            if (item.type == 1) {
                ImageLoader.loadImage(context, item.tag, 0.1f, false).into(holder.imageView!!)
                // The row position goes into a view tag under its own id, since each listener is
                // built from the adapter alone and gets no position.
                holder.imageView.setTag(R.id.btn3, position)
                holder.imageView.setOnClickListener(ShowUrlClickListener(this))
                holder.deleteButton.let {
                    it.visibility = View.VISIBLE
                    it.isEnabled = true
                }
                holder.deleteButton.setTag(R.id.btn4, position)
                holder.deleteButton.setOnClickListener(ClearItemClickListener(this))
            } else {
                holder.deleteButton.let {
                    it.visibility = View.INVISIBLE
                    it.isEnabled = false
                }
                ImageLoader.with(context)
                        .load(R.drawable.action_item_default)
                        .into(holder.imageView!!)
                holder.imageView.setTag(R.id.btn3, position)
                holder.imageView.setOnClickListener(ItemClickListener(this))
            }

            holder.moveButton.setTag(R.id.btn2, position)
            holder.moveButton.setOnClickListener(RemoveTagClickListener(this))
            // The ReportItem itself is tagged on the field, so the watcher edits whatever item the
            // holder is bound to at that moment.
            holder.inputView.setTag(R.id.action_info, item)
            // The previous watcher has to be removed before a new one is added. Otherwise watchers
            // would pile up on a recycled holder, and each keystroke would run all of them.
            holder.textWatcher?.let { holder.inputView.removeTextChangedListener(it) }
            holder.textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(editable: Editable) {
                    Logger.info("adapter", "editable.toString()===" + editable.toString())
                    // A missing tag means no item is bound, so the edit is dropped.
                    if (holder.inputView.getTag(R.id.action_info) == null) {
                        return
                    }
                    val item = holder.inputView.getTag(R.id.action_info) as ReportItem
                    item.info = editable.toString()
                }
            }.also { holder.inputView.addTextChangedListener(it) }
            // setText runs after the new watcher is attached, so it fires afterTextChanged once
            // and writes the same info back into the item.
            holder.inputView.setText(item.info)

            // focusPosition works only once: it is reset to -1 after the matching row binds, so
            // later rebinds don't take focus again. The keyboard request is posted 5 ms later
            // through ShowKeyboardRunnable.
            if (focusPosition == position) {
                holder.inputView.requestFocus()
                holder.inputView.postDelayed(ShowKeyboardRunnable(this,holder), 5)
                focusPosition = -1
            }

        } else {
            holder.addButton.visibility = View.VISIBLE
            holder.imageView!!.visibility = View.GONE
            holder.deleteButton!!.let {
                it.visibility = View.GONE
            }
            holder.inputView!!.visibility = View.GONE
            holder.moveButton!!.visibility = View.GONE

            // The add row's position passed here equals items.size.
            holder.addButton.setOnClickListener(AddItemClickListener(this,position))
        }
    }

    internal inner class InfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewUtil: ViewUtil = ViewUtil(context)
        val imageView: ImageView
        val deleteButton: Button
        val inputView: EditText
        val moveButton: Button
        val addButton: Button
        var textWatcher: TextWatcher? = null

        init {
            imageView = itemView.findViewById<ImageView>(R.id.action_image)
            viewUtil!!.setViewSize(imageView, 90, 90)
            viewUtil!!.setMarginsScaled(imageView, 0, 15, 0, 0)

            deleteButton = itemView.findViewById<Button>(R.id.delete_button)
            viewUtil!!.setViewSize(deleteButton, 30, 30)

            inputView = itemView.findViewById<EditText>(R.id.action_info)
            viewUtil!!.setMarginsScaled(inputView, 15, 30, -1, 0)
            viewUtil!!.setScaledTextSize(inputView, 28f)
            viewUtil!!.setMaxLength(inputView, 200)
            viewUtil!!.setPaddingScaled(inputView, 15, 5, 35, 5)
            inputView.setMinHeight(viewUtil!!.scale(80))

            moveButton = itemView.findViewById<Button>(R.id.move_item)
            viewUtil!!.setViewSize(moveButton, 30, 30)

            addButton = itemView.findViewById<Button>(R.id.add_item_button)
            viewUtil!!.setViewSize(addButton, 550, 90)
            viewUtil!!.setMarginsScaled(addButton, 0, 30, 0, 0)

            val divider = itemView.findViewById<View>(R.id.item_divider)
            viewUtil!!.setViewSize(divider, -1, 20)
        }
    }

    interface PostInfoListener {
        fun onItemChanged(position: Int, item: ReportItem?)

        fun onItemFocused(focusView: EditText?, position: Int)
    }


}
