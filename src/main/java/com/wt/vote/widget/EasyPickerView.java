/*
 * Renders a vertical wheel picker of strings in which the centered row is largest and most opaque,
 * and rows shrink and fade with their distance from the center. Touch input feeds scrollOffset,
 * and updateScroll turns it into whole row steps in scrollSteps. snapToNearest rounds the offset
 * to the closest row, sets curIndex and zeroes all scroll state. A fling or a smooth scroll runs
 * on the Scroller and is driven frame by frame through computeScroll, which repeats the same
 * update and snaps once the Scroller finishes. onDraw draws nothing until setDataList supplies
 * items.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import app.util2.CommonHelper;

import com.wt.vote.R;

import java.util.ArrayList;

public class EasyPickerView extends View {
    public ArrayList<String> items = new ArrayList<>();

    public int centerX;
    public int centerY;

    /**
     * Index of the settled center row. In this class it is assigned only in snapToNearest and
     * setDataList, so it stays fixed while a drag or fling is in progress.
     */
    public int curIndex;

    public boolean isDragging = false;

    public TextPaint textPaint;
    public Paint.FontMetrics fontMetrics;
    public int textSize;
    public int textColor;
    public int visibleCount;
    public int itemHeight;
    public int itemGap;
    public float maxScale;
    public float maxTextWidth;
    public float minAlpha;
    public boolean loop;

    /**
     * Pixel offset of the current drag or fling from the settled position. A positive value
     * (finger moved down) brings lower indices to the center.
     */
    public float scrollOffset;
    /**
     * Drag offset at the moment of release. computeScroll adds it to the Scroller's Y because the
     * fling itself starts at 0.
     */
    public float flingBase;
    /**
     * Whole row steps contained in scrollOffset, truncated toward zero. The row passing the center
     * is wrapIndex(-scrollSteps).
     */
    public int scrollSteps;
    public float settleDelta;
    public int minFlingVelocity;
    public int maxFlingVelocity;

    public int viewWidth;
    public int viewHeight;
    public float downY;
    public int touchSlop;
    public VelocityTracker velocityTracker;
    public Scroller scroller;
    public OnScrollChangedListener scrollListener;

    public interface OnScrollChangedListener {
        void onItemSettled(int position);
        void onItemScrolling(int position);
    }

    /**
     * Defaults when an attribute is absent: 16sp text, black, a 20dp gap, scale 2, alpha 0.4,
     * looping on and three visible rows.
     */
    public EasyPickerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // attributes are read by their index in the styleable array
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EasyPickerView, 0, 0);
        textSize = (int) array.getDimensionPixelSize(6, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        textColor = array.getColor(2, Color.BLACK);
        itemGap = array.getDimensionPixelSize(5, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
        maxScale = (float) array.getFloat(3, 2.0f);
        minAlpha = (float) array.getFloat(4, 0.4f);
        loop = (boolean) array.getBoolean(1, true);
        visibleCount = (int) array.getInteger(0, 3);
        array.recycle();

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        fontMetrics = textPaint.getFontMetrics();
        // Row height comes from the base text size, so the row pitch used everywhere is itemHeight
        // + itemGap, even though the center row is drawn larger.
        itemHeight = (int) (fontMetrics.bottom - fontMetrics.top);

        scroller = new Scroller(context);
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        maxFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Requested on every event so that an enclosing scrolling parent does not take over the
        // vertical drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Touching during a fling stops it and settles on the nearest row, so the new drag
                // starts from a zero offset.
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                    snapToNearest();
                }
                downY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                scrollOffset = event.getY() - downY;
                // Below touchSlop nothing scrolls. Once the slop is crossed, isDragging stays true
                // until ACTION_UP, so small later movements keep scrolling.
                if (isDragging || Math.abs(scrollOffset) > touchSlop) {
                    isDragging = true;
                    updateScroll();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Velocity is scaled to two thirds before both the threshold test and the fling,
                // which shortens flings.
                int yVelocity = getScrollYVelocity() * 2 / 3;
                if (Math.abs(yVelocity) > minFlingVelocity) {
                    flingBase = scrollOffset;
                    // The fling starts from 0 with unbounded Y limits. computeScroll adds
                    // flingBase so the motion continues from the release offset.
                    scroller.fling(0, 0, 0, yVelocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
                    invalidate();
                } else {
                    snapToNearest();
                }

                // A tap without dragging steps one row. A tap in the top third moves to the
                // previous row, one in the bottom third moves to the next row, and one in the
                // middle does nothing.
                if (!isDragging) {
                    if (downY < getHeight() / 3) {
                        smoothScrollTo(wrapIndex(-1));
                    } else if (downY > getHeight() * 2 / 3) {
                        smoothScrollTo(wrapIndex(1));
                    }
                }
                isDragging = false;

                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        return true;
    }

    /**
     * Rounds scrollOffset to the nearest whole step, publishes the resulting curIndex through
     * onItemSettled and clears all scroll state, so curIndex alone then holds the position.
     */
    public final void snapToNearest() {
        int delta = itemHeight + itemGap;
        // Java's remainder keeps the sign of scrollOffset, so rounding goes away from zero in both
        // directions. With step 60 and offset 100, 100 % 60 = 40 > 30 raises scrollSteps from 1 to
        // 2; with offset -100, -40 < -30 lowers it from -1 to -2.
        if (scrollOffset % delta > delta * 0.5f) {
            scrollSteps++;
        } else if (scrollOffset % delta < -delta * 0.5f) {
            scrollSteps--;
        }
        // The sign is negated because a positive offset moves toward lower indices: two steps down
        // from index 3 settle on index 1.
        curIndex = wrapIndex(-scrollSteps);
        settleDelta = scrollSteps * (itemHeight + itemGap) - scrollOffset;
        scrollOffset = scrollOffset + settleDelta;

        if (scrollListener != null) {
            scrollListener.onItemSettled(curIndex);
        }

        scrollOffset = 0;
        flingBase = 0;
        scrollSteps = 0;
        settleDelta = 0;
        postInvalidate();
    }

    private int getScrollYVelocity() {
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        return (int) velocityTracker.getYVelocity();
    }

    /**
     * curIndex shifted by delta, wrapped when loop is set, else clamped to [0, size-1]. With size
     * 5 and curIndex 0, delta -1 gives 0 % 5 + 4 = 4 and delta -6 also gives 4. An empty list is
     * clamped, as without loop.
     */
    public final int wrapIndex(int delta) {
        int sum = curIndex + delta;
        if (loop && items.size() > 0) {
            if (sum >= 0) {
                if (sum > items.size() - 1) {
                    sum = sum % items.size();
                }
            } else {
                sum = sum + 1;
                sum = sum % items.size() + items.size() - 1;
            }
        } else {
            if (sum < 0) {
                sum = 0;
            } else if (sum > items.size() - 1) {
                sum = items.size() - 1;
            }
        }
        return sum;
    }

    /**
     * Animates to stepIndex over 500 ms. Indices outside the list, or equal to curIndex, are
     * ignored.
     */
    public void smoothScrollTo(int stepIndex) {
        if (stepIndex < 0 || stepIndex >= items.size()) {
            return;
        }
        if (curIndex == stepIndex) {
            return;
        }

        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
        }
        // Snapping first makes curIndex current and zeroes flingBase, which computeScroll adds to
        // the Scroller's Y.
        snapToNearest();

        int distance = itemHeight + itemGap;
        if (!loop) {
            distance = (curIndex - stepIndex) * distance;
        } else {
            // In loop mode the shorter way round is taken, and a positive distance moves toward
            // lower indices. With 5 items, curIndex 0 and stepIndex 4, the two ways are 4 and 1
            // steps, so distance is +1 step and wrapIndex(-1) reaches 4.
            int clockwiseDis = Math.abs(curIndex - stepIndex) * distance;
            int anticlockwiseDis = (items.size() - Math.abs(curIndex - stepIndex)) * distance;
            if (curIndex - stepIndex > 0) {
                distance = clockwiseDis < anticlockwiseDis ? clockwiseDis : -anticlockwiseDis;
            } else {
                distance = clockwiseDis < anticlockwiseDis ? -clockwiseDis : anticlockwiseDis;
            }
        }

        scroller.startScroll(0, 0, 0, distance, 500);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Runs on each frame while the Scroller is active. scrollOffset is rebuilt from flingBase
        // plus the Scroller's Y and passed through the same update as a drag.
        if (scroller.computeScrollOffset()) {
            scrollOffset = flingBase + scroller.getCurrY();
            updateScroll();
            if (scroller.isFinished()) {
                snapToNearest();
            }
        }
    }

    /**
     * Converts scrollOffset to whole steps and redraws. onItemScrolling fires only when the step
     * count changes, so at most once per row crossed.
     */
    public final void updateScroll() {
        int newScroll = (int) (scrollOffset / (itemHeight + itemGap));
        if (!loop) {
            // Without looping, an offset that would move past either end of the list settles at
            // once instead of advancing.
            if (curIndex - newScroll < 0 || curIndex - newScroll >= items.size()) {
                snapToNearest();
                return;
            }
        }

        if (scrollSteps != newScroll) {
            scrollSteps = newScroll;
            if (scrollListener != null) {
                scrollListener.onItemScrolling(wrapIndex(-scrollSteps));
            }
        }

        postInvalidate();
    }

    /**
     * Unlike curIndex, this follows an ongoing drag or fling and gives the row currently passing
     * the center.
     */
    public int getCurIndex() {
        return wrapIndex(-scrollSteps);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (items == null || items.size() <= 0) {
            return;
        }
        canvas.clipRect(centerX - viewWidth / 2, centerY - viewHeight / 2, centerX + viewWidth / 2, centerY + viewHeight / 2);

        final int size = items.size();
        final int dis = itemHeight + itemGap;
        // One row beyond half the visible count is drawn on each side, so rows sliding in at the
        // edges appear in time. With 3 visible rows, i runs from -2 to 2.
        final int countHalf = visibleCount / 2 + 1;
        for (int i = -countHalf; i <= countHalf; ++i) {
            // Applies the same wrap as wrapIndex to a row relative to the live center. Without
            // looping, rows past either end are skipped.
            int index = curIndex - scrollSteps + i;
            if (loop) {
                if (index < 0) {
                    index = index + 1;
                    index = index % items.size() + items.size() - 1;
                } else if (index > items.size() - 1) {
                    index = index % items.size();
                }
            }
            if (index < 0 || index >= size) {
                continue;
            }
            // Only the part of scrollOffset below one step shifts the rows, because the whole
            // steps are already in index through scrollSteps.
            int y = (int) (centerY + i * dis + (scrollOffset % dis));

            // progress is 1 at the center and falls to 0 one step away, going negative further
            // out. After the helper it is raised to at least 1, so text is never drawn smaller
            // than textSize.
            float progress = 1.0f - 1.0f * Math.abs(y - centerY) / dis;
            progress = CommonHelper.scaleAndOffset(maxScale, 1.0f, progress, 1.0f);
            progress = progress < 1.0f ? 1.0f : progress;

            float alpha = minAlpha;
            // The fraction (progress - 1) / (maxScale - 1) places the scale between 1 and
            // maxScale. The check avoids dividing by zero when maxScale is 1, in which case every
            // row keeps minAlpha.
            if (maxScale != 1.0f) {
                alpha = CommonHelper.scaleAndOffset(1.0f, minAlpha, (progress - 1) / (maxScale - 1), minAlpha);
            }

            textPaint.setTextSize(textSize * progress);
            textPaint.setAlpha((int) (alpha * 0xff));
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            String val = items.get(index);
            float w = textPaint.measureText(val);

            // Centers the text horizontally by its measured width, and vertically on y by
            // subtracting the midpoint of ascent (which is negative) and descent.
            canvas.drawText(val, centerX - w / 2.0f, y - (fm.ascent + fm.descent) / 2.0f, textPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int exactWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The natural width fits the widest item at full center scale. It is used unless the
        // parent gives an exact width.
        viewWidth = (int) (maxTextWidth * maxScale + getPaddingLeft() + getPaddingRight());
        exactWidth = widthMode == MeasureSpec.EXACTLY ? exactWidth : viewWidth;

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int exactHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The natural height holds visibleCount rows: with itemHeight 40, gap 20 and 3 rows it is
        // 180 plus padding. viewWidth and viewHeight also bound the clip in onDraw, and centerX
        // and centerY come from the final size.
        viewHeight = itemHeight * visibleCount + itemGap * visibleCount;
        exactHeight = heightMode == MeasureSpec.EXACTLY ? exactHeight : viewHeight + getPaddingTop() + getPaddingBottom();

        centerX = exactWidth / 2;
        centerY = exactHeight / 2;

        setMeasuredDimension(exactWidth, exactHeight);
    }

    /**
     * Replaces the items, widens maxTextWidth if a new item is wider, and resets curIndex to 0
     * when the list is non-empty. It then requests a new measurement and a redraw.
     */
    public void setDataList(ArrayList<String> dataList) {
        items.clear();
        items.addAll(dataList);

        if (dataList != null && dataList.size() > 0) {
            int size = dataList.size();
            for (int i = 0; i < size; ++i) {
                float w = textPaint.measureText(dataList.get(i));
                // maxTextWidth is never lowered, so it keeps the widest text seen across all
                // calls.
                if (w > maxTextWidth) {
                    maxTextWidth = w;
                }
            }

            curIndex = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = listener;
    }

    /**
     * Changes the base size used by onDraw. itemHeight keeps the value computed in the
     * constructor.
     */
    public void setTextSize(int size) {
        textSize = size;
        textPaint.setTextSize(size);
    }
}
