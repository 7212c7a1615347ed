/*
 * Same as ImageClickListener, but for CommentDetailFragment: an image tagged with tig_img opens
 * ImagePreviewDialog over that fragment's topImgDatas at the tagged index.
 */
package app.comment

import android.view.View
import app.ui2.ImagePreviewDialog
import com.wt.vote.R

class TopImageClickListener(commentDetailFragment: CommentDetailFragment) : View.OnClickListener {

    val commentDetailFragment: CommentDetailFragment = commentDetailFragment


    override fun onClick(v: View) {

        if (null == v.getTag(R.id.tig_img)) {
            return
        }
        val id = v.getTag(R.id.tig_img) as Int


        val imagePreviewDialog: ImagePreviewDialog = ImagePreviewDialog(commentDetailFragment.getContext(), "", commentDetailFragment.topImgDatas, id)
        imagePreviewDialog.show()
    }


}
