/*
 * Draws an EditText as a row of square cells, one per character, and shows each entered character
 * as a dot or, after setShowText(true), as the character itself. A length filter caps input at
 * pwdLength, and onTextChanged caches the text length and redraws. onDraw paints the border,
 * dividers and contents without calling super.onDraw, so the widget's own text and cursor are not
 * painted.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.util.ViewUtil;

import androidx.appcompat.widget.AppCompatEditText;

public class SixPwdEditView extends AppCompatEditText {
    public int lineColor = Color.LTGRAY;
    public float lineWidth = 5;
    public float cornerRadius = 3;
    public int pwdLength = 6;
    public int dotColor = Color.LTGRAY;
    public float dotSize = 8;
    public float paddingGap = 3;

    public int textLength;
    public boolean showText;
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewUtil helper;

    public SixPwdEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        lineWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, lineWidth, displayMetrics));
        cornerRadius = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, cornerRadius, displayMetrics));
        pwdLength = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pwdLength, displayMetrics));
        dotSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, dotSize, displayMetrics));
        paddingGap = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, paddingGap, displayMetrics));

        // The ViewUtil.scale values assigned here replace those just computed with applyDimension,
        // and pwdLength is set back to 6 before the input filter uses it.
        helper = new ViewUtil(context);
        lineColor = Color.parseColor("#c4c4c4");
        lineWidth = helper.scale(1);
        cornerRadius = helper.scale(2);
        pwdLength = 6;
        dotColor = Color.BLACK;
        dotSize = helper.scale(10);
        paddingGap = helper.scale(2);

        setFilters(new InputFilter[]{new InputFilter.LengthFilter(pwdLength)});

        strokePaint.setColor(lineColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(dotSize);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(dotColor);

        // Clearing the background leaves only the border drawn in onDraw.
        setBackgroundResource(0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int totalWidth = getWidth();
        // Cell height equals cell width, so the drawn row has square cells regardless of the
        // view's own height: a 600px-wide view gives six 100px cells.
        int totalHeight = totalWidth / pwdLength;

        //绘制圆角边框
        RectF rect = new RectF(lineWidth, lineWidth, totalWidth - lineWidth, totalHeight - lineWidth);
        // The border rectangle is inset by lineWidth and stroked at twice that width, so the
        // stroke reaches the view's edge on every side.
        strokePaint.setStrokeWidth(2 * lineWidth);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint);

        //绘制间隔线
        strokePaint.setStrokeWidth(lineWidth);
        for (int i = 1; i < pwdLength; i++) {
            // Dividers sit on whole cell boundaries computed with integer division: a width of 600
            // places them at 100, 200 and so on up to 500.
            float startX = totalWidth * i / pwdLength;
            canvas.drawLine(startX, 0, startX, totalHeight, strokePaint);
        }

        if (!showText) {
            float centerY = totalHeight / 2;
            float halfGap = totalWidth / pwdLength / 2;
            for (int i = 0; i < textLength; i++) {
                // Each dot is centered in its cell; with 100px cells, the third dot is at x = 200
                // + 50.
                canvas.drawCircle(totalWidth * i / pwdLength + halfGap, centerY, dotSize, fillPaint);
            }
        } else {
            fillPaint.setTextSize(helper.scale(28));
            fillPaint.setTextAlign(Paint.Align.LEFT);
            String pwdStr = getText().toString();

            char[] pwdSeq = pwdStr.toCharArray();
            float halfGap = totalWidth / pwdLength / 2;
            for (int i = 0; i < textLength; i++) {
                float startX = totalWidth * i / pwdLength + halfGap;

                Rect bounds = new Rect();
                String sequence = String.valueOf(pwdSeq[i]);
                fillPaint.getTextBounds(sequence, 0, sequence.length(), bounds);

                Paint.FontMetricsInt fontMetricsInt = fillPaint.getFontMetricsInt();
                // Subtracting top (which is negative) and bottom centers the font's full height on
                // the middle of the cell.
                int baseline = (totalHeight - fontMetricsInt.bottom - fontMetricsInt.top) / 2;

                // The character is shifted left by half its bounds width so it is centered in its
                // cell.
                canvas.drawText(sequence, startX - bounds.width() / 2, baseline, fillPaint);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        String pwdStr = text.toString();
        // textLength sets how many cells onDraw fills, and it matches the number of characters
        // onDraw reads from getText.
        textLength = pwdStr.length();

        invalidate();
    }

    public void setShowText(boolean show) {
        showText = show;
        invalidate();
    }
}
