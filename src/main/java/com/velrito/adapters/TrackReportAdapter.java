/*
 * Shows an array of strings as a single-choice menu. The entry at the selected index gets the menu
 * selection color and the others stay transparent. setSelected changes that index and redraws.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrito.R;

public class TrackReportAdapter extends BaseAdapter
{
  private LayoutInflater mInflater;
  private String [] mData;
  /**
   * Index of the highlighted entry. A value outside 0 to length - 1 highlights nothing.
   */
  private int mSelected;
  private int mMenuselectcolor;
  private static class ViewHolder 
  {
    public TextView tv;
  }

  public void setSelected(int sec)
  {
    mSelected=sec;
    notifyDataSetChanged();
  }

  public TrackReportAdapter(final Context c,final String []data,final int selected) 
  {
    mInflater = LayoutInflater.from(c);
    mMenuselectcolor=c.getResources().getColor(R.color.menuselectcolor);
    // The array is kept by reference, so its length sets getCount and edits to its entries show on
    // the next redraw.
    mData=data;
    mSelected=selected;

  }

  public int getCount() 
  {
    return mData.length;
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

      convertView = mInflater.inflate(R.layout.simple_list_item, null);

      holder = new ViewHolder();
      
      holder.tv=(TextView)convertView.findViewById(R.id.textField);

      convertView.setTag(holder);
    } 
    else 
    {
      holder = (ViewHolder)convertView.getTag();
    }

    holder.tv.setText(mData[position]);
     
     // Both branches set a color, so a recycled view that was highlighted before is cleared.
     if(position==mSelected) convertView.setBackgroundColor(mMenuselectcolor);
     else convertView.setBackgroundColor(Color.TRANSPARENT);

    return convertView;
  }
}
