/*
 * Handles a confirm-exit prompt for a LogoActivity: confirming finishes the activity and ends the
 * process with System.exit(0), while cancelling does nothing and leaves the current screen as it
 * is.
 */
package app.agreement;

import app.ui2.CommonAlertDialog;

import com.wt.vote.launch.LogoActivity;

public final class ExitAgreementListener implements CommonAlertDialog.AlertClickListener {
    public final LogoActivity activity;
    
    public ExitAgreementListener(LogoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onConfirm() {
        activity.finish();
        System.exit(0);
    }
    
    @Override
    public void onCancel() {
        // 什么都不做
    }
}
