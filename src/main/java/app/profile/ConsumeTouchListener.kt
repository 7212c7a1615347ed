/*
 * Touch listener that reports every touch event as handled, whatever the view.
 */
package app.profile

import android.view.MotionEvent
import android.view.View

object ConsumeTouchListener : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
