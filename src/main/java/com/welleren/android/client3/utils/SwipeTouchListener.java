/*
 * Turns flings on a view into one of four swipe callbacks, which are empty here for subclasses to
 * override. onTouch hands every event to a GestureDetector whose listener picks the direction.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new FlingListener());
    }

    public void onSwipeUp() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps the rest of the gesture coming to this listener;
            // otherwise onFling would not be reached.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis, with ties going vertical, and both
                // distance and velocity must exceed 5. Example: a move of 120 px right and 30 px
                // up at 800 px/s calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 5 && Math.abs(velocityX) > 5) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 5 && Math.abs(velocityY) > 5) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                // Returns true even when the fling was below the thresholds; only an exception,
                // such as one from a null first event, gives false.
                result = true;

            } catch (Exception exception) {

            }
            return result;
        }
    }

}
