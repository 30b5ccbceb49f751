/*
 * Lists warnings, one row per WarningInfo, with its message, its begin time formatted by
 * MyDate.format and an optional address. updateData copies the given warnings into the adapter's
 * list and triggers a redraw. getView reuses rows through a ViewHolder stored as the view's tag
 * and colors them alternately by position.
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
import com.velrito.struct.WarningInfo;

import java.util.ArrayList;
import java.util.List;

public class MyWarningAdapter extends BaseAdapter 
{
    private LayoutInflater mInflater;
    private List<WarningInfo> mWarnings;
    
    private final int mCol1;
    private final int mCol2;

    /**
     * Caches a row's four TextViews. getView uses the no-argument constructor and fills all four
     * fields itself, while the one-argument constructor sets only text.
     */
    public static class ViewHolder 
    {
      public TextView text;
      public TextView time;        
      public TextView address;        
      public TextView address_title;        
    
      public ViewHolder(TextView text)
      {
          this.text = text;
      }

		  public ViewHolder()
		  {
		    text = null;
		  }
    }
   
    public MyWarningAdapter(final Context c) 
    {
      mInflater = LayoutInflater.from(c);
      mWarnings=new ArrayList<WarningInfo>();
      
      final Resources r=c.getResources();
      mCol1=r.getColor(R.color.chrome);
      mCol2=r.getColor(R.color.silver);
    }

    public int getCount() {
      return mWarnings.size();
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
        convertView = mInflater.inflate(R.layout.warning_list_item, null);

        holder = new ViewHolder();
        
        holder.text=(TextView)convertView.findViewById(R.id.warning_irem_msg);
        holder.time=(TextView)convertView.findViewById(R.id.warning_time_text);
        holder.address=(TextView)convertView.findViewById(R.id.warning_irem_address);
        holder.address_title=(TextView)convertView.findViewById(R.id.warning_irem_address_title);

        convertView.setTag(holder);
      } 
      else 
      {
        holder = (ViewHolder)convertView.getTag();
      }

       // The message starts as a placeholder, so a position past the list does not show the
       // previous warning's message.
       holder.text.setText("???");

       if(position<mWarnings.size())
       { 
         holder.text.setText(mWarnings.get(position).msg);
         holder.time.setText(MyDate.format(mWarnings.get(position).timeBegin));
         // A blank address hides both address views. They are made visible again for non-empty
         // addresses because a recycled row may still have them hidden.
         if(mWarnings.get(position).address.length()>0)
         {
           holder.address.setVisibility(TextView.VISIBLE);
           holder.address_title.setVisibility(TextView.VISIBLE);
           holder.address.setText(mWarnings.get(position).address);
         }
         else
         {
           holder.address.setVisibility(TextView.GONE);
           holder.address_title.setVisibility(TextView.GONE);
         }
       }
       // The color is set for every position, including any past the list: even positions get
       // chrome and odd ones silver.
       if((position%2)==0) convertView.setBackgroundColor(mCol1);
       else convertView.setBackgroundColor(mCol2);

      return convertView;
    }

    /**
     * Copies the elements, so the adapter does not share the caller's list. warnings must not be
     * null.
     */
    public void updateData(final List<WarningInfo>warnings) 
    {
      mWarnings.clear();
      mWarnings.addAll(warnings);
      notifyDataSetChanged();
    }

    public void clear() 
    {
        mWarnings.clear();
        notifyDataSetChanged();
    }
}
