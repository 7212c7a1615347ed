/*
 * Wraps a single Button, created here, in a padded RelativeLayout and can paint a filled rounded
 * rectangle with a downward shadow behind it. The constructor reads the image, corner radius and
 * shadow color, then hands this view to a click listener on the button and to a global layout
 * listener. Once refreshShadow sets needsShadowRedraw, dispatchDraw paints the rectangle before
 * the button draws over it.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.ui2.ShadowClickListener;
import app.ui2.ShadowLayoutListener;
import app.util.Logger;

import com.wt.vote.R;

public class ShadowBtnView extends RelativeLayout {
    public boolean needsShadowRedraw;
    public String logTag = "adapter";
    public int shadowRadius = 0;
    // -147483648 marks "no shadow"
    public int shadowColor = -147483648;
    public int imageBgColor = Color.WHITE;

    public ShadowBtnView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        int imageResId = -1;
        // The fixed 40px padding, not scaled by density, leaves space around the button for the
        // shadow to spread into.
        setPadding(40, 40, 40, 40);
        setGravity(Gravity.CENTER);

        // Software layering is set because the shadow comes from Paint.setShadowLayer, which
        // hardware rendering does not draw for shapes on older API levels.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (attrs != null) {
            // attributes are read by their index in the styleable array
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowBtnView);
            if (typedArray.hasValue(2)) {
                imageResId = typedArray.getResourceId(2, -1);
            }

            shadowRadius = typedArray.getDimensionPixelSize(1, shadowRadius);
            if (typedArray.hasValue(0)) {
                shadowColor = typedArray.getColor(0, Color.parseColor("#8D8D8D"));
            }
            typedArray.recycle();
        } else {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Without attributes, the default radius of 0 is scaled by density, which leaves it at
            // 0.
            shadowRadius = (int) (shadowRadius * dm.density);
        }

        Button showButton = new Button(context);
        showButton.setGravity(Gravity.CENTER);
        if (imageResId == -1) {
            showButton.setBackgroundResource(0);
        } else {
            showButton.setBackgroundResource(imageResId);
        }

        // The default gray is turned into the no-shadow marker whether it came from the fallback
        // or was set explicitly, so drawing a shadow requires some other color.
        if (shadowColor == Color.parseColor("#8D8D8D")) {
            shadowColor = -147483648;
        }

        addView(showButton);
        showButton.setOnClickListener(new ShadowClickListener(this));

        getViewTreeObserver().addOnGlobalLayoutListener(new ShadowLayoutListener(this));
    }

    /**
     * The flag makes the next dispatchDraw and every later one paint the background.
     */
    public void refreshShadow() {
        this.invalidate();
        needsShadowRedraw = true;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (needsShadowRedraw) {
            View view = this.getChildAt(0);

            Paint paint = new Paint();
            paint.setColor(imageBgColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // Blur and offset follow the button's height, capped at 40 and 28. A 480px button
            // gives 480/12 = 40 for the blur, and 480/16 = 30 for the offset, which is capped to
            // 28.
            int shadowRadius = view.getHeight()/12>40?40:view.getHeight()/12;
            int shadowOffset = view.getHeight()/16>28?28:view.getHeight()/16;
            if (shadowColor != -147483648) { // the "no shadow" color skips the shadow layer
                paint.setShadowLayer(shadowRadius, 0, shadowOffset, shadowColor);
            }

            Logger.debug(logTag, "view.getX()===" + view.getY() + ";   view.getX()===" + view.getY());
            Logger.info(logTag, "view.getWidth()===" + view.getWidth() + ";   view.getHeight()===" + view.getHeight());
            Logger.info(logTag, "radius===" + shadowRadius + ";   shadowDimen===" + shadowOffset);
            // The rectangle covers the button's bounds with its bottom raised by one fortieth of
            // the height. Its corners use the field radius, not the local blur radius.
            RectF rectF = new RectF(view.getX(), view.getY(), view.getX() + view.getWidth(), view.getY() + view.getHeight() - view.getHeight()/40);
            canvas.drawRoundRect(rectF, this.shadowRadius, this.shadowRadius, paint);
            canvas.save();
        }
        // Children are drawn after the rectangle, so the button sits on top of it.
        super.dispatchDraw(canvas);
    }

    public Button getShowButton() {
        // Child 0 is the Button added in the constructor.
        return (Button) this.getChildAt(0);
    }

    public void setShadowRadius(int shadowRadius) {
        // None of the setters invalidate the view; their values take effect the next time
        // dispatchDraw paints with needsShadowRedraw set.
        this.shadowRadius = shadowRadius;
    }

    public void setImageShadowColor(int color) {
        // Passing the no-shadow marker value turns the shadow layer off.
        shadowColor = color;
    }

    public void setImageBgColor(int color) {
        imageBgColor = color;
    }
}
