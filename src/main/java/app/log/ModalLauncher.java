/*
 * Dialog listener that sends the user to login. Confirming opens ModalActivity with
 * PhoneLoginFragment, finishes the current activity and then calls onLogout on the application's
 * main activity; cancelling does nothing.
 */
package app.log;

import android.app.Activity;
import android.content.Intent;

import app.findpwd.PhoneLoginFragment;
import app.ui2.CommonAlertDialog;

import com.wt.vote.MyApplication;
import com.wt.vote.rootContainer.ModalActivity;

/*
 * 彈窗詢問後跳轉登入
 * */
public final class ModalLauncher implements CommonAlertDialog.AlertClickListener {
    public final Activity activity;
    @Override
    public void onConfirm() {
        final Intent intent = new Intent(activity, ModalActivity.class);
        // The fragment is passed by class name under the contentFragment key.
        intent.putExtra("contentFragment", PhoneLoginFragment.class.getName());
        activity.startActivity(intent);
        activity.finish();
        MyApplication.getInstance().getMainActivity().onLogout();
    }

    @Override
    public void onCancel() {
    }

    public ModalLauncher(Activity activity) {
        this.activity = activity;
    }
}
