/*
 * Opens ImagePreviewDialog over DetailCommentPage.topImgDatas at the index held in the clicked
 * view's tig_img tag; views without that tag are ignored.
 */
package app.comment

import android.view.View
import app.ui2.ImagePreviewDialog
import com.wt.vote.R

class ImageClickListener(postDetailFragment: DetailCommentPage) : View.OnClickListener {


    val owner: DetailCommentPage = postDetailFragment


    override fun onClick(v: View) {

        if (null == v.getTag(R.id.tig_img)) {
            return

        }
        val id = v.getTag(R.id.tig_img) as Int


        val imagePreviewDialog: ImagePreviewDialog = ImagePreviewDialog(owner.getContext(), "", owner.topImgDatas, id)
        imagePreviewDialog.show()
    }


}
