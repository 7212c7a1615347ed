/*
 * On confirmation, marks the fragment's blacklist as changed, makes matchUtilView visible, and
 * posts an addblacklist request for holder.uid with the fragment as the last argument. Cancelling
 * does nothing.
 */
package app.profile

import android.view.View
import app.ui2.CommonAlertDialog

class AddBlacklistCallback(val holder: OtherUserFragment) :
    CommonAlertDialog.AlertClickListener {
    override fun onConfirm() {
        holder.blacklistChanged = true
        val args = HashMap<String, String>()
        holder.matchUtilView.visibility = View.VISIBLE
        // uid!! throws if the fragment has no uid at confirm time.
        args.put("uid", holder.uid!!)
        holder.webUtil.postToServer(
            "addblacklist", args, null,
            true, true, holder
        )
    }

    override fun onCancel() {}
}
