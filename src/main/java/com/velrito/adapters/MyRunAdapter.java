/*
 * Lists runs after a leading whole-track row. updateData keeps the entries that come before the
 * first type 9 entry, and countRuns records that entry's mileage for the whole-track row. Row 0
 * shows the all_track label and that mileage, and row n shows run n-1 as its begin and end dates
 * with its mileage. mSelected uses this shifted numbering, so 0 selects the whole-track row.
 */
package com.velrito.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.MyDate;
import com.velrito.struct.RunInfo;

import java.util.ArrayList;
import java.util.List;

public class MyRunAdapter extends BaseAdapter {

    private static class ViewHolder {
        public TextView text;
        public TextView miliage;
    }

    private List<RunInfo> mRuns;
    private Context mContext;
    private LayoutInflater mInflater;
    private int mSelected;
    private int mSelColor;
    /**
     * Mileage for the whole-track row; it stays -1.0 without a type 9 entry and is then shown as
     * "-1.00".
     */
    private double mAllTrackMiliage;

    /**
     * mBufDate and mStringBuilder are reused by every getView call and are reset before each use,
     * so no new date or builder is created per row.
     */
    private MyDate mBufDate;

    private StringBuilder mStringBuilder;

    public MyRunAdapter(Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mSelColor = context.getResources().getColor(R.color.menuselectcolor);
        mRuns = new ArrayList<RunInfo>();
        mBufDate = new MyDate();
        mStringBuilder = new StringBuilder();
        mAllTrackMiliage = -1.0;
    }

    // counts runs before the whole-track entry (type 9) and stores its mileage, -1 without one
    private int countRuns(List<RunInfo> data)
    {
        int c = 0;
        // The reset keeps a list without a type 9 entry from showing the mileage of a previous
        // list.
        mAllTrackMiliage = -1.0;
        for(int i=0;i<data.size();i++)
        {
            RunInfo ri = data.get(i);
            if(ri.type == 9) {
                mAllTrackMiliage = ri.mileage;
                break;
            }
            c++;
        }
        return c;
    }

    /**
     * Takes a row index that counts the whole-track row as 0.
     */
    public void setSelected(int sel)
    {
        mSelected = sel;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The extra row for the whole track means even an empty run list gives one row.
        return mRuns.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if(convertView == null)
        {
            convertView = mInflater.inflate(R.layout.run_list_item, null);

            holder = new ViewHolder();
            holder.text = (TextView)convertView.findViewById(R.id.run_item_text);
            holder.miliage = (TextView)convertView.findViewById(R.id.run_miliage_text);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // "???" stays only when the position is past the run list; it also overwrites text left on
        // a recycled view.
        holder.text.setText("???");
        if(position == mSelected)
            convertView.setBackgroundColor(mSelColor);
        else
            convertView.setBackgroundColor(0);
        if(position == 0)
        {
            holder.text.setText(mContext.getString(R.string.all_track));
            // String.format without a locale uses the default locale, so 12.3 may show as "12.30"
            // or "12,30".
            String miliage = mContext.getString(R.string.mileage) + ": " + String.format("%.2f", mAllTrackMiliage);
            holder.miliage.setText(miliage);
        } else {
            // Shifts the row index past the whole-track row to index the run list.
            position--;
            if (position < mRuns.size()) {
                RunInfo ri = mRuns.get(position);
                mStringBuilder.setLength(0);
                // setDate must come before each getDate, because the same MyDate holds the begin
                // date and then the end date.
                mBufDate.setDate(ri.timeBegin);
                mStringBuilder.append(mBufDate.getDate());
                mStringBuilder.append(" - ");
                mBufDate.setDate(ri.timeEnd);
                mStringBuilder.append(mBufDate.getDate());
                holder.text.setText(mStringBuilder.toString());
                String miliage = mContext.getString(R.string.mileage) + ": " + String.format("%.2f", ri.mileage);
                holder.miliage.setText(miliage);
            }
        }

        return convertView;
    }

    public void updateData(List<RunInfo> runs, int selected)
    {
        mRuns.clear();
        int rc = countRuns(runs);
        // Runs are listed only when more than one precedes the type 9 entry: [run, run, type 9]
        // gives 3 rows, while [run, type 9] gives just the whole-track row. The whole-track
        // mileage is recorded in both cases.
        if(rc > 1)
        {
            // Stops at the same type 9 entry as countRuns, so exactly rc runs are copied.
            for(int i=0;i<runs.size();i++) {
                RunInfo ri = runs.get(i);
                if(ri.type == 9)
                    break;
                mRuns.add(ri);
            }
        }
        mSelected = selected;
        notifyDataSetChanged();
    }

    /**
     * Leaves only the whole-track row, showing -1.00 and selected.
     */
    public void clear()
    {
        mRuns.clear();
        mSelected = 0;
        mAllTrackMiliage = -1.0;
        notifyDataSetChanged();
    }
}
