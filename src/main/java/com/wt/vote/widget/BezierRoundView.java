package com.wt.vote.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.ui2.BezierAnimatorListener;
import app.ui2.BezierFloatListener;
import app.ui2.BezierProgressListener;

/**
 * Page points under an image pager: one point per page, spread evenly over the width. The point
 * of the current page moves to the newly selected page as a bezier drop that reaches ahead by
 * up to 1.5 radius and springs back to a round point when it arrives.
 */
public class BezierRoundView extends View {
    public boolean animating;
    public int currentIndex;
    public int targetIndex;
    /** 0 at currentIndex, 1 at targetIndex. */
    public float progress;
    /** Runs from 0 to 1.5 radius while springing; the drop reaches ahead by 1.5 radius less this. */
    public float springOffset;
    public float radius;
    public boolean springing;

    private int pointCount;
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dropPath = new Path();
    private ValueAnimator moveAnimator;
    private ValueAnimator springAnimator;

    public BezierRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * context.getResources().getDisplayMetrics().density;
        pointPaint.setColor(Color.argb(128, 255, 255, 255));
        selectedPaint.setColor(Color.WHITE);
    }

    public void setPointSize(int width, int height) {
        radius = Math.min(width, height) / 2f;
        invalidate();
    }

    /**
     * Shows count points and follows the pages the pager selects.
     */
    public void attachViewPager(ViewPager viewPager, int count) {
        pointCount = count;
        currentIndex = viewPager.getCurrentItem();
        targetIndex = currentIndex;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                moveTo(position);
            }
        });
        invalidate();
    }

    private void moveTo(int index) {
        // Cancelling settles the running move on its target first.
        if (moveAnimator != null) moveAnimator.cancel();
        if (springAnimator != null) springAnimator.cancel();
        targetIndex = index;
        progress = 0;
        springOffset = 0;
        springing = true;
        springAnimator = ValueAnimator.ofFloat(0, 1.5f * radius);
        springAnimator.setDuration(300);
        springAnimator.addUpdateListener(new BezierProgressListener(this));
        moveAnimator = ValueAnimator.ofFloat(0, 1);
        moveAnimator.setDuration(300);
        moveAnimator.addUpdateListener(new BezierFloatListener(this));
        moveAnimator.addListener(new BezierAnimatorListener(this));
        springAnimator.start();
        moveAnimator.start();
    }

    private float pointX(int index) {
        float space = (float) getWidth() / Math.max(pointCount, 1);
        return space * index + space / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        for (int i = 0; i < pointCount; i++) {
            canvas.drawCircle(pointX(i), centerY, radius, pointPaint);
        }
        if (pointCount == 0) return;
        if (!animating) {
            canvas.drawCircle(pointX(currentIndex), centerY, radius, selectedPaint);
            return;
        }
        float fromX = pointX(currentIndex);
        float toX = pointX(targetIndex);
        float tailX = fromX + (toX - fromX) * progress;
        float reach = springing ? Math.max(0, Math.min(1.5f * radius - springOffset, Math.abs(toX - tailX))) : 0;
        float headX = toX >= fromX ? tailX + reach : tailX - reach;
        drawDrop(canvas, Math.min(tailX, headX), Math.max(tailX, headX), centerY);
    }

    /**
     * A round point stretched between two centers, its sides pinched in by up to 40%.
     */
    private void drawDrop(Canvas canvas, float left, float right, float centerY) {
        float r = radius;
        float c = r * 0.5523f;
        float middle = (left + right) / 2;
        float neck = r * (1 - 0.4f * Math.min(1, (right - left) / (1.5f * r)));
        dropPath.reset();
        dropPath.moveTo(left - r, centerY);
        dropPath.cubicTo(left - r, centerY - c, left - c, centerY - r, left, centerY - r);
        dropPath.cubicTo(middle, centerY - neck, middle, centerY - neck, right, centerY - r);
        dropPath.cubicTo(right + c, centerY - r, right + r, centerY - c, right + r, centerY);
        dropPath.cubicTo(right + r, centerY + c, right + c, centerY + r, right, centerY + r);
        dropPath.cubicTo(middle, centerY + neck, middle, centerY + neck, left, centerY + r);
        dropPath.cubicTo(left - c, centerY + r, left - r, centerY + c, left - r, centerY);
        dropPath.close();
        canvas.drawPath(dropPath, selectedPaint);
    }
}
