/*
 * Lists WrgInfo entries by name. Entries whose sel flag is set show a check icon and the rest show
 * a cross.
 */
package com.velrito.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrito.R;
import com.velrito.struct.WrgInfo;

import java.util.List;

public class WrgFilterAdapter extends BaseAdapter
{
  private List<WrgInfo> mData;
   
  private LayoutInflater mInflater;
  
  private Drawable mCheck,mCross;

  static class ViewHolder 
  {
    public TextView name;
    public ImageView img;
  }

  public int getCount() 
  {
    return mData.size();
  }

  public Object getItem(int i) 
  {
    // Returns the position itself, boxed as an Integer, and getItemId returns the same position as
    // the id.
    return i;
  }

  public long getItemId(int i) 
  {
    return i;
  }
     
  public WrgFilterAdapter(Context context, List<WrgInfo> data)
  {
    super();
    mInflater = LayoutInflater.from(context);
    // The list is not copied: getCount and getView read the caller's list directly, so changes
    // made to it show after a redraw. data must not be null, since getCount calls size on it.
    mData = data;
    mCheck=context.getResources().getDrawable(R.drawable.checkicon);
    mCross=context.getResources().getDrawable(R.drawable.crossicon);
    
  }

  public View getView(int position, View view, ViewGroup parent) 
  {
    ViewHolder holder;
    if (view == null) 
    {
      view = mInflater.inflate(R.layout.wrg_sel_item, null);
      holder = new ViewHolder();
      holder.name=(TextView)view.findViewById(R.id.wrg_text);
      holder.img=(ImageView)view.findViewById(R.id.wrg_use);
      view.setTag(holder);
    } 
    else 
    {
      holder = (ViewHolder) view.getTag();
    }
      
    // Both icons are drawables loaded once in the constructor. Setting one of them on every row
    // keeps a recycled view from showing a stale icon.
    final WrgInfo wrg=mData.get(position);        
    holder.name.setText(wrg.name);
    if(wrg.sel) holder.img.setImageDrawable(mCheck);
    else holder.img.setImageDrawable(mCross);
    
    return view;
  }
}
