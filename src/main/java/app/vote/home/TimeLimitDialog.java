/*
 * Full-screen dialog that lays out its views in onCreate, scaling sizes, paddings and text through
 * ViewUtil, and fills its title and two texts according to mode. Mode 0 and mode 1 each pick a
 * different set of string resources, and any other mode keeps the layout's own texts. The single
 * button closes the dialog.
 */
package app.vote.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import app.image.ImageLoader;

import app.util.ViewUtil;

import com.wt.vote.R;

public class TimeLimitDialog extends AlertDialog {

    public int mode;

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Takes a View so it matches View.OnClickListener and can be passed to the button as a method
     * reference.
     */
    public void dismissDialog(View view) {
        super.dismiss();
    }

    public TimeLimitDialog(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil viewUtil = new ViewUtil(this.getContext());
        int width = viewUtil.getScreenWidth();
        setContentView(R.layout.dialog_time_limit_layout);
        TextView title = findViewById(R.id.title);
        viewUtil.setScaledTextSize(title, 45f);
        viewUtil.setPaddingScaled(title, 100, 350, 100, 15);
        TextView text1 = findViewById(R.id.text1);
        viewUtil.setScaledTextSize(text1, 36f);
        viewUtil.setMarginsScaled(text1, 100, 0, 100, 50);
        Button btn = findViewById(R.id.ok);
        viewUtil.setDrawableBackground(this.getContext(), btn, R.drawable.btn_round_corner_orange);
        viewUtil.setViewSize(btn, 500, 80);
        viewUtil.setScaledTextSize(btn, 36f);
        viewUtil.setPaddingScaled(btn, 100, 0, 100, 0);
        // The check icon is scaled to 36 by 36 and set as the button's right-hand compound
        // drawable.
        Drawable icon = ImageLoader.getSizedDrawable(this.getContext(), R.drawable.ic_check_white, viewUtil.scale(36), viewUtil.scale(36));
        btn.setCompoundDrawables(null, null, icon, null);
        btn.setOnClickListener(this::dismissDialog);
        TextView text2 = findViewById(R.id.text2);
        viewUtil.setScaledTextSize(text2, 25f);
        viewUtil.setMarginsScaled(text2, 100, 30, 100, -1);
        if (mode == 0) {
            // The title is the string resource followed by a full-width colon.
            title.setText(this.getContext().getString(R.string.KNOWING_TIME_LIMIT) + "：");
            text1.setText(this.getContext().getString(R.string.time_limit_tip));
            text2.setText(this.getContext().getString(R.string.time_limit_tip_text));
        }else if (mode == 1) {
            title.setText(this.getContext().getString(R.string.COMMENT) + "：");
            text1.setText(this.getContext().getString(R.string.time_limit_tip1));
            text2.setText(this.getContext().getString(R.string.time_limit_tip1_text));
        }
        Window window = this.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            // The window spans the ViewUtil screen width and the full height, with its content
            // centered.
            window.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

}
