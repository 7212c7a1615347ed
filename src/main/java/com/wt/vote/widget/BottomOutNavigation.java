package com.wt.vote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of the main bottom bar. The bar fills the lowest splitSize pixels and its width is
 * split into splitCount equal parts; above the selected part (setCount) a half circle rises out
 * of the bar up to the top of the view, behind the selected icon.
 */
public class BottomOutNavigation extends View {
    public int splitCount = 1;
    public int splitSize;
    private int count;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BottomOutNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Selects the part the bulge sits over, counted from 0 at the left.
     */
    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Without a bar height the whole view is the bar.
        float barTop = (splitSize > 0 && splitSize < height) ? height - splitSize : 0;
        canvas.drawRect(0, barTop, width, height, paint);
        if (barTop > 0 && splitCount > 0) {
            float partWidth = (float) width / splitCount;
            float centerX = partWidth * count + partWidth / 2;
            canvas.drawCircle(centerX, barTop, barTop, paint);
        }
    }
}
