/*
 * Lists ContentData.PostUserItem users, each as a dialog_user_item row with an avatar loaded
 * through ImageLoader beside the user's name. HoldView is built once per inflated row and cached
 * in the view tag. It finds the child views, applies the ViewUtil sizing and hides the row's
 * follow button, so getView only rebinds the avatar and name.
 */
package app.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.image.ImageLoader
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import app.util.ViewUtil

class EditUserAdapter(context: Context) : BaseAdapter() {
    /**
     * Both fields are assigned in init, so they are set before any adapter method runs.
     */
    lateinit var mContext: Context
    lateinit var mData: ArrayList<ContentData.PostUserItem>

    init {
        mContext = context
        mData = ArrayList()
    }

    override fun getCount(): Int {
        return mData.size
    }

    override fun getItem(position: Int): Any {
        return mData.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        val holder: HoldView
        if (convertView == null) {
            view = LayoutInflater.from(mContext)
                .inflate(R.layout.dialog_user_item, parent, false)
            holder = HoldView(view!!)
            view.tag = holder
        } else {
            holder = view!!.tag as HoldView
        }
        val user = mData.get(position)
        // A new load is started on every bind, recycled rows included, using the current user's
        // iAvatarURL.
        ImageLoader.loadImage(mContext, user.iAvatarURL, true)
                .into(holder.avatar)
        holder.nameView.text = user.iUName
        return view
    }

    inner class HoldView(convertView: View) {
        private val viewUtil: ViewUtil = ViewUtil(mContext)
        val avatar: ImageView
        val nameView: TextView

        init {
            val root: View = convertView.findViewById(R.id.userFollowItemView)
            // Resource id 0 clears the row root's background drawable.
            root.setBackgroundResource(0)
            avatar = convertView.findViewById(R.id.userFollowItemAvaImv)
            viewUtil.setViewSize(avatar, 80, 80)

            nameView = convertView.findViewById(R.id.userFollowItemNameTv)
            nameView.setMinHeight(viewUtil.scale(120))
            viewUtil.setScaledTextSize(nameView, 28f)
            viewUtil.setMarginsScaled(nameView, 20, -1, 20, -1)

            //隐藏关注按钮
            val followButton: Button = convertView.findViewById(R.id.userFollowItem_followBtn)
            // GONE rather than INVISIBLE, so the hidden button takes no space in the row.
            followButton.visibility = View.GONE

        }
    }
}
