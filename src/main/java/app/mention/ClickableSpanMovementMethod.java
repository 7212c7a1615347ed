/*
 * Turns a touch on a TextView into a click on the ClickableSpan under the finger. The touch point
 * is shifted into layout coordinates and mapped to a line and then to a character offset. The
 * first span covering that offset gets onClick when the finger lifts.
 */
package app.mention;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 自定义movementMethod，抬起时触发触摸位置处的{@link ClickableSpan}
 */
public class ClickableSpanMovementMethod extends BaseMovementMethod {
    public static ClickableSpanMovementMethod instance;

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Subtracting the total padding and adding the scroll puts the point in layout space;
            // with left padding 20 and scrollX 0, a touch at x=120 becomes x=100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            final Layout layout = widget.getLayout();
            final int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            final ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);
            if (link.length != 0) {
                // ACTION_DOWN runs the same lookup but only ACTION_UP fires the span.
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                }
            }
        }
        return true;
    }
}
