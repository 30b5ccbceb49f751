/*
 * Fills a list of found devices from a cursor, showing the string in column 1 of each cursor row.
 * newView inflates a row, stores a holder in its tag and fills the text. bindView reuses that
 * holder for recycled rows. When the list is filtered, runQueryOnBackgroundThread wraps the result
 * of mData.filter for the query text in a new MyDeviceCursor.
 */
package com.velrito.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.velrito.R;
import com.velrito.struct.MyDeviceCursor;
import com.velrito.struct.MyDeviceGetter;

public class FindedDeviceAdapter extends CursorAdapter {

    /**
     * Source used only for filtering; the first rows come from the cursor given to the
     * constructor.
     */
    private MyDeviceGetter    mData;

    private static class ViewHolder {
        public TextView tv;
    }

    public FindedDeviceAdapter(Context context, Cursor cur, MyDeviceGetter data)
    {
        super(context, cur);
        mData = data;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // The tag is set only in newView, so every view that reaches bindView must have been
        // created there.
        ViewHolder holder = (ViewHolder)v.getTag();
        String text = createItem(cursor);
        holder.tv.setText(text);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.simple_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.tv = (TextView)view.findViewById(R.id.textField);
        view.setTag(holder);
        String text = createItem(cursor);
        holder.tv.setText(text);
        return view;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence query) {
        // A null query gives a null cursor, and CursorAdapter then reports no rows.
        if (query != null) {
            MyDeviceCursor c = new MyDeviceCursor(mData.filter(query.toString()));
            return c;
        }
        return null;
    }

    private String createItem(Cursor cur)
    {
        // Reads the second column of the current cursor row; a null cursor yields an empty string.
        return (cur!=null) ? cur.getString(1) : "";
    }

    public void close()
    {
    }
}
