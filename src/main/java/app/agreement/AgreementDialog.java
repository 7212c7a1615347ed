/*
 * Shows the first-launch agreement prompt from R.layout.dialog_agreement: onCreate sizes and
 * spaces the views through ViewUtil, turns two ranges of the hint text into links that open the
 * user terms and the privacy page, and blocks closing by back press or outside touch. Each button
 * dismisses the dialog and then calls the listener field, onCancel for the negative button and
 * onConfirm for the positive one, so the caller has to set listener before the user can tap; with
 * it null the buttons only dismiss.
 */
package app.agreement;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.findpwd.LinkSpan;
import app.ui2.CommonAlertDialog;
import app.util.ViewUtil;

import com.wt.vote.R;

public class AgreementDialog extends AlertDialog {

    /**
     * Dismissal comes before the callback, so the dialog is already closed even if the callback
     * ends the process.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_negative_negative:
                    dismiss();
                    if (listener != null) {
                        listener.onCancel();
                    }
                    break;
                case R.id.btn_negative_positive:
                    dismiss();
                    if (listener != null) {
                        listener.onConfirm();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    public CommonAlertDialog.AlertClickListener listener;
    /**
     * Kept so the two link listeners can read strings and start activities from it.
     */
    public Context context;

    public AgreementDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agreement);
        ViewUtil viewUtil = new ViewUtil(context);

        //弹窗内容主体
        View contentLayout = findViewById(R.id.cl_agreement_content);
        viewUtil.setViewSize(contentLayout, 580, -1);
        contentLayout.setBackgroundResource(R.drawable.alert_bg);

        //弹窗标题
        TextView alertTitleTextView = findViewById(R.id.tv_agreement_title);
        viewUtil.setScaledTextSize(alertTitleTextView, 36.0F);
        viewUtil.setMarginsScaled(alertTitleTextView, 32, 50, 32, -1);

        //弹窗文字信息
        TextView alertMsgTextView = findViewById(R.id.tv_agreement_msg);
        viewUtil.setScaledTextSize(alertMsgTextView, 30.0F);
        viewUtil.setMarginsScaled(alertMsgTextView, 32, 50, 32, -1);

        //弹窗负按钮
        Button negativeButton = findViewById(R.id.btn_negative_negative);
        viewUtil.setViewSize(negativeButton, 200, 80);
        viewUtil.setMarginsScaled(negativeButton, 50, 50, -1, -1);
        viewUtil.setScaledTextSize(negativeButton, 28.0F);
        negativeButton.setBackgroundResource(R.drawable.btn_with_background_unpushed);
        negativeButton.setOnClickListener(clickListener);

        //弹窗正按钮
        Button positiveButton = findViewById(R.id.btn_negative_positive);
        viewUtil.setViewSize(positiveButton, 200, 80);
        viewUtil.setMarginsScaled(positiveButton, -1, 50, 50, -1);
        viewUtil.setScaledTextSize(positiveButton, 28.0F);
        positiveButton.setBackgroundResource(R.drawable.progress_bar);
        positiveButton.setOnClickListener(clickListener);

        View dividingLine = findViewById(R.id.view_divide_line);
        viewUtil.setViewSize(dividingLine, -1, 50);

        //初始化值
        alertTitleTextView.setText(context.getString(R.string.userAgreementAndPrivacy));
        String msg = context.getString(R.string.firstLaunchPrivacyHint);
        SpannableString spString = new SpannableString(msg);
        //用户协议位于17-23,隐私政策位于24-30
        spString.setSpan(new LinkSpan(new UserTermsClickListener(this)), 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spString.setSpan(new LinkSpan(new PrivacyClickListener(this)), 24, 30, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour spans cover the same ranges as the links so the linked words stand out.
        spString.setSpan(new ForegroundColorSpan(Color.parseColor("#2780A8")), 17, 23, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spString.setSpan(new ForegroundColorSpan(Color.parseColor("#2780A8")), 24, 30, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        alertMsgTextView.setText(spString);
        // A TextView passes taps to clickable spans only when a LinkMovementMethod is set.
        alertMsgTextView.setMovementMethod(LinkMovementMethod.getInstance());

        this.listener = listener;
        // With both switched off, closing always goes through one of the two button branches of
        // clickListener.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }
    }

}
