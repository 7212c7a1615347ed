/*
 * Draws a two-segment tick that scales with the view. The path is rebuilt on each draw from the
 * current width and height, so it follows any resize. The stroke width is a tenth of the smaller
 * side.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A tick (check mark) drawn across the view, marking the answer the user voted for.
 */
public class DrawHookView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path hookPath = new Path();

    public DrawHookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#2780A8"));
        paint.setStyle(Paint.Style.STROKE);
        // Round caps and joins soften the two ends and the bend, which matters at these thick
        // strokes.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A 100x60 view gets a 6px stroke.
        paint.setStrokeWidth(Math.min(width, height) / 10);
        hookPath.reset();
        // Points are fractions of the size: start at the left middle, down to the low vertex, then
        // up to the right. On a 100x100 view they are (20,50), (42,72) and (80,30).
        hookPath.moveTo(width * 0.2f, height * 0.5f);
        hookPath.lineTo(width * 0.42f, height * 0.72f);
        hookPath.lineTo(width * 0.8f, height * 0.3f);
        canvas.drawPath(hookPath, paint);
    }
}
