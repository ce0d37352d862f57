/*
 * Lays out children left to right and wraps to a new row when the next child would cross the right
 * padding. onMeasure and onLayout walk the children with the same wrapping rule, so the places
 * onLayout gives match the height onMeasure reported. GONE children take no space and don't affect
 * wrapping.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welleren.android.client3.R;

public class FlowLayout extends ViewGroup {
    private int horizontalSpacing;
    private int verticalSpacing;

    public FlowLayout(final Context context) {
        this(context, null);
    }

    public FlowLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        // Index 0 feeds the horizontal spacing and index 1 the vertical spacing; 10 px is used
        // when an attribute is absent.
        horizontalSpacing = a.getDimensionPixelOffset(0, 10);
        verticalSpacing = a.getDimensionPixelOffset(1, 10);
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child positions are relative to this view, so only its width is needed.
        int width = right - left;
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        int rowHeight = 0;
        for (int i = 0, j = this.getChildCount(); i < j; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // With width 300, padding 10 on each side and childLeft 200, a child 85 wide fits
                // (200 + 85 + 10 = 295) while one 95 wide (305) moves to the next row.
                if (childLeft + childWidth + this.getPaddingRight() > width) {
                    childLeft = this.getPaddingLeft();
                    childTop += rowHeight + verticalSpacing;
                    rowHeight = childHeight;
                }

                // Only once the row is settled, so a wrapping child doesn't size the row above it.
                rowHeight = Math.max(childHeight, rowHeight);

                child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

                // Spacing is added after every child, so it counts toward the next child's wrap
                // check.
                childLeft += childWidth + horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childLeft = this.getPaddingLeft();
        int childTop = this.getPaddingTop();
        int rowHeight = 0;
        int lay_height = 0;
        // EXACTLY gives the parent's size, AT_MOST the smaller of 100 and that size, UNSPECIFIED
        // gives 100; children wrap against this width.
        int width = resolveSize(100, widthMeasureSpec);
        for (int i = 0, j = this.getChildCount(); i < j; ++i) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                        getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (childLeft + childWidth + this.getPaddingRight() > width) {
                    childLeft = this.getPaddingLeft();
                    childTop += rowHeight + verticalSpacing;
                    rowHeight = childHeight;
                }

                rowHeight = Math.max(childHeight, rowHeight);

                childLeft += childWidth + horizontalSpacing;
            }
        }
        // The last row's top plus its height and the bottom padding; lay_height stays 0, and
        // resolveSize then applies the height spec.
        int height = childTop + rowHeight + this.getPaddingBottom() + lay_height;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
