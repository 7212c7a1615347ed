/*
 * A centered AlertDialog that shows the dialog_findpwd_error layout with the WarnDialog window
 * animation. It sizes its container, button area, icon and text through ViewUtil, and can be
 * dismissed with Back or by touching outside it.
 */
package app.findpwd

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtil
import com.wt.vote.R

class WarnDialog(context: Context) : AlertDialog(context) {
    private lateinit var mUtil_ui: ViewUtil

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewUtil needs the dialog's context, so it is created here before any sizing calls.
        mUtil_ui = ViewUtil(context)
        setContentView(R.layout.dialog_findpwd_error)
        // The gravity and animation are applied only when the dialog has a window. The view
        // lookups below run either way.
        if (window != null) {
            window!!.setGravity(Gravity.CENTER)//显示在屏幕中央
            window!!.setWindowAnimations(R.style.WarnDialogAnimation)
        }

        val rootView = findViewById<View>(R.id.error_dialog_container)
        // The container is scaled to a width of 550 and fills its parent vertically.
        mUtil_ui.setViewSize(rootView, 550, ViewGroup.LayoutParams.MATCH_PARENT)
        val bomMarView = findViewById<View>(R.id.error_dialog_button_container)
        mUtil_ui.setViewSize(bomMarView, -1, 50)
        val loginWarnIconImv = findViewById<ImageView>(R.id.error_dialog_icon)
        mUtil_ui.setViewSize(loginWarnIconImv, 70, 70)
        mUtil_ui.setMarginsScaled(loginWarnIconImv, -1, 50, -1, -1)
        val descriTv = findViewById<TextView>(R.id.error_dialog_button)
        mUtil_ui.setScaledTextSize(descriTv, 28f)
        mUtil_ui.setMarginsScaled(descriTv, -1, 15, -1, -1)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
    }
}
