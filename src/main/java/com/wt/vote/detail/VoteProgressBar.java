/*
 * Progress bar that holds a target total and a step counter for a Runnable meant to set progress
 * in sixths of that total.
 */
package com.wt.vote.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class VoteProgressBar extends ProgressBar {

    /**
     * Starts at -1; nothing in this class assigns it, so it must be set before ticker runs.
     */
    public int progressTotal = -1;
    public int step;
    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // every path ends in a NullPointerException
            if (step == 6) throw null;
            // For example, with progressTotal 300 and step 2, progress becomes 100.
            VoteProgressBar.this.setProgress(progressTotal * step / 6);
            step++;
            throw null;
        }
    };


    public VoteProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setMax(int max) {
        super.setMax(max);
    }
}
