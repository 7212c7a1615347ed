/*
 * Inflates the empty-state layout into this RelativeLayout and puts the no_data image, sized
 * through ViewUtil, on the id_empty ImageView. All of this happens once, in the constructor.
 */
package com.wt.vote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.ViewUtil;

import com.wt.vote.R;

public class EmptyDescrView extends RelativeLayout {
    public Context context;
    public ViewUtil loader;

    public EmptyDescrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating into this view attaches the layout's children directly, so findViewById below
        // can find them.
        RelativeLayout.inflate(context, R.layout.merge_empty_descr_view, this);

        loader = new ViewUtil(context);
        ImageView ivDocument = (ImageView) findViewById(R.id.id_empty);
        loader.setDrawableBackground(this.context, ivDocument, R.mipmap.no_data);
        loader.setViewSize(ivDocument, 241, 136);
    }

    public void refresh() {

    }
}
