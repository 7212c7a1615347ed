/*
 * Handles PostTimeDialog results for PostMainPage. Confirm enables the time limit and shows the
 * chosen day count. Cancel restores the old text if a limit was already set, and otherwise
 * unchecks the toggle.
 */
package app.dialog

import com.wt.vote.R
import com.wt.vote.post.PostMainPage

/**
 * 时间选择回调
 */
class TimeSelectCallback(val page: PostMainPage) : PostTimeDialog.OnTimeSelectListener {

    override fun onConfirm(days: Int) {
        page.timeEnabled = true
        //设置天以后的日期
        page.dayCount = days
        page.timeShowTv.text = page.getString(R.string.poll_will_stop_after, page.dayCount)

    }

    override fun onCancel() {
        //弹窗取消不更改日期
        if (page.timeEnabled) {
            page.timeShowTv.text = page.getString(R.string.poll_will_stop_after, page.dayCount)
        } else {
            page.timeToggleBtn.isChecked = false
        }
    }

}
