/*
 * Handles the choices made in the share dialog opened from MyInvitePage, reading that page's
 * shareBundle and shareTarget at the moment of each click. The first two options both call
 * ModalActivity.share and differ only in the boolean they pass. The third and fourth options first
 * scan the installed packages for a matching name: if none is found they show a toast, otherwise
 * they start the matching share entry activity. The report option does nothing.
 */
package app.invite

import app.comment.ShareDialog
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity
import com.wt.vote.wxapi.ShareQQEntryActivity
import com.wt.vote.wxapi.ShareWBEntryActivity

class ShareDialogCallback (private val fragment: MyInvitePage) :
    ShareDialog.ShareCallback {
    /**
     * This throws if shareBundle is still null, or if the page is hosted by an activity other than
     * ModalActivity.
     */
    override fun onFirstItemClick() {
        (fragment.requireActivity() as ModalActivity).share(
            fragment.shareBundle!!,
            fragment.shareTarget,
            false, 1
        )
    }

    override fun onSecondItemClick() {
        (fragment.requireActivity() as ModalActivity).share(
            fragment.shareBundle!!,
            fragment.shareTarget,
            true, 1
        )
    }

    override fun onThirdItemClick() {
        var hasWbInstalled = false
        // On newer Android versions, getInstalledPackages returns only the packages this app is
        // allowed to see, so the result also depends on the manifest's package visibility
        // declarations.
        val pm = MyApplication.instance.applicationContext.packageManager
        val packages = pm.getInstalledPackages(0)
        packages?.let {
            for (i in packages.indices) {
                val packageInfo = packages[i]
                val packName = packageInfo.packageName
                // The match is a substring test, so any package whose name contains
                // "com.sina.weibo" counts as installed. The loop stops at the first match.
                if (packName.contains("com.sina.weibo")) {
                    hasWbInstalled = true
                    break
                }
            }
        }
        if (!hasWbInstalled) {
            fragment.getScreenUtil().showToast(fragment.getString(R.string.no_weibo))
        } else {
            ShareWBEntryActivity.startShare(
                fragment.context,
                fragment.shareTarget,
                fragment.shareBundle,
                1
            )
        }
    }

    override fun onFourthItemClick() {
        var hasQQInstalled = false
        val pm = MyApplication.instance.applicationContext.packageManager
        val packages = pm.getInstalledPackages(0)
        packages?.let {
            for (i in packages.indices) {
                val packageInfo = packages[i]
                val packName = packageInfo.packageName
                // This applies the same substring test as the Weibo check, here for
                // "com.tencent.mobileqq".
                if (packName.contains("com.tencent.mobileqq")) {
                    hasQQInstalled = true
                    break
                }
            }
        }
        if (!hasQQInstalled) {
            fragment.getScreenUtil().showToast(fragment.getString(R.string.no_qq))
        } else {
            // Unlike the Weibo call, this one passes an extra 0 before the trailing 1.
            ShareQQEntryActivity.startShare(
                fragment.context,
                fragment.shareTarget,
                fragment.shareBundle,
                0, 1
            )
        }
    }

    override fun onReportClick() {
    }

}
