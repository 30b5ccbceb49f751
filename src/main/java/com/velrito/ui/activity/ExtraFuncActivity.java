/*
 * The adapter shows the settings object; a tap on row 0 flips EXTRA_FUNC_RULER in it and hands the
 * settings back to the adapter to redraw. The change stays in memory until leaving, when
 * onBackPressed saves it.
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
import com.velrito.adapters.ExtraFuncAdapter;
import com.velrito.struct.UserSettings;

/**
 * Turns the extra functions on or off; the only row is the ruler, which MainActivity shows in its
 * menu while UserSettings has EXTRA_FUNC_RULER.
 */
public class ExtraFuncActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    private ExtraFuncAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extra_func_layout);
        setupActionBar();

        ListView list = findViewById(R.id.ExtraFuncList);
        mAdapter = new ExtraFuncAdapter(this, getSettings());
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
        // Taps on any other row are ignored.
        if (position == 0) {
            UserSettings settings = getSettings();
            if (settings.hasExtraFunc(UserSettings.EXTRA_FUNC_RULER))
                settings.removeExtraFunction(UserSettings.EXTRA_FUNC_RULER);
            else
                settings.addExtraFunction(UserSettings.EXTRA_FUNC_RULER);
            mAdapter.update(settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so it saves as Back does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The only place this screen writes the settings.
        saveSettings();
        finish();
    }
}
