/*
 * Builds an alert with an optional title, a plain or HTML message, and either two buttons or one
 * wide button. The back key and outside touches cannot close it. The constructor only stores the
 * texts. All views are looked up, sized through ViewUtil and filled in onCreate, so they exist
 * only after the dialog is first shown. Each button click dismisses the dialog first and then
 * reports onCancel for the left button, or onConfirm for the right or single button.
 */
package app.ui2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.util.ViewUtil
import com.wt.vote.R

class CommonAlertDialog(
    context: Context,
    // render the message as HTML
    private val useHtml: Boolean,
    private val title: String?,
    private val message: String,
    private val leftButtonText: String?,
    private val rightButtonText: String
) : AlertDialog(context) {
    private val tag = CommonAlertDialog::class.java.simpleName
    private lateinit var screenUtil: ViewUtil
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView

    private lateinit var leftButton: Button
    private lateinit var rightButton: Button

    // one button only
    private lateinit var onlyButton: Button
    /**
     * Read at click time, so it may be assigned after construction; when left null, a click only
     * dismisses the dialog.
     */
    var listener: AlertClickListener? = null

    interface AlertClickListener {
        fun onConfirm()
        fun onCancel()
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.common_alert_leftBtn -> {
                dismiss()
                if (listener != null) {
                    listener!!.onCancel()
                }
            }

            R.id.common_alert_rightBtn -> {
                dismiss()
                listener?.onConfirm()
            }

            R.id.common_alert_onlyBtn -> {
                dismiss()
                listener?.onConfirm()
            }

            else -> {}
        }
    }

    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        screenUtil = ViewUtil(context)
        setContentView(R.layout.dialog_common_alert)
        val container = findViewById<View>(R.id.common_alert_mainView)
        // Widths are fixed numbers handed to ViewUtil: the two 280-wide buttons together match the
        // 560-wide container, as does the 560-wide single button.
        screenUtil!!.setViewSize(container, 560, -1)
        container.setBackgroundResource(R.drawable.common_shadow_drawable)
        titleView = findViewById<TextView>(R.id.common_alert_titleTv)
        screenUtil!!.setViewSize(titleView, 500, -1)
        screenUtil!!.setScaledTextSize(titleView, 36f)
        descriptionView = findViewById<TextView>(R.id.common_alert_descriTv)
        screenUtil!!.setViewSize(descriptionView, 500, -1)
        leftButton = findViewById<Button>(R.id.common_alert_leftBtn)
        screenUtil!!.setViewSize(leftButton, 280, 100)
        screenUtil!!.setScaledTextSize(leftButton, 28f)
        leftButton!!.setBackgroundResource(R.drawable.common_tricolor_drawable)
        leftButton!!.setOnClickListener(clickListener)
        rightButton = findViewById<Button>(R.id.common_alert_rightBtn)
        screenUtil!!.setViewSize(rightButton, 280, 100)
        screenUtil!!.setScaledTextSize(rightButton, 28f)
        rightButton!!.setBackgroundResource(R.drawable.common_setting_drawable)
        rightButton!!.setOnClickListener(clickListener)

        onlyButton = findViewById<Button>(R.id.common_alert_onlyBtn)
        screenUtil!!.setViewSize(onlyButton, 560, 100)
        screenUtil!!.setScaledTextSize(onlyButton, 28f)
        onlyButton!!.setBackgroundResource(R.drawable.common_no_frame_btn_drawable)
        onlyButton!!.setOnClickListener(clickListener)
        // A title counts only if it is non-null and not blank. For example, a title of spaces
        // hides the title view and gives the message larger text (30 instead of 28) and 50 top and
        // bottom margins to fill the space.
        if (!TextUtils.isEmpty(title) && title!!.trim().length > 0) {
            titleView!!.visibility = View.VISIBLE
            titleView!!.text = title
            screenUtil!!.setMarginsScaled(titleView, -1, 20, -1, -1)
            titleView!!.minHeight = screenUtil!!.scale(100)
            descriptionView!!.minHeight = screenUtil!!.scale(50)
            screenUtil!!.setScaledTextSize(descriptionView, 28f)
            screenUtil!!.setMarginsScaled(descriptionView, -1, 5, -1, 30)
        } else {
            titleView!!.visibility = View.GONE
            descriptionView!!.minHeight = screenUtil!!.scale(60)
            screenUtil!!.setScaledTextSize(descriptionView, 30f)
            screenUtil!!.setMarginsScaled(descriptionView, -1, 50, -1, 50)
        }
        // With useHtml, markup in message is parsed into styled text; otherwise any tags are shown
        // literally.
        descriptionView!!.text = if (useHtml) Html.fromHtml(message) else message
        // Two buttons appear only when leftButtonText is not blank. Otherwise both are hidden and
        // rightButtonText moves onto the single wide button, so the confirm label is shown in both
        // layouts.
        if (leftButtonText != null && leftButtonText.trim().length > 0) {
            leftButton!!.text = leftButtonText
            rightButton!!.text = rightButtonText
        } else {
            // only one button
            leftButton!!.visibility = View.GONE
            rightButton!!.visibility = View.GONE
            onlyButton!!.visibility = View.VISIBLE
            onlyButton!!.text = rightButtonText
        }
        listener = listener
        // Together these make the user pick a button to close the dialog.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        val window = getWindow()
        window!!.setGravity(Gravity.CENTER)
    }


}
