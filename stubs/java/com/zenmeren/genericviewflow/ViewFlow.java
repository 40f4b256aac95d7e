/*
 * Stand-in for the maker's ViewFlow widget (library com.zenmeren.genericviewflow, not available).
 * A working plain version: it shows the adapter's view at the selected position, a horizontal
 * swipe moves to the next or previous one, and the flow indicator follows the selection. No
 * scrolling animation.
 */
package com.zenmeren.genericviewflow;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

    private Adapter adapter;
    private int selectedPosition;
    private CircleFlowIndicator flowIndicator;
    private float downX;
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            setSelection(selectedPosition);
        }

        @Override
        public void onInvalidated() {
            setSelection(selectedPosition);
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        setSelection(0);
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public void setSelection(int position) {
        selectedPosition = position;
        removeAllViews();
        int count = adapter != null ? adapter.getCount() : 0;
        if (position >= 0 && position < count) {
            addView(adapter.getView(position, null, this));
        }
        if (flowIndicator != null) {
            flowIndicator.setState(position, count);
        }
    }

    public void setFlowIndicator(CircleFlowIndicator flowIndicator) {
        this.flowIndicator = flowIndicator;
        if (flowIndicator != null) {
            flowIndicator.setState(selectedPosition, adapter != null ? adapter.getCount() : 0);
        }
    }

    /**
     * A horizontal move past the touch slop is taken from the child, so it swipes instead of
     * tapping.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP && adapter != null) {
            float dx = event.getX() - downX;
            if (dx < -touchSlop && selectedPosition < adapter.getCount() - 1) {
                setSelection(selectedPosition + 1);
            } else if (dx > touchSlop && selectedPosition > 0) {
                setSelection(selectedPosition - 1);
            }
        }
        return true;
    }
}
