/*
 * Handles the server's reply to a password login for a SignInFragment. A passwordlogin success
 * stores the response through LoginManager and opens MainActivity. An error hides the progress bar
 * and re-enables the inputs and buttons, then shows a toast or the generic error.
 */
package app.findpwd

import android.content.Intent
import android.view.View
import com.wt.vote.MainActivity
import com.wt.vote.R
import com.wt.vote.apiUtil.WebUtil
import app.log.ErrorHandler
import app.log.LoginManager

class LoginCallback(private val owner: SignInFragment) : WebUtil.RequestCallback {
    override fun onSuccess(aOp: String?, aJSONString: String?) {
        if ("passwordlogin" == aOp) {
            LoginManager.instance!!.saveLogin(aJSONString!!)

            //跳转首页
            val intent = Intent()
            intent.setClass(owner.requireActivity(), MainActivity::class.java)
            owner.startActivity(intent)
            // Finishing the hosting activity after starting MainActivity keeps the sign-in screen
            // out of the back stack.
            owner.requireActivity().finish()
        }
    }

    override fun onError(aOp: String?, genericErrorCode: Int, detailErrorCode: Int, errorJsonMsg: String?) {
        owner.progressbar.visibility = View.GONE
        owner.phoneNumEditTv.isEnabled = true
        owner.pwdEditTv.isEnabled = true
        owner.goSignInBtn.isEnabled = true
        owner.forgetPwdBtn.isEnabled = true
        // Error code -1004 gets the wrong-phone-or-password message; every other code goes to
        // ErrorHandler.
        if (genericErrorCode == -1004) {
            owner.getScreenUtil().showToast(owner.getString(R.string.wrong_phone_pwd))
        } else {
            ErrorHandler.showError(genericErrorCode, errorJsonMsg)
        }
    }
}
