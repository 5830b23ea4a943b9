/*
 * Lets a grid show one extra view ahead of its items by wrapping whatever adapter it is given.
 * setAdapter swaps in an inner adapter that reads headerView through getHeaderViewCount on every
 * call. It shifts each position by that count when passing it to the wrapped adapter and reports
 * the header slot as disabled. Because the wrapper forwards observer registration, the wrapped
 * adapter's change notices still refresh the grid. Positions seen by the grid's listeners are grid
 * positions: with a header, position 3 is the wrapped adapter's item 2.
 */
package com.renvino.connectandroidclient.ThirdParty;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with an optional header view at position 0. The adapter's item N is shown at
 * position N + 1, and the header cannot be selected or clicked.
 */
public class HeaderGridView extends GridView {

    /**
     * Null means no header, and every position maps straight to the wrapped adapter.
     */
    private View headerView;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getHeaderViewCount() {
        return headerView == null ? 0 : 1;
    }

    /**
     * Only one header is kept; call before setAdapter.
     */
    public void addHeaderView(View v) {
        headerView = v;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null clears the adapter without wrapping. Otherwise getAdapter returns the wrapper, not
        // the adapter passed in.
        super.setAdapter(adapter == null ? null : new HeaderViewGridAdapter(adapter));
    }

    /**
     * Puts the header in front of the wrapped adapter's items. Data set observers are registered
     * on the wrapped adapter, so its notifyDataSetChanged reaches the grid.
     */
    private class HeaderViewGridAdapter implements ListAdapter {

        private final ListAdapter adapter;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return getHeaderViewCount() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < getHeaderViewCount() ? null : adapter.getItem(position - getHeaderViewCount());
        }

        @Override
        public long getItemId(int position) {
            return position < getHeaderViewCount() ? -1 : adapter.getItemId(position - getHeaderViewCount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same header view is returned each time, ignoring convertView.
            return position < getHeaderViewCount() ? headerView : adapter.getView(position - getHeaderViewCount(), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            // The header/footer type is negative, which tells the grid not to recycle the header,
            // so getViewTypeCount need not count it.
            return position < getHeaderViewCount() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - getHeaderViewCount());
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // A header alone makes the grid non-empty.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return getHeaderViewCount() == 0 && adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= getHeaderViewCount() && adapter.isEnabled(position - getHeaderViewCount());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
