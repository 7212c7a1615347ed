/*
 * A ListView that measures its rows at their full combined height instead of scrolling them.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SpecialListView extends ListView {

    public SpecialListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the mode in the top two bits, so the size is shifted right by 2 to
        // fit.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
