/*
 * Puts full-width footers below grid items by wrapping the adapter in FooterAdapter, which appends
 * padding cells and footer rows after the item positions. Both addFooterView and a column-count
 * change found in onMeasure notify the wrapper, so its counts are recomputed from mFooters and
 * mColumns. Positions below the item count pass straight to the wrapped adapter, which keeps item
 * views, ids and clicks as they were.
 */
package com.ixralor.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that shows footer views, each across the whole width below the items (RecordSetAdapter
 * puts its paginator's preloader there). The adapter given to setAdapter() is wrapped: the last
 * row of items is completed with empty cells, and each footer takes a row of its own, its first
 * cell holding the footer at full width and the other cells keeping its height.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    /**
     * Each footer row's first cell returns the same FrameLayout every time getView asks for it.
     */
    private final ArrayList<FrameLayout> mFooters = new ArrayList<FrameLayout>();
    private FooterAdapter mAdapter;
    /**
     * The value stays 1 until the first measure, so before then each footer takes one cell and no
     * padding is added.
     */
    private int mColumns = 1;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addFooterView(View view) {
        FrameLayout footer = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                GridView grid = GridViewWithHeaderAndFooter.this;
                // The width is forced to the grid's content width, wider than a column cell, so
                // the footer spans the row; the height spec passes through unchanged.
                int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        footer.addView(view);
        mFooters.add(footer);
        // Without an adapter nothing is refreshed; a later setAdapter wraps it with the footers
        // already counted.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The grid always sees the wrapper, and null clears both.
        mAdapter = adapter != null ? new FooterAdapter(adapter) : null;
        super.setAdapter(mAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getNumColumns gives the auto-fit count only after measuring; when it changes, the
        // positions are recomputed, so 7 items going from 3 columns to 2 get 1 padding cell
        // instead of 2.
        int columns = getNumColumns();
        if (columns > 0 && columns != mColumns) {
            mColumns = columns;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter mItems;
        private View mLastItem;

        FooterAdapter(ListAdapter items) {
            mItems = items;
            // Changes in the wrapped data are forwarded so the grid refreshes through the wrapper.
            mItems.registerDataSetObserver(new DataSetObserver() {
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

        private int emptyCells() {
            // For 7 items in 3 columns, (3 - 1) % 3 = 2 cells; for 6 items, (3 - 0) % 3 = 0.
            // Without footers no padding is added.
            return mFooters.isEmpty() ? 0 : (mColumns - mItems.getCount() % mColumns) % mColumns;
        }

        @Override
        public int getCount() {
            // For 7 items, 3 columns and one footer the count is 7 + 2 + 3 = 12: positions 7 and 8
            // are padding, 9 is the footer and 10 and 11 are spacers.
            return mItems.getCount() + emptyCells() + mFooters.size() * mColumns;
        }

        @Override
        public Object getItem(int position) {
            return position < mItems.getCount() ? mItems.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < mItems.getCount() ? mItems.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mItems.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled per position, so padding and footer
            // cells cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position < mItems.getCount() && mItems.isEnabled(position);
        }

        @Override
        public int getViewTypeCount() {
            // Padding and footer cells use negative types and do not count here.
            return mItems.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mItems.getCount()) {
                return mItems.getItemViewType(position);
            }
            int cell = position - mItems.getCount() - emptyCells();
            // Negative types keep these views out of the grid's recycling, so they are never
            // handed to the wrapped adapter as convertView.
            return cell >= 0 && cell % mColumns == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < mItems.getCount()) {
                View item = mItems.getView(position, convertView, parent);
                if (position == mItems.getCount() - 1) {
                    // The last item's view is remembered because the padding cells copy its
                    // height.
                    mLastItem = item;
                }
                return item;
            }
            int cell = position - mItems.getCount() - emptyCells();
            if (cell >= 0 && cell % mColumns == 0) {
                // The first cell of each footer row returns footer number cell / mColumns.
                return mFooters.get(cell / mColumns);
            }
            // The grid starts each row below the last cell of the row before, so the empty cells
            // take the height of the last item, and those of a footer row that of the footer.
            final View row = cell < 0 ? mLastItem : mFooters.get(cell / mColumns);
            // Each call returns a new invisible view, measured to the column width and to the
            // height of its row's reference view, or 0 while no last item has been built yet.
            View space = new View(getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                            row != null ? row.getMeasuredHeight() : 0);
                }
            };
            space.setVisibility(INVISIBLE);
            return space;
        }
    }
}
