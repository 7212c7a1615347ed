package app.comment

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Adds topSpacing above every item and no other offset.
 */
internal class TopSpacingDecoration(private val topSpacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        val params = view.layoutParams as RecyclerView.LayoutParams

        params.a()


        outRect!!.set(0, 0, 0, 0)
        outRect!!.set(0, topSpacing, 0, 0)
    }
}

// Swallows every touch event
internal object ConsumeTouchListener : View.OnTouchListener {
    /**
     * Returning true marks every event as handled, so the view's own touch handling never runs.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
