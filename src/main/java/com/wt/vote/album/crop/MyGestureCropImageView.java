/*
 * Passes every touch event to a pinch detector and a drag detector, which scale and move the image
 * through the inherited postScale and postTranslate. When the finger lifts, an animated snap puts
 * the image back over the crop bounds. A new touch first removes any pending wrapAnimation
 * callback, so a snap from the last gesture can't keep moving the image under the new one.
 */
package com.wt.vote.album.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import app.crop.view.CropImageView;

/**
 * The crop image view driven by touch: a drag moves the image, a pinch scales it, and on release
 * the image is moved back over the crop bounds.
 */
public class MyGestureCropImageView extends CropImageView {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public MyGestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event and applies about the pinch's
                // focal point, so the zoom stays under the fingers.
                postScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector reports distance as previous position minus current, so negating
                // it makes the image follow the finger: a 10px drag to the right arrives as
                // distanceX = -10 and moves the image by +10.
                postTranslate(-distanceX, -distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            removeCallbacks(wrapAnimation);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // ACTION_UP comes when the last finger lifts, so the snap runs once per gesture and
            // not between the fingers of a pinch.
            setImageToWrapCropBounds(true);
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }
}
