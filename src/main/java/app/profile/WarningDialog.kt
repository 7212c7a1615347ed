/*
 * Shows a centered warning dialog with a close button, a warning icon and the text passed to the
 * constructor. The text is kept from construction and written into the view only in onCreate, once
 * the layout exists. Every size, margin and text size goes through ViewUtil, built in onCreate
 * from the dialog's context.
 */
package app.profile

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtil
import com.wt.vote.R

class WarningDialog(context: Context, conent: String): AlertDialog(context)
{
    lateinit var description: String
    /**
     * Set only in onCreate, so reading it before the dialog is created throws.
     */
    lateinit var utilUi: ViewUtil

    init
    {
        description = conent
    }


    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        utilUi = ViewUtil(context)

        // Must run before the findViewById calls below, which would otherwise find nothing and
        // throw on the non-null assignments.
        setContentView(R.layout.layout_warning_dialog)
        // 设置布局位置
        window?.apply {
            setGravity(Gravity.CENTER)
            setWindowAnimations(R.style.animRight)  // 添加动画
        }
        val rootView: View = findViewById(R.id.userWarnRelativeRootView)
        utilUi.setViewSize(rootView, 550, -1)

        val bomMarView: View = findViewById(R.id.userWarnBomMarView)
        utilUi.setViewSize(bomMarView, -1, 80)

        val userWarnCloseBtn : Button = this.findViewById(R.id.userWarnCloseBtn)
        utilUi.setViewSize(userWarnCloseBtn, 60, 60)
        utilUi.setDrawableBackground(context, userWarnCloseBtn, R.drawable.icon_close_24)
        // Dismissing here is the button's only action.
        userWarnCloseBtn.setOnClickListener {  this.dismiss() }
        utilUi.setMarginsScaled(userWarnCloseBtn, -1, 15, 30, -1)

        val userWarnIconImv : ImageView = findViewById(R.id.userWarnIconImv)
        utilUi.setViewSize(userWarnIconImv, 70, 70)
        utilUi.setDrawableBackground(context, userWarnIconImv, R.drawable.icon_warning)


        val descriTv : TextView = this.findViewById(R.id.userWarnContentTv)
        utilUi.setViewSize(descriTv, 430, -1)
        utilUi.setScaledTextSize(descriTv, 30f)
        descriTv.letterSpacing = 0.1f
        utilUi.setMarginsScaled(descriTv, -1, 30, -1, -1)

        descriTv.text = description

        // 设置窗口是否可以被取消
        setCanceledOnTouchOutside(true)
        // The back key also closes the dialog.
        setCancelable(true)
    }
}
