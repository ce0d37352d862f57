/*
 * Holds exactly one child and sizes itself to keep a fixed ratio between width and height,
 * starting from the size it is given. The styled attributes must set at least one proportion, or
 * the constructor throws; a positive width proportion derives width from height, otherwise a
 * positive height proportion derives height from width. In either case the child is measured
 * exactly to the computed size and laid out to fill this view.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welleren.android.client3.R;

public class ProportionalLayout extends ViewGroup {
    /**
     * Width over height when positive; -1 means not set, so the height proportion is used.
     */
    private float widthProportion = -1;
    /**
     * Height over width, used only when the width proportion is not positive; the constructor
     * always overwrites this default.
     */
    private float heightProportion = 1;

    public ProportionalLayout(final Context context) {
        this(context, null);
    }

    public ProportionalLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProportionalLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalLayout);
        // A missing attribute reads as -1. Giving only widthProportion as 0 throws, since then
        // neither value is usable.
        if(a.hasValue(0) ||
                a.hasValue(1)) {
            widthProportion = a.getFloat(0, -1);
            heightProportion = a.getFloat(1, -1);
            if (widthProportion <= 0 && heightProportion < 0) {
                throw new IllegalStateException("ProportionalLayout widthProportion or heightProportion set incorrectly");
            }
        } else {
            throw new IllegalStateException("ProportionalLayout must have widthProportion or heightProportion set");
        }

        a.recycle();
    }

    /**
     * Every addView overload refuses a second child, which keeps getChildAt(0) non-null for
     * measure and layout once a child is added.
     */
    @Override
    public void addView(View child) {
        if(getChildCount() > 0)
            throw new IllegalStateException("ProportionalLayout can host only one direct child");
        super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if(getChildCount() > 0)
            throw new IllegalStateException("ProportionalLayout can host only one direct child");
        super.addView(child, index);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if(getChildCount() > 0)
            throw new IllegalStateException("ProportionalLayout can host only one direct child");
        // Any given params are replaced by match-parent ones; the child's real size is set in
        // onMeasure.
        super.addView(child, index,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void addView(View child, LayoutParams params) {
        if(getChildCount() > 0)
            throw new IllegalStateException("ProportionalLayout can host only one direct child");
        super.addView(child,
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View childView = getChildAt(0);
        // child coordinates are relative to this layout
        childView.layout(0, 0, r-l, b-t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measure takes the spec size for AT_MOST and EXACTLY and the minimum size when
        // unspecified, and the ratio starts from that.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if(widthProportion > 0) {
            // Height 300 with widthProportion 1.5 gives width 450; the cast drops any fraction.
            width = (int) (height * widthProportion);
            setMeasuredDimension(width, height);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else if (heightProportion > 0) {
            // A width of 0 derives width from height instead. Width 1080 with heightProportion
            // 0.5625 gives height 607, as 607.5 is truncated.
            if(width == 0) {
                width = (int) (height / heightProportion);
            } else {
                height = (int)(width * heightProportion);
            }
            setMeasuredDimension(width, height);
            getChildAt(0).measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * requestLayout makes the next measure pass use the new ratio.
     */
    protected void setHeightProportion(float heightProportion) {
        this.heightProportion = heightProportion;
        requestLayout();
    }

    protected void setWidthProportion(float widthProportion) {
        this.widthProportion = widthProportion;
        requestLayout();
    }
}
