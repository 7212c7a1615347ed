/*
 * Shows a bottom-anchored, non-cancellable dialog with a wheel picker of 1 to 30 days and Cancel
 * and OK buttons, and reports the outcome through OnTimeSelectListener. The constructor's days
 * value seeds selectedDays. onCreate builds and sizes the views, then scrolls the picker to that
 * value, and the picker's scroll callbacks keep selectedDays current from then on. Either button
 * dismisses the dialog first and then calls the listener, which is read at tap time, so a listener
 * set any time before the tap receives the result.
 */
package app.dialog

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import app.util.ViewUtil
import com.wt.vote.R
import com.wt.vote.widget.EasyPickerView

class PostTimeDialog(context: Context, days: Int) : AlertDialog(context) {
    var listener: OnTimeSelectListener?=null

    var statusBarHeight = 0

    var selectedDays:Int = days

    lateinit var pickerView: EasyPickerView
    val clickListener =
        View.OnClickListener {
            when(it.id){
                R.id.btnOk->{
                    dismiss()
                    listener?.onConfirm(selectedDays)
                }
                R.id.btnCancel->{
                    dismiss()
                    listener?.onCancel()
                }
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiUtil = ViewUtil(context)

        statusBarHeight = uiUtil.screenWidth;

        setContentView(R.layout.post_time_dialog)

        val window = window
        if (window != null) {
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(R.style.shareDialogAnim)
        }

        val view = findViewById<View>(R.id.rootView)
        uiUtil.setSize(view, statusBarHeight, ViewGroup.LayoutParams.MATCH_PARENT)
        val bomSpace = findViewById<View>(R.id.bomSpace)
        uiUtil.setViewSize(bomSpace, ViewGroup.LayoutParams.MATCH_PARENT, 50)

        var btn = findViewById<Button>(R.id.btnCancel)
        uiUtil.setViewSize(btn, 150, 80)
        uiUtil.setMarginsScaled(btn, 32, 10, -1, -1)
        uiUtil.setScaledTextSize(btn, 36f)

        btn.setOnClickListener(clickListener)

        btn = findViewById<Button>(R.id.btnOk)
        uiUtil.setViewSize(btn, 150, 80)
        uiUtil.setMarginsScaled(btn, -1, 10, 32, -1)
        uiUtil.setScaledTextSize(btn, 36f)
        btn.setOnClickListener(clickListener)
        //上边距 下边距
        val titleBottomLine = findViewById<View>(R.id.postTimeDialog_titleLine)
        uiUtil.setViewSize(titleBottomLine, -1, 2)
        uiUtil.setMarginsScaled(titleBottomLine, -1, 5, -1, 32)


        pickerView = findViewById(R.id.postTimeDialog_pickerView)
        pickerView.setTextSize(uiUtil.scale(28))
        val dataList = ArrayList<String>()
        for (i in 1..30) {
            dataList.add(context.getString(R.string.days, i))
        }
        pickerView.setDataList(dataList)

        pickerView.setOnScrollChangedListener(object :EasyPickerView.OnScrollChangedListener{
            override fun onItemSettled(index: Int) {
                // Picker rows are 1..30 days in order, so index 0 means 1 day and index 29 means
                // 30. Both settled and in-progress scrolls update the value, so OK confirms
                // whichever row is showing when it is tapped.
                selectedDays = index + 1
            }

            override fun onItemScrolling(index: Int) {
                selectedDays = index + 1
            }
        })
        // Converts the one-based day count back to a zero-based row; for example, days = 7 scrolls
        // to index 6.
        pickerView.smoothScrollTo(selectedDays - 1)
        setCanceledOnTouchOutside(false)
        // Since neither the back key nor outside touches can cancel the dialog, the two buttons
        // are how the user closes it.
        setCancelable(false)
    }

    interface OnTimeSelectListener{
        fun onConfirm(days:Int)
        fun onCancel()
    }

    /**
     * Assigned at the start of onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uiUtil: ViewUtil
}
