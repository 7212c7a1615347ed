/*
 * Shows a centred alert with a warning icon and a title, then closes itself. onCreate inflates the
 * layout and sizes each part through ViewUtil. It shows the title given to the constructor, or the
 * report_done string when that title is null, empty or blank. The dialog can be cancelled by
 * touching outside it, and a delayed post on the main view dismisses it 3000 ms after creation.
 */
package app.comment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.ViewUtil
import com.wt.vote.R

class ReportDialog(context: Context, title: String?) : AlertDialog(context) {
    lateinit var titleView: TextView
    var title: String?
    val TAG = ReportDialog::class.java.simpleName
    lateinit var layoutUtil: ViewUtil
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutUtil = ViewUtil(context)
        setContentView(R.layout.report_dialog)
        val mainView = findViewById<View>(R.id.report_dialog_main)
        layoutUtil.setViewSize(mainView, 560, -1)
        mainView.setBackgroundResource(R.drawable.rounded_rectangle_white_gray)
        val iconView: ImageView = findViewById(R.id.detailReport_dialogWarnIcon)
        layoutUtil.setViewSize(iconView, 90, 90)
        layoutUtil.setDrawableBackground(context, iconView, R.drawable.report_warning)
        layoutUtil.setMarginsScaled(iconView, -1, 80, -1, -1)
        titleView = findViewById(R.id.detailReport_dialogTitleTv)
        layoutUtil.setScaledTextSize(titleView, 36f)
        layoutUtil.setMarginsScaled(titleView, -1, 30, -1, -1)
        titleView.setMaxWidth(layoutUtil.scale(500))
        val bottomView = findViewById<View>(R.id.report_dialog_bottom_space)
        layoutUtil.setViewSize(bottomView, 500, 100)
        // title is read only here, so changing it after the dialog is created does not change the
        // shown text.
        var titleText = title
        // TextUtils.isEmpty is true for null, so title!! is reached only when title is non-null.
        titleText = if (TextUtils.isEmpty(title) || title!!.isBlank()) {
            context.getString(R.string.report_done)
        } else {
            title
        }
        titleView.setText(titleText)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val window = getWindow()
        window!!.setGravity(Gravity.CENTER)
        mainView.postDelayed(Runnable {
            dismiss()
        }, 3000)
    }

    init {
        this.title = title
    }
}
