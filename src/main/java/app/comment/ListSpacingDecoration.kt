/*
 * Sets horizontal offsets for ShareAdapter's avatar row. The first item gets a scaled left margin
 * of 20, or 0 when the list holds at most one item, and every later item gets edgeSpacing;
 * ShareAdapter passes a negative value, so the avatars overlap.
 */
package app.comment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ListSpacingDecoration(val owner: ShareAdapter, private val itemCount: Int, private val edgeSpacing: Int) : RecyclerView.ItemDecoration() {


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val itemPosition = parent.getChildAdapterPosition(view)

        if (0 == itemPosition) {


            if (itemCount <= 1) {
                outRect.left = 0
            } else {
                outRect.left = owner.viewSizer.scale(20)
            }


        } else {

            outRect!!.left = edgeSpacing

        }

        outRect!!.top = 0
        outRect!!.right = 0
        outRect!!.bottom = 0
    }
}
