/*
 * Shows a bottom sheet dialog that lists four share targets and can also show a report button.
 * onCreate lays out the sheet, builds the adapter and wires the clicks. Each row click reaches the
 * private item callback with its position. That callback dismisses the dialog and forwards the
 * click to the matching ShareCallback method. The report button also dismisses the dialog, then
 * calls onReportClick.
 */
package app.comment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.IndexedCallback
import app.util.ViewUtil
import com.wt.vote.R

//分享
class ShareDialog(context: Context, private val showReport: Boolean) : AlertDialog(context) {
    private lateinit var hostContext: Context
    private lateinit var uiUtil: ViewUtil
    private var statusBarHeight: Int = 0

    /**
     * Set this before the user can click; while it is null, clicks still dismiss the dialog but
     * notify no one.
     */
    var listener: ShareCallback? = null

    interface ShareCallback {
        fun onFirstItemClick()
        fun onSecondItemClick()
        fun onThirdItemClick()
        fun onFourthItemClick()
        fun onReportClick()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // hostContext must be assigned before ShareAdapter is built, because the adapter's own
        // ViewUtil reads it when constructed and the lateinit would throw otherwise.
        hostContext = context
        uiUtil = ViewUtil(context)
        // Despite its name, this holds uiUtil.screenWidth, and it is passed as the first size
        // argument for the root view below.
        statusBarHeight = uiUtil.screenWidth

        setContentView(R.layout.layout_share)
        val window = window
        if (null != window) {
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.dialog_anim)
            // The sheet is as wide as the screen, so the window keeps no side padding.
            window.decorView.setPadding(0, 0, 0, 0)
        }
        val contentView = findViewById<View>(R.id.root)!!
        contentView.setBackgroundResource(R.drawable.drawable_share_root)
        uiUtil.setSize(contentView, statusBarHeight, ViewGroup.LayoutParams.MATCH_PARENT)

        val titleHeader = findViewById<View>(R.id.view_title)!!
        uiUtil.setViewSize(titleHeader, ViewGroup.LayoutParams.MATCH_PARENT, 80)

        val titleText = findViewById<TextView>(R.id.text_title)!!
        uiUtil.setScaledTextSize(titleText, 28.0f)
        uiUtil.setMarginsScaled(titleText, 32, 50, -1, -1)

        val recycler = contentView.findViewById<RecyclerView>(R.id.list_share)
        uiUtil.setMarginsScaled(recycler, -1, 32, -1, 5)
        // itemListener is already set when this runs, since property initializers declared further
        // down run at construction, before onCreate.
        val adapter = ShareAdapter(itemListener)
        recycler.adapter = adapter

        val reportButton = findViewById<Button>(R.id.btn_report)!!
        if (showReport) {
            uiUtil.setViewSize(reportButton, 350, 85)
            uiUtil.setMarginsScaled(reportButton, -1, 50, -1, -1)
            reportButton.setOnClickListener(reportClickListener)
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes up no space in the sheet.
            reportButton.visibility = View.GONE
        }

        // Tapping outside the sheet or pressing back closes it without calling any ShareCallback
        // method.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
    }

    private val reportClickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.btn_report -> {
                // The dialog is dismissed before the callback, so the callback runs while the
                // sheet is already closing.
                dismiss()
                listener?.onReportClick()
            }
        }
    }

    inner class ShareAdapter(private var itemListener: IndexedCallback<Int>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val uiUtil: ViewUtil = ViewUtil(hostContext)

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getItemCount(): Int {
            // Fixed at four rows, matching the four branches in onBindViewHolder and the four row
            // callbacks in itemListener.
            return 4
        }

        override fun getItemViewType(i: Int): Int {
            // Each position is its own view type, so a holder built for one row is never rebound
            // to a different row.
            return i
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ShareViewHolder {
            val view = LayoutInflater.from(hostContext).inflate(R.layout.item_share, viewGroup, false)
            return ShareViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as ShareViewHolder
            // A position outside 0 to 3 would keep the holder's previous icon and text; with four
            // items this cannot happen.
            when (position) {
                0 -> {
                    holder.iconImage.setBackgroundResource(R.drawable.ic_wechat)
                    holder.descriptionText.text = hostContext.getString(R.string.share_to_wechat)
                }
                second -> {
                    holder.iconImage.setBackgroundResource(R.drawable.ic_moment)
                    holder.descriptionText.text = hostContext.getString(R.string.share_to_wechat_moment)
                }
                third -> {
                    holder.iconImage.setBackgroundResource(R.drawable.ic_image)
                    holder.descriptionText.text = hostContext.getString(R.string.share_to_album)
                }
                forth -> {
                    holder.iconImage.setBackgroundResource(R.drawable.ic_link)
                    holder.descriptionText.text = hostContext.getString(R.string.share_link)
                }
            }
            holder.itemRoot.setOnClickListener {
                // The bound position is sent as both arguments, and itemListener reads only the
                // first.
                if (null != itemListener) { itemListener!!.onItemClick(position, position) }
            }
        }

        inner class ShareViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
            val itemRoot: View
            val iconImage: ImageView
            val descriptionText: TextView

            init {
                itemRoot = convertView.findViewById<View>(R.id.root_item)!!
                val layoutParams = itemRoot.layoutParams
                // Makes the row root fill the list's width, whatever width the item layout
                // declares.
                layoutParams.width = ViewGroup.MarginLayoutParams.MATCH_PARENT
                itemRoot.layoutParams = layoutParams

                iconImage = convertView.findViewById<ImageView>(R.id.image_icon)
                uiUtil.setViewSize(iconImage, 65, 65)
                iconImage.visibility = View.VISIBLE

                descriptionText = convertView.findViewById<TextView>(R.id.text_description)
                uiUtil.setViewSize(descriptionText, 120, 60)
                uiUtil.setScaledTextSize(descriptionText, 25.0f)

                val subHeader = convertView.findViewById<RecyclerView>(R.id.view_item)
                // The nested list in the item layout is hidden, so each row shows only its icon
                // and its text.
                subHeader.visibility = View.GONE
            }
        }
    }

    /**
     * These row positions are shared by onBindViewHolder and itemListener, so both map positions
     * to entries the same way.
     */
    private val second = 1
    private val third = 2
    private val forth = 3

    /**
     * Row clicks arrive through onItemClick with the row position as the first argument.
     * Positions 0 to 3 map to the first through fourth callbacks, and any other value is ignored.
     */
    private val itemListener = object : IndexedCallback<Int> {
        // Left empty because this dialog reacts only to onItemClick.
        override fun onUserClick(i: Int, o: Int) { }
        override fun onItemClick(i: Int, o: Int) {
            if (i == 0) {
                dismiss()
                listener?.onFirstItemClick()
            } else if (i == second) {
                dismiss()
                listener?.onSecondItemClick()
            } else if (i == third) {
                dismiss()
                listener?.onThirdItemClick()
            } else if (i == forth) {
                dismiss()
                dismiss()
                listener?.onFourthItemClick()
            }
        }
    }
}
