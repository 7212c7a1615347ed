/*
 * Handles the alert's buttons: cancel does nothing, while confirm logs out any active session,
 * opens the phone login fragment in a new modal activity, and then finishes the hosting activity,
 * the open modal activities and the main activity.
 */
package app.base

import android.app.Activity
import android.content.Intent
import app.findpwd.PhoneLoginFragment
import app.log.LoginManager
import app.ui2.CommonAlertDialog
import app.util2.CommonHelper
import com.wt.vote.MainActivity
import com.wt.vote.MyApplication
import com.wt.vote.rootContainer.ModalActivity

internal class LoginRedirectListener(private val fragment: WebBaseFragment) : CommonAlertDialog.AlertClickListener {
    override fun onCancel() {}

    // logs out, opens the login screen and closes the current screens
    override fun onConfirm() {
        if (LoginManager.instance!!.isLoggedIn()) {
            LoginManager.instance!!.logout(false)
        }
        val attchedActivity: Activity = fragment.requireActivity()
        val intent: Intent = Intent()
        intent.setClass(attchedActivity, ModalActivity::class.java)
        CommonHelper.putClassNameExtra(
            PhoneLoginFragment::class.java,
            intent,
            "contentFragment"
        )
        // The login screen starts before the other activities are finished, so the app still has a
        // live screen when the old ones close.
        fragment.startActivity(intent)
        attchedActivity.finish()
        val mainActivity: MainActivity? = MyApplication.instance.mainActivity
        if (mainActivity != null) {
            mainActivity.finishModalActivities()
        }
        val activity: Activity? = MyApplication.instance.mainActivity
        activity?.finish()
    }
}
