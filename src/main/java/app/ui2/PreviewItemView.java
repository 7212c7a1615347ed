/*
 * An image view for one preview page that fits the picture inside its bounds and passes every
 * touch to a GestureDetector, so only a confirmed single tap, not half of a double tap, reaches
 * the listener.
 */
package app.ui2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One page of an image preview: shows the picture whole and reports a single tap through
 * tabInterface.
 */
public class PreviewItemView extends AppCompatImageView {
    public TabInterface tabInterface;
    public final GestureDetector tapDetector;

    public PreviewItemView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tabInterface != null) {
                    tabInterface.onTab();
                }
                return true;
            }
        });
    }

    public void setTabInterface(TabInterface tabInterface) {
        this.tabInterface = tabInterface;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapDetector.onTouchEvent(event);
        // Returning true keeps the whole gesture here, so the detector gets the events it needs;
        // super is not called, so the view's own click listener never runs.
        return true;
    }

    public interface TabInterface {
        void onTab();
    }
}
