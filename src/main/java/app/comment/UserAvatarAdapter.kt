/*
 * Lists one avatar per entry of scanUsers and is used in ShareAdapter's first cell. Each holder
 * sizes its image as a square whose side is a share of the screen width. Each bind trims
 * characters with codes up to 32 from both ends of the user's image URL and shows the default head
 * when fewer than five characters remain; otherwise it loads the untrimmed URL. A null scanUsers
 * gives an empty list.
 */
package app.comment

import android.content.Context
import android.graphics.Bitmap
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.image.ImageLoader
import app.util2.CommonHelper
import com.bumptech.glide.RequestBuilder
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.apiUtil.ContentData
import java.util.ArrayList

class UserAvatarAdapter(context: Context?, scanUsers: ArrayList<ContentData.ScanUserItem>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Shared with the caller's list, not copied; null gives zero items.
     */
    var scanUsers: ArrayList<ContentData.ScanUserItem>? = null
    var context: Context? = null

    init {

        this.scanUsers = scanUsers

        this.context = context
    }

    inner class AvatarHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {

        var avatarView: ImageView = convertView.findViewById<ImageView>(R.id.simpleItemImv)

        init {

            val metrics: DisplayMetrics

            // Without a context, the application's display metrics are used, so sizing still
            // works.
            if (null == context) {
                metrics = MyApplication.instance.resources.displayMetrics
            } else {
                metrics = context!!.resources.displayMetrics
            }
            val width = metrics.widthPixels
            val pa = avatarView.layoutParams
            // The multiplication happens before the integer division, so a 1080-pixel-wide screen
            // gives 62640 / 720 = 87 pixels; width and height are equal, keeping the image square.
            pa.height = width * 58 / 720
            pa.width = width * 58 / 720
            avatarView.layoutParams = pa
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {

        val holder = viewHolder as AvatarHolder

        val scanUserItem = scanUsers!![position]

        val bitmapTypeRequest: RequestBuilder<Bitmap>

        val text = scanUserItem.iUserImg

        // A null URL goes straight to loadImage without the length check.
        if (null == text) {

            bitmapTypeRequest = ImageLoader.loadImage(context, scanUserItem.iUserImg, true)

        } else {

            val length = text.length

            var i = 0
            var isWhitespace = false

            var length_tmp = length - 1   //最后一个

            // The first phase moves i forward past leading characters with code up to 32, then the
            // second phase moves length_tmp back past trailing ones. For " ab " this ends with i =
            // 1 and length_tmp = 2, giving "ab"; for an all-blank string, i passes length_tmp and
            // the result is empty.
            while (i <= length_tmp) {
                val match = text[if (isWhitespace == false) i else length_tmp].code <= 32
                if (isWhitespace == false) {

                    if (!match) {
                        isWhitespace = true
                    } else {
                        i++
                    }
                } else {
                    if (!match) {
                        break
                    } else {
                        length_tmp--
                    }
                }
            }

            ///看是不是有使用真实的头像

            var userImgCheck = text.subSequence(i, length_tmp + 1).toString()

            // Fewer than five characters after trimming counts as no real image and loads the
            // default circular head.
            if (userImgCheck.length < 5) {

                bitmapTypeRequest = ImageLoader.loadCircular(context).load(R.drawable.ic_default_headimg)

            } else {

                // The original URL is loaded, not the trimmed copy.
                bitmapTypeRequest = ImageLoader.loadImage(context, scanUserItem.iUserImg, true)
            }
        }
        bitmapTypeRequest.into(holder.avatarView)

    }

    /**
     * 浏览用户的数量
     */

    override fun getItemCount(): Int {
        if (scanUsers == null) {
            return 0
        } else {
            return scanUsers!!.size
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so holders are not shared between positions.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view = CommonHelper.inflateView(context, R.layout.avatar_imv_item, viewGroup, false,
                "LayoutInflater.from(mCon\u2026v_item, viewGroup, false)")

        return AvatarHolder(view)
    }

}
