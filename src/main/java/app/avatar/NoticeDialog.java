/*
 * Builds and immediately shows a non-cancelable two-button notice dialog with a caller-supplied
 * message, sizing each view through ViewUtil and spanning the screen width. All setup runs in the
 * constructor, so creating an instance is enough to display it. The mode field decides what the
 * buttons do. In mode 1 the dialog cannot be closed and the confirm button ends the process. In
 * any other mode, either button dismisses it.
 */
package app.avatar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.ViewUtil;

import com.wt.vote.R;

public class NoticeDialog extends AlertDialog implements View.OnClickListener {

    public Context context;
    public int mode;//提示界面区分
    public String message;

    public NoticeDialog(Context context, String message, int mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        this.message = message;

        View content = getLayoutInflater().inflate(R.layout.dialog_alert_button_both, null);
        // Neither outside touches nor the back key close the dialog, so only the button handling
        // in onClick can dismiss it.
        this.setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() runs before the custom view is added, so AlertDialog's own content is installed
        // first and the addContentView call below is not replaced by it.
        show();

        ViewUtil viewUtil = new ViewUtil(this.context);
        int width = viewUtil.getScreenWidth();

        // The title divider spans the full screen width with a height of 1.
        viewUtil.setViewSize(content.findViewById(R.id.divider_title), width, 1);

        viewUtil.setViewSize(content.findViewById(R.id.dialog_layout), 650, ViewGroup.LayoutParams.MATCH_PARENT);
        viewUtil.setViewSize(content.findViewById(R.id.dialog_alert_button_both_layout_button_layout), ViewGroup.LayoutParams.MATCH_PARENT, 250);

        ImageView icon = content.findViewById(R.id.dialog_alert_button_both_icon);
        viewUtil.setViewSize(icon, 650, 229);
        viewUtil.setDrawableBackground(this.context, icon, R.drawable.ic_offline_notice);

        TextView title = content.findViewById(R.id.dialog_button_main_title);
        // The title and message wrap at a scaled width of 550, the same width given to divider1,
        // inside the 650-wide dialog body and icon.
        title.setMaxWidth(viewUtil.scale(550));
        viewUtil.setScaledTextSize(title, 36);

        TextView message_txt = content.findViewById(R.id.dialog_button_main_message);
        message_txt.setMaxWidth(viewUtil.scale(550));
        viewUtil.setScaledTextSize(message_txt, 28);
        viewUtil.setMarginsScaled(message_txt, ViewGroup.LayoutParams.MATCH_PARENT, 32, ViewGroup.LayoutParams.MATCH_PARENT, 50);

        Button btnOk = content.findViewById(R.id.btn_ok);
        viewUtil.setViewSize(btnOk, 200, 80);
        viewUtil.setMarginsScaled(btnOk, 50, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewUtil.setScaledTextSize(btnOk, 28);
        btnOk.setBackgroundResource(R.drawable.btn_round_corner_green);
        btnOk.setOnClickListener(this);

        Button btncancel = content.findViewById(R.id.btn_cancel);
        viewUtil.setViewSize(btncancel, 200, 80);
        viewUtil.setMarginsScaled(btncancel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 50, ViewGroup.LayoutParams.MATCH_PARENT);
        btncancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28);
        btncancel.setBackgroundResource(R.drawable.btn_round_corner_white);
        btncancel.setOnClickListener(this);

        viewUtil.setViewSize(content.findViewById(R.id.divider1), 550, 50);


        message_txt.setText(this.message);


        // The inflated view is added beside AlertDialog's own content and wraps its size.
        this.addContentView(content, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        Window window = getWindow();
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        // The window takes the full screen width from ViewUtil, wraps its height and is centered
        // horizontally.
        window.setLayout(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER_HORIZONTAL);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                Uri url1 = Uri.parse("http://www.app-home.example");
                Intent intent1 = new Intent(Intent.ACTION_VIEW, url1);
                // Opens a fixed web address with ACTION_VIEW before the mode check, so the page
                // opens in every mode.
                context.startActivity(intent1);
                // In mode 1 the dialog stays on screen after the page is opened.
                if (mode == 1) {
                } else {
                    dismiss();
                }
                break;
            case R.id.btn_ok:
                if (mode == 1) {
                    // In mode 1 the confirm button terminates the whole process instead of closing
                    // the dialog.
                    System.exit(0);
                } else {
                    dismiss();
                }
                break;
        }
    }

}
