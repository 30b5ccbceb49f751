/*
 * Shows which optional extra functions are switched on in the user settings, with one row per
 * function and a check or cross image beside its name. The constructor and update both copy the
 * settings' enabled function names into a private set. getView looks up each row's function key in
 * that set.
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
import com.velrito.struct.UserSettings;

import java.util.HashSet;
import java.util.Set;

public class ExtraFuncAdapter extends BaseAdapter {
    private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * Enabled function keys copied from the settings. A set makes contains a direct lookup and
     * drops duplicates.
     */
    private Set<String> mExtras;
    private Drawable mCheck;
    private Drawable mCross;

    static class ViewHolder{
        public ImageView img;
        public TextView  name;
    }
    /**
     * One row, for the ruler. A new function needs both a larger count and a matching case in
     * getView.
     */
    private static final int SIZE = 1;

    public ExtraFuncAdapter(Context context, UserSettings sets){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mExtras = new HashSet<>();
        mExtras.addAll(sets.getExtraFunctions());
        mCheck = context.getResources().getDrawable(R.drawable.checkicon);
        mCross = context.getResources().getDrawable(R.drawable.crossicon);
    }

    @Override
    public int getCount() {
        return SIZE;
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view,  ViewGroup viewGroup) {
        ViewHolder holder = null;
        String name = "";
        boolean set = false;
        if (view == null) {
            view = mInflater.inflate(R.layout.wrg_sel_item, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.wrg_text);
            holder.img = (ImageView) view.findViewById(R.id.wrg_use);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        switch(i){
            case 0:{
                name = mContext.getString(R.string.extra_ruler);
                // The row is checked only when this exact key is among the enabled functions.
                set = mExtras.contains("EXTRA_FUNC_RULER");
                break;
            }
            // Any other position gets an empty name and the cross image.
            default:{

                break;
            }
        }
        holder.name.setText(name);
        holder.img.setImageDrawable(set ? mCheck : mCross);
        return view;
    }
    public void  update(UserSettings sets){
        // Cleared first so that functions switched off in the settings also drop out.
        mExtras.clear();
        mExtras.addAll(sets.getExtraFunctions());
        notifyDataSetChanged();
    }
}
