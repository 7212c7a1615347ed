/*
 * A clickable text span that forwards clicks to an optional listener and draws in a fixed color
 * without an underline.
 */
package app.ui.text;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public class LinkSpan extends ClickableSpan {
    public View.OnClickListener listener;
    public int color;

    public LinkSpan(Context context, View.OnClickListener listener, int color) {
        this.listener = listener;
        this.color = color;
    }

    @Override
    public void onClick(@NotNull View widget) {
        if (listener!=null)
            listener.onClick(widget);
    }

    /**
     * This replaces ClickableSpan's default link styling, so the link is set apart only by the
     * given color.
     */
    @Override public void updateDrawState(TextPaint ds) {
        ds.setColor(this.color);
        ds.setUnderlineText(false);
    }
}
