/*
 * Shrinks a view's layout height from its measured height toward zero over an animation, then
 * hides the view with GONE on the last frame.
 */
package com.welleren.android.client3.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewCollapser {

    public static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame sets GONE and leaves the last height it set in the layout
                // params.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }
}
