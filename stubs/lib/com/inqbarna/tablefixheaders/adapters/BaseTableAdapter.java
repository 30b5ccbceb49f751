// Stand-in for the table library's BaseTableAdapter: a small working replacement with only the
// members this app calls.
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cells of a TableFixHeaders. Body rows and columns count from 0; row -1 is the
 * fixed header row and column -1 the fixed header column, so (-1, -1) is the corner cell.
 */
public abstract class BaseTableAdapter {
    private final DataSetObservable observable = new DataSetObservable();

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();

    /**
     * An empty adapter shows no cells at all, not even headers.
     */
    public boolean isEmpty() {
        return getRowCount() <= 0 && getColumnCount() <= 0;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * Tells the tables showing this adapter to rebuild their cells.
     */
    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }
}
