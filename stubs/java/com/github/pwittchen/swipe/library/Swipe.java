// Stand-in for the swipe-gesture library (com.github.pwittchen:swipe, not served): the detector.
// Fed with touch events, it reports swiping (a move past 20 px from the touch-down point) and
// swiped (a lift past 100 px) in the direction of the larger displacement.
package com.github.pwittchen.swipe.library;

import android.view.MotionEvent;

public class Swipe {
    public static final int SWIPING_THRESHOLD = 20;
    public static final int SWIPED_THRESHOLD = 100;

    private SwipeListener listener;
    private float xDown;
    private float yDown;

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void dispatchTouchEvent(MotionEvent event) {
        if (listener == null) return;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                xDown = event.getX();
                yDown = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                report(event, false, SWIPING_THRESHOLD);
                break;
            case MotionEvent.ACTION_UP:
                report(event, true, SWIPED_THRESHOLD);
                break;
            default:
                break;
        }
    }

    private void report(MotionEvent event, boolean lifted, int threshold) {
        float dx = event.getX() - xDown;
        float dy = event.getY() - yDown;
        if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > threshold) {
            if (dx < 0) {
                if (lifted) listener.onSwipedLeft(event); else listener.onSwipingLeft(event);
            } else {
                if (lifted) listener.onSwipedRight(event); else listener.onSwipingRight(event);
            }
        } else if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > threshold) {
            if (dy < 0) {
                if (lifted) listener.onSwipedUp(event); else listener.onSwipingUp(event);
            } else {
                if (lifted) listener.onSwipedDown(event); else listener.onSwipingDown(event);
            }
        }
    }
}
