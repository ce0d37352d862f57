/*
 * Turns touches on a RecyclerView into item callbacks through a GestureDetector. A single tap on a
 * child calls onItemClickWithEvent with the touch event, and a long press calls onItemClick. Both
 * skip a view whose adapter position is -1. It never intercepts, so scrolling and child clicks
 * work as usual.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.clickListener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the ACTION_UP
                // of a tap, which onInterceptTouchEvent takes as the tap signal.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The detector calls this after its timeout rather than from a touch call, so the
                // child is looked up again from the down event.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && clickListener != null) {
                    int position = recyclerView.getChildAdapterPosition(child);
                    if (-1 != position) {
                        clickListener.onItemClick(child, position);
                    }
                }
            }


        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the short-circuit, the detector only sees events that land on a child while a
        // listener is set.
        if (childView != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
            int position = rv.getChildAdapterPosition(childView);
            if (-1 != position) {
                clickListener.onItemClickWithEvent(childView, position, e);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    private OnItemClickListener clickListener;
    private GestureDetector gestureDetector;

    public static interface OnItemClickListener {

        public void onItemClick(View view, int position);

        public void onItemClickWithEvent(View view, int position,
                                         MotionEvent touchEvent);

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
