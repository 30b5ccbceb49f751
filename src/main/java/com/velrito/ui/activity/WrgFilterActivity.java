/*
 * onCreate builds one row for each type 0 to 31 from the saved mask; each tap flips a row,
 * rebuilds the whole mask from all rows and stores it in the settings object, which is saved on
 * leaving.
 */
package com.velrito.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.R;
import com.velrito.adapters.WrgFilterAdapter;
import com.velrito.struct.WrgInfo;

import java.util.ArrayList;

/**
 * Chooses the warning types the device-warning check keeps. A checked type sets bit (1 << type) of
 * UserSettings' filter mask, the test TaskDevWrgCheck applies to each warning.
 */
public class WrgFilterActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * The mask is an int, so types 0 to 31 can be filtered.
     **/
    private static final int WRG_TYPES = 32;

    private ArrayList<WrgInfo> mData;
    private WrgFilterAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wrg_filter_layout);
        setupActionBar();

        int filters = getSettings().getWrgCheckFilters();
        mData = new ArrayList<>();
        // For example a saved mask of 5 (binary 101) selects types 0 and 2.
        for (int type = 0; type < WRG_TYPES; type++) {
            WrgInfo wrg = new WrgInfo(getString(R.string.wrg_type_format, type), type);
            // For type 31, 1 << 31 is Integer.MIN_VALUE, a negative number, yet the & still tests
            // that single bit.
            wrg.sel = (filters & (1 << type)) != 0;
            mData.add(wrg);
        }

        ListView list = findViewById(R.id.WrgFilterList);
        mAdapter = new WrgFilterAdapter(this, mData);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        WrgInfo wrg = mData.get(position);
        wrg.sel = !wrg.sel;
        mAdapter.notifyDataSetChanged();

        // Rebuilt from every row instead of flipping one bit, so the mask always matches the rows:
        // types 0 and 3 selected give 1 | 8 = 9.
        int filters = 0;
        for (WrgInfo info : mData) {
            if (info.sel)
                filters |= 1 << info.num;
        }
        // Only in memory here; onBackPressed saves it.
        getSettings().setWrgCheckFilters(filters);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so the mask is saved as on Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        saveSettings();
        finish();
    }
}
