/*
 * Clickable text span that passes each click to a given listener and draws its text in the paint's
 * link color, with no background and no underline.
 */
package app.findpwd;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan {
    public final View.OnClickListener listener;

    public LinkSpan(View.OnClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        //设置文字颜色
        ds.bgColor = 0;
        ds.setColor(ds.linkColor);
        // 去掉下划线
        ds.setUnderlineText(false);
    }
}
