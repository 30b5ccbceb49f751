package com.velrito.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.R;
import com.velrito.adapters.FileListAdapter;
import com.velrito.struct.MyFileListStruct;
import com.velrito.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks an icon file (below Android Q): folders open on a click, an image file is selected, and
 * leaving returns the selected path as REZ_IMAGE, as ImageSelectActivity does with its icons.
 */
public class FileDialogActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Requested width and height for the decoded thumbnails of image files.
     */
    private static final int ICON_SIZE = 48;

    private ListView mList;
    private List<MyFileListStruct> mData;
    /** The current icon file, marked until another file is selected. */
    private String mCurrent;
    private String mSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_layout);
        setupActionBar();
        // The default result is canceled, so leaving without selecting a file returns nothing.
        setResult(RESULT_CANCELED);

        mList = findViewById(R.id.FileList);
        mList.setOnItemClickListener(this);

        // Starts in the folder of the current icon file, else in the app's folder.
        mCurrent = getIntent().getStringExtra(ImageSelectActivity.CUR_IMAGE);
        File dir = null;
        if (mCurrent != null && new File(mCurrent).isFile()) {
            dir = new File(mCurrent).getParentFile();
        } else if (getAppFilesDir() != null) {
            dir = new File(getAppFilesDir());
        }
        // When the start folder is missing or is not a folder, listing starts at the external
        // storage root.
        if (dir == null || !dir.isDirectory()) {
            dir = Environment.getExternalStorageDirectory();
        }
        fill(dir);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Lists the parent folder as "..", then the folders, then the files that decode as images.
     */
    private void fill(File dir) {
        setTitle(dir.getPath());
        mData = new ArrayList<>();
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            mData.add(new MyFileListStruct(null, "..", dir.getParent(), false));
        }
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable folder. The folder then shows only its ".."
        // row.
        if (files == null) {
            files = new File[0];
        }
        // Files sort by path, so names in one folder come out in path order.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                mData.add(new MyFileListStruct(null, f.getName() + "/", f.getPath(), false));
            }
        }
        for (File f : files) {
            if (f.isFile()) {
                // Every file is decoded to decide whether it is listed. A file that does not
                // decode as an image is left out.
                Bitmap b = BitmapUtils.decodeSampledBitmapFromFile(f.getPath(), ICON_SIZE, ICON_SIZE);
                if (b != null) {
                    mData.add(new MyFileListStruct(new BitmapDrawable(getResources(), b), f.getName(), f.getPath(), true));
                }
            }
        }
        // The mark goes to the selected file, otherwise to the current icon file.
        mList.setAdapter(new FileListAdapter(this, mData, mSelected != null ? mSelected : mCurrent));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyFileListStruct f = mData.get(position);
        if (f.isFile) {
            mSelected = f.path;
            ((FileListAdapter) mList.getAdapter()).setSelected(position);
        } else {
            // Changing folder keeps mSelected, so a file selected in another folder is still
            // returned.
            fill(new File(f.path));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mSelected != null) {
            Intent it = new Intent();
            it.putExtra(ImageSelectActivity.REZ_IMAGE, mSelected);
            setResult(RESULT_OK, it);
        }
        finish();
    }
}
