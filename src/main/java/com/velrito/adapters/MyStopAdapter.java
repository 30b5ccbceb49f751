/*
 * Shows a list of stops, one row per StopInfo, with the start time, the length of the stop and an
 * optional address. updateData copies a new list into the adapter's own list and triggers a
 * redraw. getView then fills row views from that list, reusing them through a ViewHolder kept as
 * the view's tag. Row backgrounds alternate between two colors by position.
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
import com.velrito.struct.StopInfo;

import java.util.ArrayList;
import java.util.List;

public class MyStopAdapter extends BaseAdapter 
{
	private LayoutInflater mInflater;
	private List<StopInfo> mStops;
	
	/**
	 * A single MyDate reused for every row. getView loads a stop's start time with setDate and
	 * reads it back at once with getDate, so the two calls must stay next to each other.
	 */
	private MyDate mBufDat;
	private Context mContext;
	/**
	 * Background colors for even and odd rows, read once from the chrome and silver color
	 * resources.
	 */
	private final int mCol1,mCol2;
	
    public MyStopAdapter(final Context c) 
    {
      mContext=c; 
      mInflater = LayoutInflater.from(c);
      mStops=new ArrayList<StopInfo>();
      
      mBufDat=new MyDate();
      
      final Resources r=c.getResources();
 
      mCol1=r.getColor(R.color.chrome);
      mCol2=r.getColor(R.color.silver);
    }

    public int getCount() 
    {
      return mStops.size();
    }

    public Object getItem(int i) 
    {
      return null;
    }
    
    public long getItemId(int i) 
    {
      return 0;
    }
    
    /**
     * Inflates stop_list_item only when no recycled view is passed in. Its four TextViews are kept
     * in a ViewHolder set as the view's tag, so recycled views skip the findViewById lookups.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
      ViewHolder holder;
      
      if (convertView == null) 
      {
        convertView = mInflater.inflate(R.layout.stop_list_item, null);

        holder = new ViewHolder();
        
        holder.time=(TextView)convertView.findViewById(R.id.stop_item_time);
        holder.longTime=(TextView)convertView.findViewById(R.id.stop_item_long);
        
        holder.address=(TextView)convertView.findViewById(R.id.stop_item_address);
        holder.address_title=(TextView)convertView.findViewById(R.id.stop_item_address_title);

        convertView.setTag(holder);
      } 
      else
      {
        holder = (ViewHolder)convertView.getTag();
      }

      holder.time.setText("???");
      holder.longTime.setText("???");

      // A position at or past the list size keeps the placeholder text and only gets its row
      // color.
      if(position>=mStops.size())
      {
        holder.time.setText("???");
        holder.longTime.setText("???");
      }
      else
      {
        final StopInfo stop_info=mStops.get(position);
        mBufDat.setDate(stop_info.timeBegin);
        holder.time.setText(mBufDat.getDate());
        // The stop length is end minus start, handed to MyDate.formatTimeCount with the context; a
        // stop from 1000 to 4600 passes 3600.
        holder.longTime.setText(MyDate.formatTimeCount(stop_info.timeEnd-stop_info.timeBegin,mContext));
        // An empty address hides both the address and its title. They are set visible again in the
        // other branch because a recycled row may still have them hidden.
        if(stop_info.address.length()>0)
        {
          holder.address.setVisibility(TextView.VISIBLE);
          holder.address_title.setVisibility(TextView.VISIBLE);
          holder.address.setText(stop_info.address);
        }
        else
        {
          holder.address.setVisibility(TextView.GONE);
          holder.address_title.setVisibility(TextView.GONE);
        }
      }
      
      // Even positions get the first color and odd ones the second, so position 0 uses chrome and
      // position 1 silver.
      if((position%2)==0) convertView.setBackgroundColor(mCol1);
      else convertView.setBackgroundColor(mCol2);

      return convertView;
    }
    
    public void clear() 
    {
        mStops.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Copies the given elements into the adapter's own list, so later edits to the caller's list
     * do not show until the next call. stops must not be null, since addAll reads it.
     */
    public void updateData(final List<StopInfo>stops) 
    {
        mStops.clear();
        mStops.addAll(stops);
        notifyDataSetChanged();
    }

    private static class ViewHolder 
    {
        public TextView time;
        public TextView longTime;
        public TextView address;
        public TextView address_title;
    }
}
