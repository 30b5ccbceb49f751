/*
 * Lets the user pick a device icon and returns its code to the calling screen. The list holds two
 * generated default icons, then car and truck pictures, then brand logos. Below Android Q, the
 * user can also choose a file through FileDialogActivity. The current choice lives in mSelected;
 * it is seeded from saved state or the CUR_IMAGE extra and pushed to the adapter. Leaving by Up or
 * Back returns RESULT_OK only if a choice exists, while a chosen file is returned and closes the
 * screen at once.
 */
package com.velrito.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.BaseDialogFragment;
import com.velrito.R;
import com.velrito.adapters.MyImageListAdapter;
import com.velrito.errors.IconNotFoundError;
import com.velrito.struct.ImageListStruct;
import com.velrito.util.DevIconFactory;

import java.util.ArrayList;

public class ImageSelectActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    /**
     * LOG TAG: Name of the class.
     **/
    private static final String LOG_TAG = "ImageSelectActivity";
    /**
     * Args key: current selected image.
     **/
    public static final String CUR_IMAGE = "CUR_IMAGE";
    /**
     * KEY Save Instance: selected image.
     **/
    private static final String KEY_SELECTED = "SELECTED";
    /**
     * Return: image selected (image code)
     **/
    public static final String REZ_IMAGE = "REZ_IMAGE";


    /**
     * The order of entries here fixes the list positions, and onItemClick maps a tapped position
     * back to an entry's code.
     */
    private ArrayList<ImageListStruct> mData;
    private MyImageListAdapter mAdapter;
    private ListView mList;

    /**
     * Holds the code of the chosen entry; null means nothing is chosen, so leaving keeps the
     * canceled result.
     */
    private String mSelected;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the choice lets it survive recreation, because onCreate prefers this value over
        // the intent extra.
        outState.putString(KEY_SELECTED, mSelected);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_select_layout);
        setupActionBar();
        // This is the default outcome; it stands unless Up, Back or a file result replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);

        Resources resources = this.getResources();
        mData = new ArrayList<>();
        DevIconFactory factory = new DevIconFactory(this);
        //First two icons are the default device icons
        try {
            // If the first lookup throws, the second entry is skipped too and the list starts at
            // "car". Clicks still resolve, since they read the code from the list itself.
            mData.add(new ImageListStruct(new BitmapDrawable(
                    factory.getBitmapById("dev_move")),
                    getString(R.string.def_icon) + " 1", "dev_move"));
            mData.add(new ImageListStruct(new BitmapDrawable(
                    factory.getBitmapById("dev_stop")),
                    getString(R.string.def_icon) + " 2", "dev_stop"));

        } catch (IconNotFoundError e) {
            e.printStackTrace();
        }

        // Each entry carries an image, display text and a code; only the code is stored and
        // returned.
        addItem(resources, R.drawable.car, getString(R.string.car), "car");
        addItem(resources, R.drawable.truck, getString(R.string.truck), "truck");


        addItem(resources, R.drawable.logo_bmw, "BMW", "BMW");
        addItem(resources, R.drawable.logo_dodge, "DODGE", "DODGE");
        addItem(resources, R.drawable.logo_fiat, "FIAT", "FIAT");
        addItem(resources, R.drawable.logo_hino, "HINO", "HINO");
        addItem(resources, R.drawable.logo_kamaz, "KAMAZ", "KAMAZ");
        addItem(resources, R.drawable.logo_kraz, "KRAZ", "KRAZ");
        addItem(resources, R.drawable.logo_lada, "LADA", "LADA");
        addItem(resources, R.drawable.logo_man, "MAN", "MAN");
        addItem(resources, R.drawable.logo_mercedesbenz, "MERCEDES-BENZ", "MERCEDESBENZ");
        addItem(resources, R.drawable.logo_scania, "SCANIA", "SCANIA");


        mList = findViewById(R.id.ImageList);
        mAdapter = new MyImageListAdapter(this, mData);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        // Saved state wins over the intent, so a change made before rotation is not reset to the
        // caller's original value.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED))
            mSelected = savedInstanceState.getString(KEY_SELECTED);
        else {
            Intent intent = this.getIntent();
            if (intent != null) {
                mSelected = intent.getStringExtra(CUR_IMAGE);
            } else mSelected = null;
        }
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::Sel = " + mSelected);

        // The adapter is given the code, not a position.
        mAdapter.setSelected(mSelected);
    }

    /**
     * Set up the {@link androidx.appcompat.app.ActionBar}, if one is present.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // With no choice, the RESULT_CANCELED set in onCreate is what the caller receives.
            if (mSelected != null) {
                Intent it = new Intent();
                Intent intent = this.getIntent();
                if (intent != null) {
                    // The caller's own extras are echoed back; REZ_IMAGE is written afterwards, so
                    // it overrides any copied value under that key.
                    it.putExtras(intent);
                }
                it.putExtra(REZ_IMAGE, mSelected);
                it.putExtra("KEY_DEVICE_CHANGES", true);
                setResult(RESULT_OK, it);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addItem(Resources resources, int image, String text, String code) {
        mData.add(new ImageListStruct(resources.getDrawable(image), text, code));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position just past the image list opens the file chooser
        if (position == mData.size()) {
            // On Q and later, this row only logs a warning and the selection is unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent intent = new Intent(this, FileDialogActivity.class);
                Intent it = this.getIntent();
                if (it != null && it.hasExtra(CUR_IMAGE)) {
                    intent.putExtra(CUR_IMAGE, it.getStringExtra(CUR_IMAGE));
                }
                // Request code 0 is the one onActivityResult checks for.
                startActivityForResult(intent, 0);
            } else {
                Log.w("DROIDFLEETRIWLOGTAG", "Can't open file dir on High Android");
            }
        } else {
            // Tapping only records and highlights the choice; the screen stays open until Up or
            // Back.
            mSelected = mData.get(position).code;
            mAdapter.setSelected(mSelected);

        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors the Up handling; super is not called, so finish() alone closes the screen.
        if (mSelected != null) {
            Intent it = new Intent();
            Intent intent = this.getIntent();
            if (intent != null) {
                it.putExtras(intent);
            }
            it.putExtra(REZ_IMAGE, mSelected);
            it.putExtra("KEY_DEVICE_CHANGES", true);
            setResult(RESULT_OK, it);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {

            //Recebe um arquivo (imagem)
            if (resultCode == RESULT_OK && data != null && data.hasExtra(REZ_IMAGE)) {
                // A file pick skips mSelected entirely: the chooser's REZ_IMAGE is forwarded and
                // the screen finishes at once.
                Intent it = new Intent();
                Intent intent = this.getIntent();
                if (intent != null) {
                    it.putExtras(intent);
                }
                it.putExtra(REZ_IMAGE, data.getStringExtra(REZ_IMAGE));
                it.putExtra("KEY_DEVICE_CHANGES", true);
                setResult(RESULT_OK, it);
                finish();
            } else {
                // When the chooser is canceled or returns no image, the list is only redrawn and
                // the current selection stays.
                mAdapter.notifyDataSetChanged(); //Atualiza se é o mesmo arquivo
            }
        }
    }

    /**
     * This override and the two below pass straight through to BaseActivity with no extra
     * handling.
     */
    @Override
    public boolean dialogMessage(BaseDialogFragment dialog, int which, Bundle vars) {
        return super.dialogMessage(dialog, which, vars);
    }

    @Override
    public boolean onServiceCallBack(int serviceId, int message, Bundle vars) {
        return super.onServiceCallBack(serviceId, message, vars);
    }

    @Override
    public boolean onBroadcastMessage(Intent intent) {
        return super.onBroadcastMessage(intent);
    }

}
