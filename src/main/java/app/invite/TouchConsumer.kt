package app.invite

import android.view.MotionEvent
import android.view.View

// Swallows every touch so the loading overlay blocks the page below it
object TouchConsumer : View.OnTouchListener {
    /**
     * Returning true marks every event as handled, including the initial down event.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        return true
    }
}
