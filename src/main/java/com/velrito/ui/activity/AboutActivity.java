/*
 * onCreate fills the list from AboutAdapter and sends taps to onItemClick, which builds one intent
 * per known row and starts it; Up in the action bar only finishes.
 */
package com.velrito.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.R;
import com.velrito.adapters.AboutAdapter;

/**
 * The rows of AboutAdapter; a tap opens what the row names: the store page, the company site, the
 * help site or an e-mail to the developers.
 */
public class AboutActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        setupActionBar();

        ListView list = findViewById(R.id.AboutList);
        list.setAdapter(new AboutAdapter(this));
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
        // The positions are AboutAdapter's rows.
        Intent intent;
        switch (position) {
            case 0:
                // A market: link to this app's own package name.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                break;
            case 1:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.locarus_site)));
                break;
            case 2:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wiki_site)));
                break;
            case 3:
                // ACTION_SENDTO with a mailto: address, so only apps that send mail answer it.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.dev_email)));
                break;
            // Rows beyond 3 return here, so intent is always set when it is used below.
            default:
                return;
        }
        // With no app for the intent, for example no store app, startActivity throws
        // ActivityNotFoundException; it is logged so the tap does nothing instead of crashing.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("DROIDFLEETRIWLOGTAG", "AboutActivity::no app for " + intent.getData(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
