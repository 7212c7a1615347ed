/*
 * Handles both buttons of the cancel-follow dialog. Either button clears
 * holder.cancelFollowDialog, and confirming also makes matchUtilView visible and posts a
 * cancelfollowuser request for holder.uid.
 */
package app.profile

import android.view.View
import app.ui2.CommonAlertDialog
import app.log.LoginManager

class CancelFollowCallback(val holder: OtherUserFragment) :
    CommonAlertDialog.AlertClickListener {
    override fun onConfirm() {
        holder.cancelFollowDialog = null
        val args = HashMap<String, String>()
        holder.matchUtilView.visibility = View.VISIBLE
        args.put("uid", holder.uid!!)
        // The fifth argument is true only while LoginManager.instance is non-null.
        holder.webUtil.postToServer(
            "cancelfollowuser", args,
            null, true, LoginManager.instance != null, holder
        )
    }

    override fun onCancel() {
        holder.cancelFollowDialog = null
    }
}
