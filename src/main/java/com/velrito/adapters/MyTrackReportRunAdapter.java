/*
 * Lists runs, one row per RunInfo, showing the begin and end times joined by " - " and a row
 * number. The row count is kept apart from the list. updateData normally shows every run, but
 * shows only the first when exactly two runs are given and the second has type 9. Rows of type 9
 * get their own background and "+" in place of a number; other rows alternate two colors.
 */
package com.velrito.adapters;

import android.content.Context;
import android.content.res.Resources;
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

public class MyTrackReportRunAdapter extends BaseAdapter
{
  private LayoutInflater mInflater;
  private MyDate mBufDate;
  /**
   * Number of rows reported to the list, which can be lower than mRuns.size(). Only updateData and
   * clear set it.
   */
  private int mCount;
  private int mCol1,mCol2,mCol3;
  private List<RunInfo> mRuns;
  
  /**
   * Reused across rows to build the time range without a new builder per call. It is emptied with
   * setLength(0) before each use.
   */
  private StringBuilder mStringBuilder;
  private Context mContext;
  
    public MyTrackReportRunAdapter(final Context c) 
    {
      mInflater = LayoutInflater.from(c);
      mContext=c;
      mRuns=new ArrayList<RunInfo>();
      mBufDate=new MyDate();
      mStringBuilder=new StringBuilder();
      mCount=0;
      
      final Resources r=c.getResources();
 
      mCol1=r.getColor(R.color.chrome);
      mCol2=r.getColor(R.color.silver);
      mCol3=r.getColor(R.color.pale_pink);

    }

    public int getCount() 
    {
      return mCount;
    }

    public Object getItem(int i) {
      return null;
    }

    public long getItemId(int i) {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
      ViewHolder holder;

      if (convertView == null) 
      {
        convertView = mInflater.inflate(R.layout.tr_run_list_item, null);

        holder = new ViewHolder();
        holder.text = (TextView)convertView.findViewById(R.id.run_item_text);
        holder.number = (TextView)convertView.findViewById(R.id.tr_shift_item_number);
        convertView.setTag(holder);
      } 
      else 
      {
        holder = (ViewHolder)convertView.getTag();
      }

      holder.text.setText("???");
       
       // Positions past the list get an empty row.
       if(position<mRuns.size())
       { 
         final RunInfo run=mRuns.get(position);
         // Type 9 is checked first, so its pale pink overrides the even/odd alternation.
         if(run.type==9)
         {
           convertView.setBackgroundColor(mCol3);
         }
         else if((position%2)==0) 
         {
           convertView.setBackgroundColor(mCol1);
         }
         else convertView.setBackgroundColor(mCol2);
         
         mStringBuilder.setLength(0);
         mBufDate.setDate(run.timeBegin);
         mStringBuilder.append(mBufDate.getDate());
         mStringBuilder.append(" - ");
         // mBufDate is loaded twice in turn, begin then end, and each value is read right after it
         // is set.
         mBufDate.setDate(run.timeEnd);
         mStringBuilder.append(mBufDate.getDate());
         holder.text.setText(mStringBuilder.toString());
         // Other rows are numbered from 1, so position 0 shows 1.
         if(run.type==9) holder.number.setText("+");
         else holder.number.setText(String.valueOf(position+1));
       }
       else
       {
         // Color 0 is fully transparent, clearing any color a recycled view still carries.
         convertView.setBackgroundColor(0);
       }

      return convertView;
    }

    public void updateData(final List<RunInfo>runs) 
    {
      mRuns.clear();
      mRuns.addAll(runs);
      // Two runs whose second has type 9 give one row, while three runs give three rows whatever
      // their types.
      if(runs.size()==2&&runs.get(1).type==9) mCount=1;
      else mCount=runs.size();
      notifyDataSetChanged();
    }

    public void clear() 
    {
        mRuns.clear();
        mCount=0;
        notifyDataSetChanged();
    }
    
    private static class ViewHolder 
    {
        public TextView text;
        public TextView number;        
    }
}
