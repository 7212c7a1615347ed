/*
 * Shows a menu of one or two stacked buttons anchored to the bottom of the screen, using the
 * DialogAnimation window style. The button texts are stored at construction and applied in
 * onCreate, where ViewUtil sizes every view. A click dismisses the menu and then tells the
 * listener which button was pressed; without a listener, the click only closes the menu.
 */
package app.ui2

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import app.util.ViewUtil
import com.wt.vote.R

class MenuDialog(
    context: Context,
    private val firstButtonText: String?,
    private val secondButtonText: String?
) : AlertDialog(context) {
    interface MenuClickListener {
        fun onFirstButtonClick()
        fun onSecondButtonClick()
    }

    private lateinit var screenUtil: ViewUtil
    var listener: MenuClickListener? = null

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.btn_1 -> {
                dismiss()
                if (listener != null) {
                    listener!!.onFirstButtonClick()
                }
            }

            R.id.btn_2 -> {
                dismiss()
                if (listener != null) {
                    listener!!.onSecondButtonClick()
                }
            }
        }
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        screenUtil = ViewUtil(context)
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_menu, null))

        val container = findViewById<View>(R.id.container)
        container.setBackgroundResource(R.drawable.dialog_menu_background)
        // The container spans the full screen width reported by ViewUtil, unlike the fixed
        // 500-wide buttons inside it.
        screenUtil!!.setSize(container, screenUtil!!.screenWidth, -1)

        val bomMarView = findViewById<View>(R.id.btn_bottom_margin)
        screenUtil!!.setViewSize(bomMarView, -1, 50)

        val btn1 = findViewById<Button>(R.id.btn_1)
        screenUtil!!.setViewSize(btn1, 500, 95)
        screenUtil!!.setMarginsScaled(btn1, -1, 50, -1, -1)
        btn1.setBackgroundResource(R.drawable.common_lightstroke_btn_drawable)
        screenUtil!!.setScaledTextSize(btn1, 28f)
        btn1.text = this.firstButtonText
        btn1.setTextColor(Color.BLACK)
        btn1.setOnClickListener(clickListener)

        val btn2 = findViewById<Button>(R.id.btn_2)
        // A null or empty second text hides btn_2 and skips its setup, so it gets no click
        // listener. A text of only spaces still shows the button, because isEmpty does not trim.
        if (TextUtils.isEmpty(this.secondButtonText)) {
            btn2.visibility = View.GONE
        } else {
            screenUtil!!.setViewSize(btn2, 500, 95)
            btn2.setBackgroundResource(R.drawable.common_lightstroke_btn_drawable)
            screenUtil!!.setScaledTextSize(btn2, 28f)
            screenUtil!!.setMarginsScaled(btn2, -1, 32, -1, -1)
            btn2.text = this.secondButtonText
            btn2.setTextColor(Color.BLACK)
            btn2.setOnClickListener(clickListener)
        }

        // Unlike the alert dialog, tapping outside or pressing back closes the menu without
        // calling either listener method.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val window = getWindow()
        // getWindow may return null, so gravity and the animation are set only when a window
        // exists.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.DialogAnimation)
        }
    }
}
