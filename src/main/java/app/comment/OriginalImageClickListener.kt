/*
 * Opens ImagePreviewDialog on a copy of PostDetailFragment's postDetail.iOriginalImage list,
 * starting at the index in the clicked view's tig_img tag. Untagged views are ignored, and
 * postDetail must already be set.
 */
package app.comment

import android.view.View
import app.ui2.ImagePreviewDialog
import com.wt.vote.R
import java.util.ArrayList

class OriginalImageClickListener(mainMsgFragment: PostDetailFragment) : View.OnClickListener {


    val owner: PostDetailFragment = mainMsgFragment


    override fun onClick(v: View) {

        if (null==v.getTag(R.id.tig_img)) return
        val id = v.getTag(R.id.tig_img) as Int

        val postDetailRoot= owner.postDetail!!.iOriginalImage

        val imageUrls =  ArrayList<String>(postDetailRoot)

        val imagePreviewDialog: ImagePreviewDialog = ImagePreviewDialog(owner.getContext(), imageUrls, id)
        imagePreviewDialog.show()
    }


}
