/*
 * Supplies a fixed four-row about list whose rows are built in code instead of inflated from a
 * layout. The constructor reads the installed package's version name once and caches it with the
 * app name. getView then assembles each row as a vertical stack of TextViews made by createText,
 * choosing the strings by position. Rows 1 and 2 show their second line in blue, and any position
 * outside 0 to 3 is logged and returned as an empty layout.
 */
package com.velrito.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrito.R;

public class AboutAdapter extends BaseAdapter {
    private static final String LOG_TAG = AboutAdapter.class.getSimpleName();
    private Context mContext;
    private String  mAppVer;
    private String  mAppName;

    /**
     * Row count reported to the list. It must match the cases handled in getView, since position 4
     * or above falls into the logging default.
     */
    private static final int SIZE = 4;

    public AboutAdapter(Context context){
        this.mContext = context;
        // Both fields start as the unknown string, so a failed package lookup still leaves
        // printable values.
        mAppVer = context.getString(R.string.unknown);
        mAppName = context.getString(R.string.unknown);
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            mAppVer = packageInfo.versionName;
            // This is set only after the lookup succeeds, so when getPackageInfo throws, the name
            // shown in row 0 stays the unknown string along with the version.
            mAppName = context.getString(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return SIZE;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Each call makes a new TextView bound to the adapter's context and applies the given style
     * resource, for example BigTextStyle for a row caption and NormalTextStyle for its detail
     * lines.
     */
    private TextView createText(String text, int style){
        TextView rt = new TextView(mContext);
        rt.setText(text);
        rt.setTextAppearance(mContext, style);
        return  rt;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A fresh layout is built on every call and the recycled view argument is not reused, so
        // each row's contents depend only on the position.
        LinearLayout ll = new LinearLayout(mContext);
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        switch(position){
            case 0:{
                ll.addView(createText(mContext.getString(R.string.program), R.style.BigTextStyle));
                // Joins the name and version with one space; when the lookup failed, both halves
                // are the unknown string.
                ll.addView(createText(mAppName + " " + mAppVer, R.style.NormalTextStyle));
                ll.addView(createText(mContext.getString(R.string.click_to_gplay), R.style.NormalTextStyle));
                break;
            }
            case 1:{
                ll.addView(createText(mContext.getString(R.string.company_site), R.style.BigTextStyle));
                TextView site = createText(mContext.getString(R.string.locarus_site), R.style.NormalTextStyle);
                site.setTextColor(Color.BLUE);
                ll.addView(site);
                ll.addView(createText(mContext.getString(R.string.click_to_go), R.style.NormalTextStyle));

                break;
            }
            case 2:{
                ll.addView(createText(mContext.getString(R.string.help), R.style.BigTextStyle));
                TextView site = createText(mContext.getString(R.string.wiki_site), R.style.NormalTextStyle);
                site.setTextColor(Color.BLUE);
                ll.addView(site);
                ll.addView(createText(mContext.getString(R.string.click_to_go), R.style.NormalTextStyle));
                break;
            }
            case 3:{
                ll.addView(createText(mContext.getString(R.string.send_email_dev), R.style.BigTextStyle));
                ll.addView(createText(mContext.getString(R.string.comments_suggestions), R.style.NormalTextStyle));
                break;
            }
            default:{
                String method = String.format("getView() : undefined line number <%d>", position);
                String errStr = getClass().getSimpleName() + "::" + method;
                Log.e("DROIDFLEETRIWLOGTAG", errStr);
                break;
            }
        }
        return ll;
    }
}
