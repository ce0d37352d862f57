/*
 * Lets a grid RecyclerView take the size of its content by measuring every item in onMeasure.
 * Along the orientation it sums the size of the first item of each span group, while the other
 * side takes item 0's size; only an EXACTLY spec overrides a computed side. itemSize is a buffer
 * reused across items, filled by measureItem for each position.
 */
package com.welleren.android.client3.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class WrappableGridLayoutManager extends GridLayoutManager {
    private int[] itemSize = new int[2];

    public WrappableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Gets the view for position i, measures it against the given specs less this manager's
     * padding, stores its size plus margins in size[0] and size[1], and recycles the view. With no
     * view returned, size keeps the previous item's values.
     */
    private void measureItem(RecyclerView.Recycler recycler, int i, int width, int height, int[] size) {
        View view = recycler.getViewForPosition(i);
        if (view != null) {
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
            int wSpec = ViewGroup.getChildMeasureSpec(width, getPaddingLeft() + getPaddingRight(), p.width);
            int hSpec = ViewGroup.getChildMeasureSpec(height, getPaddingTop() + getPaddingBottom(), p.height);
            view.measure(wSpec, hSpec);
            size[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
            size[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
            recycler.recycleView(view);
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = 0;
        int height = 0;
        int wMode = View.MeasureSpec.getMode(widthSpec);
        int hMode = View.MeasureSpec.getMode(heightSpec);
        int wSize = View.MeasureSpec.getSize(widthSpec);
        int hSize = View.MeasureSpec.getSize(heightSpec);
        // Every item is bound and measured on every pass, so the cost grows with the item count;
        // with no items both sides stay 0 unless a spec is exact.
        for (int i = 0; i < getItemCount(); i++) {
            measureItem(recycler
                    , i
                    , View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED)
                    , View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED)
                    , itemSize);
            // 0 is the horizontal orientation
            if (getOrientation() == 0) {
                // Only indexes divisible by getSpanCount() add to the sum. With getSpanCount() of 3 and 7 items, indexes
                // 0, 3 and 6 add. The other side keeps item 0's size.
                width = i % getSpanCount() == 0 ? width + itemSize[0] : width;
                height = i == 0 ? itemSize[1] : height;
            } else {
                height = i % getSpanCount() == 0 ? height + itemSize[1] : height;
                width = i == 0 ? itemSize[0] : width;
            }

        }

        // AT_MOST and UNSPECIFIED keep the content width; only EXACTLY replaces it with the spec
        // size.
        switch (wMode) {
            case View.MeasureSpec.AT_MOST:
                break;
            case View.MeasureSpec.EXACTLY:
                width = wSize;
                break;
            case View.MeasureSpec.UNSPECIFIED:
                break;
        }

        switch (hMode) {
            case View.MeasureSpec.AT_MOST:
                break;
            case View.MeasureSpec.EXACTLY:
                height = hSize;
                break;
            case View.MeasureSpec.UNSPECIFIED:
                break;
        }

        setMeasuredDimension(width, height);
    }
}
