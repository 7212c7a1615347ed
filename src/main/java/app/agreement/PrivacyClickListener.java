/*
 * Opens the privacy page when its link in AgreementDialog is tapped, by starting ModalActivity
 * with WebPageFragment's class name under "contentFragment" and, under "argument", what
 * WebPageFragment.newInstance builds from the privacy title and page address. The dialog's context
 * starts it, and the dialog is not dismissed.
 */
package app.agreement;

import android.content.Intent;
import android.view.View;

import app.ui2.WebPageFragment;

import com.wt.vote.R;
import com.wt.vote.rootContainer.ModalActivity;

/**
 * 隐私点击监听
 */
public final class PrivacyClickListener implements View.OnClickListener {
    public final AgreementDialog dialog;
    
    public PrivacyClickListener(AgreementDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(dialog.context, ModalActivity.class);
        intent.putExtra("contentFragment", WebPageFragment.class.getName());
        intent.putExtra("argument", WebPageFragment.newInstance(dialog.context.getString(R.string.terms_privacy), "http://www.app-site.example/terms/privacy.htm"));
        dialog.context.startActivity(intent);
    }
}
