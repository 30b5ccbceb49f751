/*
 * Backs a RecyclerView of user accounts copied from MyGlobal, plus one extra last row for adding
 * an account. fillData reads the users in order from the global state, and update reloads them
 * along with the current user, whose row shows a check mark. The edit and delete buttons carry
 * their row position as a tag and share one click listener. A click on a whole row reports its
 * adapter position to the select listener. move swaps two users in the local list.
 */
package com.velrito.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velrito.R;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder>
{
    private List<UserSettings>mData=new ArrayList<UserSettings>();
    /**
     * Click listener shared by every edit and delete button. It tells them apart by the position
     * tag and by which view was clicked.
     */
    private final View.OnClickListener mList;
    private final LayoutInflater mInflater;
    private final Drawable mCheck;
    private final Drawable mAdd;
    /**
     * Position of the current user, taken from MyGlobal.getCurUser; its row shows the check icon.
     */
    private int mSelected;
    /**
     * Background for users whose FLAG_LOCARUS_ID flag is set.
     */
    private final int LOCARUS_ID_COLOR;
    private UserSelectListener mSelectListener;

    public interface UserSelectListener
    {
        void userSelect(int sel);
    }
    
    public UserAdapter(MyGlobal global,Context ctx,View.OnClickListener ls,UserSelectListener slsr)
    {
        fillData(global); 
        mList=ls;
        mInflater = LayoutInflater.from(ctx);
        
        Resources res=ctx.getResources();
        mCheck=res.getDrawable(R.drawable.checkicon);        
        mAdd=res.getDrawable(R.drawable.add_button_normal);        
        mSelected=global.getCurUser();
        LOCARUS_ID_COLOR=res.getColor(R.color.chrome);
        mSelectListener=slsr;
    }
    
    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) 
    {
        final View v=mInflater.inflate(R.layout.user_list_item, viewgroup,false);
        final UserViewHolder vh=new UserViewHolder(v);
        vh.sel=(ImageView)v.findViewById(R.id.user_item_selected);
        vh.text=(TextView)v.findViewById(R.id.user_item_name);
        vh.edit_btn=(Button)v.findViewById(R.id.user_item_edit);
        vh.del_btn=(Button)v.findViewById(R.id.user_item_delete);
        return vh;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int pos) 
    {
        // Positions below the user count are users. The position equal to cnt is the add-account
        // row, which exists because getItemCount is one larger than the user count.
        int cnt=mData.size();
        if(pos<cnt)
        {
            final UserSettings user=mData.get(pos);
            // The check icon is hidden with INVISIBLE rather than GONE, so it still takes up its
            // space in the row.
            holder.sel.setVisibility((pos==mSelected)?View.VISIBLE:View.INVISIBLE);
            holder.sel.setImageDrawable(mCheck);
            holder.text.setText(user.getLogin());
            holder.edit_btn.setVisibility(View.VISIBLE);
            // The tag is the position at bind time. The shared listener reads it back from the
            // button to know which user was chosen.
            holder.edit_btn.setTag(pos); 
            holder.edit_btn.setOnClickListener(mList);
            holder.del_btn.setVisibility(View.VISIBLE);
            holder.del_btn.setTag(pos); 
            holder.del_btn.setOnClickListener(mList);
            // The background is set in both branches, so a recycled holder does not keep the
            // previous row's color.
            if(user.getFlag(UserSettings.FLAG_LOCARUS_ID)) 
              holder.itemView.setBackgroundColor(LOCARUS_ID_COLOR);
            else 
              holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        else
        {
            // The add row reuses the sel ImageView for the add icon and hides both buttons, so no
            // edit or delete can be clicked for a position that has no user.
            holder.sel.setVisibility(View.VISIBLE);
            holder.sel.setImageDrawable(mAdd);
            holder.text.setText(R.string.add_account);
            holder.edit_btn.setVisibility(View.INVISIBLE);
            holder.del_btn.setVisibility(View.INVISIBLE);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }    
            
    @Override
    public int getItemCount() 
    {
        // One more than the user count, for the add-account row. With no users the list shows only
        // that row.
        return mData.size()+1;
    }

    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView text;
        public ImageView sel;
        public Button edit_btn;
        public Button del_btn;
        public UserViewHolder(View v)
        {
            super(v);
            // The holder listens for clicks on the whole row; the buttons get their own listener
            // in onBindViewHolder.
            v.setOnClickListener(this);
        }
        
        public void onItemSelected() 
        {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        public void onItemClear() 
        {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
        
        @Override
        public void onClick(View v)
        {
           // The reported position equals the user count when the add row is clicked. It can also
           // be RecyclerView.NO_POSITION while the holder is not bound.
           if(mSelectListener!=null) mSelectListener.userSelect(getAdapterPosition());
        }
    }
    
    private void fillData(MyGlobal global)
    {
        // The list is rebuilt from scratch on every call, in the order of the getUserByNumber
        // indexes.
        mData.clear();
        final int cnt=global.getUserCount();
        for (int i=0;i<cnt;++i)
        {
          mData.add(global.getUserByNumber(i));
        }
    }

    public void update(MyGlobal global) 
    {
        fillData(global);
        mSelected=global.getCurUser();
        notifyDataSetChanged();
    }
    
    public void move(final int from,final int to)
    {
         // Only the adapter's list changes here; MyGlobal is not touched.
         Collections.swap(mData, from, to);
         notifyItemMoved(from, to);
    }
    
    @Override
    public long getItemId(int i) 
    {
      return 0;
    }
}
