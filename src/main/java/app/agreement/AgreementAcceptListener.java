/*
 * Answers the first-launch agreement dialog for a LogoActivity: accepting stores true under
 * "haveInitalized" in the private "initailizedPrefer" preferences and then starts the activity's
 * permission check, while declining finishes the activity and ends the process.
 */
package app.agreement;

import android.content.Context;
import android.content.SharedPreferences;

import app.ui2.CommonAlertDialog;

import com.wt.vote.MyApplication;
import com.wt.vote.launch.LogoActivity;

public final class AgreementAcceptListener implements CommonAlertDialog.AlertClickListener {
    public final LogoActivity activity;
    
    public AgreementAcceptListener(LogoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onConfirm() {
        // 标识应用已经初始过
        SharedPreferences prefer = MyApplication.instance.getSharedPreferences("initailizedPrefer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefer.edit();
        editor.putBoolean("haveInitalized", true);
        // apply() writes in the background, so the permission check starts without waiting for the
        // disk.
        editor.apply();
        LogoActivity.checkPermission(activity);
    }
    
    @Override
    public void onCancel() {
        activity.finish();
        System.exit(0);
    }
}
