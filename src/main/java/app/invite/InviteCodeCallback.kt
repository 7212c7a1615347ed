/*
 * Handles the server reply to the invitation-code check for InviteCodeFragment. An error
 * re-enables the fragment's inputs, hides its progress bar and shows the error. A successful
 * "checkinvitationcode" reply moves on to CodeInputFragment.
 */
package app.invite

import android.view.View
import androidx.fragment.app.Fragment
import app.findpwd.CodeInputFragment
import app.log.ErrorHandler
import com.wt.vote.apiUtil.WebUtil

class InviteCodeCallback (val owner: InviteCodeFragment): WebUtil.RequestCallback {
    override fun onError(aOp: String?, token: Int, responseCode: Int, errorJsonMsg: String?) {
        owner.progressBar.visibility = View.GONE

        owner.inviteCodeEditTv.isEnabled = true
        owner.goSignInBtn.isEnabled = true
        ErrorHandler.showError(token, errorJsonMsg)
    }

    override fun onSuccess(aOp: String?, aJSONString: String?) {
        if (aOp == "checkinvitationcode") {
            // The reply can arrive after the fragment is detached or leaving, so switching then is
            // skipped.
            if (!owner.isAdded || owner.isRemoving) return
            val codeFragment: Fragment = CodeInputFragment.newInstance(owner.phoneNumber,  owner.registerId, owner.inviteCode, owner.getCodeType)
            owner.hostCallback!!.switchFragment(codeFragment, true, true)
        }
    }
}
