/*
 * Reacts to the confirm button of a CommonAlertDialog by moving the PhoneLoginFragment's navigator
 * to a new page. When isURL is set it opens InviteCodeFragment for the fragment's phone number;
 * otherwise it opens PhoneRegisterFragment with pageType and showTitle's value. Cancel does
 * nothing.
 */
package app.findpwd

import app.base.WebBaseFragment
import app.invite.InviteCodeFragment
import app.ui2.CommonAlertDialog

class PageLoadCallback(fragment: PhoneLoginFragment, val isURL: Boolean, val showTitle: Boolean, val pageType: Int) :
    CommonAlertDialog.AlertClickListener {
    private val fragment: PhoneLoginFragment

    override fun onConfirm() {
        val newInstance: WebBaseFragment
        if (isURL) {
            newInstance = InviteCodeFragment.newInstance(
                    fragment.phoneNumber!!,
                    -1,
                    1
            )
        } else {
            newInstance = if (showTitle) {
                PhoneRegisterFragment.newInstance(
                        pageType,
                        true
                )
            } else {
                PhoneRegisterFragment.newInstance(
                        pageType,
                        false
                )
            }
        }
        val navigator = fragment.navigator
        // Both the navigator and the fragment's phoneNumber must be non-null here, or the !!
        // throws.
        navigator!!.switchFragment(newInstance, true, true)
    }

    override fun onCancel() {}

    init {
        this.fragment = fragment
    }
}
