/*
 * HeaderGridView2 wraps the caller's adapter in a HeaderAdapter that puts one row of columns cells
 * before the caller's items. Position 0 returns the container built by addHeaderView, and
 * positions 1 to columns-1 return empty spacers, so original item n sits at grid position n +
 * columns. onMeasure keeps columns equal to the grid's measured column count and notifies the grid
 * when it changes. The click wrapper and the divider drawing subtract or skip that same count.
 */
package com.zenmeren.cointeractiveviewer.customviews;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose first row is one header as wide as the grid. The header row takes the cells of a
 * whole row (the first holds the header, the others are empty), so positions seen by the item
 * click listener are those of the original adapter. A line of the divider colour is drawn under
 * every catalog cell.
 */
public class HeaderGridView2 extends GridView {

    /**
     * Made by addHeaderView; its width is forced to the grid's inner width, so the header spans
     * the whole row although it sits in the first cell.
     */
    private FrameLayout headerContainer;
    private ListAdapter originalAdapter;
    private HeaderAdapter headerAdapter;
    private final Paint dividerPaint = new Paint();

    public HeaderGridView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerPaint.setColor(0);
    }

    public void addHeaderView(View view) {
        headerContainer = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example: a grid measured 1080 px wide with 24 px padding on each side gives the
                // header 1032 px, whatever column width the grid offers.
                int width = HeaderGridView2.this.getMeasuredWidth() - HeaderGridView2.this.getPaddingLeft() - HeaderGridView2.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        // The header fills the container's width but keeps the height from its own layout params,
        // so the view must already carry them; setHeaderViewHeight changes that height later.
        headerContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                view.getLayoutParams().height));
    }

    /**
     * Does nothing before addHeaderView; the header is the container's only child, at index 0.
     */
    public void setHeaderViewHeight(int height) {
        if (headerContainer != null) {
            View header = headerContainer.getChildAt(0);
            header.getLayoutParams().height = height;
            header.requestLayout();
        }
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        // Redraws at once, so the lines take the new colour without waiting for a scroll.
        invalidate();
    }

    public ListAdapter getOriginalAdapter() {
        return originalAdapter;
    }

    /**
     * The grid itself only ever sees the HeaderAdapter; getOriginalAdapter gives callers back the
     * adapter they passed.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        headerAdapter = new HeaderAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    private int getHeaderCellCount() {
        return headerAdapter != null ? headerAdapter.columns : 0;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with 3 columns, grid position 5 becomes original position 2, and
                // positions 0 to 2 (the header row) never reach the listener.
                int originalPosition = position - getHeaderCellCount();
                if (originalPosition >= 0) {
                    listener.onItemClick(parent, view, originalPosition, id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The number of columns is known only once measured; the header row follows it.
        if (headerAdapter != null && getNumColumns() > 0 && getNumColumns() != headerAdapter.columns) {
            // Example: going from 3 to 4 columns makes the header row 4 cells, shifting every
            // original item one grid position later.
            headerAdapter.columns = getNumColumns();
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Colour 0 means no lines, which is the state until setDividerColor sets another colour.
        if (dividerPaint.getColor() != 0) {
            int headerCells = getHeaderCellCount();
            for (int i = 0; i < getChildCount(); i++) {
                // Child i shows grid position getFirstVisiblePosition() + i, so the cells of the
                // header row, whose positions are below headerCells, get no line.
                if (getFirstVisiblePosition() + i >= headerCells) {
                    View child = getChildAt(i);
                    canvas.drawRect(child.getLeft(), child.getBottom() - 1, child.getRight(), child.getBottom(), dividerPaint);
                }
            }
        }
    }

    /**
     * Puts the header row before the original adapter's items.
     */
    private class HeaderAdapter extends BaseAdapter {
        private final ListAdapter adapter;
        /**
         * Starts at 1 and is then set from the measured column count; every position below it
         * belongs to the header row.
         */
        private int columns = 1;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Forwards the inner adapter's changes, so the grid refreshes when only the caller's
            // data changes.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            // Example: 3 columns and 10 items give 13 positions.
            return columns + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < columns ? null : adapter.getItem(position - columns);
        }

        @Override
        public long getItemId(int position) {
            return position < columns ? -1 : adapter.getItemId(position - columns);
        }

        @Override
        public boolean isEnabled(int position) {
            // The header cells can be neither clicked nor selected; for this reason
            // areAllItemsEnabled answers false.
            return position >= columns && adapter.isEnabled(position - columns);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // ITEM_VIEW_TYPE_IGNORE keeps the header and the spacers out of the grid's recycler,
            // so they are never handed back as convertView to the original adapter.
            return position < columns ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - columns);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return headerContainer;
            }
            if (position < columns) {
                // An empty cell as tall as the header, so the header row keeps its height.
                return new View(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // The spacer takes the header's measured height, so the row is as tall as
                        // the header.
                        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerContainer.getMeasuredHeight());
                    }
                };
            }
            return adapter.getView(position - columns, convertView, parent);
        }
    }
}
