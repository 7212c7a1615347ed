/*
 * Feeds a fixed row of five cells, each built from the share_item layout with an icon, a caption
 * and a nested avatar list. Position alone decides a cell's content, and each position is its own
 * view type. Cell 0 shows the viewers' avatars, or a default head, with the voteCount caption;
 * cell 1 has a vote icon that updateVoteNum highlights; cell 2 has an icon that setChosen
 * highlights; cells 3 and 4 have fixed icons and captions. The two setters redraw only their own
 * cell, while assigning scanUsers or voteCount redraws nothing by itself. A tap on any cell
 * reports its position to the listener.
 */
package app.comment

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util.IndexedCallback
import app.util.ViewUtil
import app.util2.CommonHelper
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.util.ArrayList

class ShareAdapter(context: Context?, listener: IndexedCallback<Int>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context? = null

    /**
     * A null or empty list makes cell 0 show the default head image instead of the avatar list.
     */
    var scanUsers: ArrayList<ContentData.ScanUserItem>? = null

    private var voteNum: String = "0"

    /**
     * Caption number for cell 0, separate from voteNum, which cell 1 shows.
     */
    var voteCount: String = "0"

    private var voted: Boolean = false

    private var chosen: Boolean = false

    /**
     * Also used by ListSpacingDecoration to size the first avatar's margin.
     */
    val viewSizer: ViewUtil

    private val listener: IndexedCallback<Int>?


    init {

        this.listener = listener

        this.context = context

        viewSizer = ViewUtil(this.context)

    }

    inner class ShareViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

        val rootView: View
        var iconView: ImageView
        var descriptionView: TextView
        val avatarList: RecyclerView

        init {

            rootView = convertView.findViewById<View>(R.id.detailShareItemRootView)

            iconView = convertView.findViewById<ImageView>(R.id.detailShareItemIconImv)

            viewSizer.setViewSize(iconView, 58, 58)

            descriptionView = convertView.findViewById<TextView>(R.id.detailShareItemDescriTv)

            viewSizer.setViewSize(descriptionView, 120, 60)

            viewSizer.setScaledTextSize(descriptionView, 25f)

            avatarList = convertView.findViewById<RecyclerView>(R.id.detailShareAvaListView)

            // The avatar list inside each cell scrolls horizontally.
            avatarList.setLayoutManager(LinearLayoutManager(null, androidx.recyclerview.widget.OrientationHelper.HORIZONTAL, false))
        }
    }


    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ShareViewHolder

        // Because the view type equals the position, a holder is never rebound to a different
        // cell, but each branch still sets both visibilities.
        when (position) {

            3 -> {
                holder.iconView.visibility = View.VISIBLE

                holder.avatarList.visibility = View.GONE

                holder.iconView.setBackgroundResource(R.drawable.ic_nice)

                holder.descriptionView.text = context!!.getString(R.string.text6)

            }
            2 -> {
                holder.iconView.visibility = View.VISIBLE

                holder.avatarList.visibility = View.GONE

                holder.iconView.setBackgroundResource(if (chosen) R.drawable.share_higlight else R.drawable.share_ic)

                holder.descriptionView.text = context!!.getString(R.string.vote_text157)
            }

            1 -> {
                holder.iconView.visibility = View.VISIBLE

                holder.avatarList.visibility = View.GONE

                holder.iconView.setBackgroundResource(if (voted) R.drawable.vote_higlight else R.drawable.vote_ic)

                holder.descriptionView.text = context!!.getString(R.string.text7, voteNum)
            }

            0 -> {

                if (scanUsers != null && scanUsers!!.size != 0) {
                    holder.iconView.visibility = View.GONE

                    holder.avatarList.visibility = View.VISIBLE

                    // A new UserAvatarAdapter is built on every bind of cell 0, so it always
                    // reflects the current scanUsers.
                    val userAvatarAdapter = UserAvatarAdapter(context, scanUsers)

                    holder.avatarList.setAdapter(userAvatarAdapter)

                    // The old spacing is removed before the new one is added; otherwise every
                    // rebind would stack another offset, turning a -25 overlap into -50.
                    if (holder.avatarList.getItemDecorationCount() > 0) {

                        holder.avatarList.removeItemDecoration(holder.avatarList.getItemDecorationAt(0))
                    }

                    holder.avatarList.addItemDecoration(ListSpacingDecoration(this, scanUsers!!.size, - viewSizer.scale(25)))

                } else {
                    holder.iconView.visibility = View.VISIBLE

                    holder.avatarList.visibility = View.GONE

                    ImageLoader.loadCircular(context).load(R.drawable.ic_default_headimg).into(holder.iconView)
                }

                holder.descriptionView.text = context!!.getString(R.string.text13, voteCount)

            }

            4 -> {
                holder.iconView.visibility = View.VISIBLE

                holder.avatarList.visibility = View.GONE

                holder.iconView.setBackgroundResource(R.drawable.ic_more)

                holder.descriptionView.text = context!!.getString(R.string.vote_text178)
            }
        }


        holder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both listener arguments receive the cell position; the click listener is
                // recreated on every bind.
                if (listener != null) listener!!.onItemClick(position, position)
            }
        })

    }

    fun setChosen(chosen: Boolean) {

        this.chosen = chosen
        // Only cell 2 depends on chosen, so only that cell is redrawn.
        notifyItemChanged(2)
    }


    fun updateVoteNum(voteNum: String, voted: Boolean) {
        this.voteNum = voteNum
        this.voted = voted
        // Only cell 1 shows voteNum and voted, so only that cell is redrawn.
        notifyItemChanged(1)
    }

    override fun getItemCount(): Int {
        // The cell count is always 5, whatever data is set.
        return 5
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var view = CommonHelper.inflateView(context, R.layout.share_item, viewGroup, false,
                "LayoutInflater.from(mCon\u2026e_item, viewGroup, false)")

        // inflateView returns a nullable view, and a null one throws here.
        return ShareViewHolder(view!!)
    }
}
