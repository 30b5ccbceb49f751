/*
 * onCreate picks the mode: with an IMEI the device list is hidden and that device is shown at
 * once; otherwise the device list is filled and a tap on it calls showDevice. One onItemClick
 * serves both lists, told apart by the parent's id. Edits change the MyDevice object taken from
 * the settings' device list, and each edit ends in deviceChanged, which redraws the rows, saves
 * and sets the result.
 */
package com.velrito.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.BaseDialogFragment;
import com.velrito.R;
import com.velrito.adapters.DeviceListAdapter;
import com.velrito.adapters.DeviceSettingsAdapter;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.ui.fragment.PswChangeDialog;

/**
 * Settings of one device: own icon on or off, the moving and stopped icons (ImageSelectActivity)
 * and, for a protected device, its password (PswChangeDialog). Started with KEY_IMEI for that
 * device, or without it, when the device is first picked from the user's device list. Every
 * change is saved at once and reported with KEY_DEVICE_CHANGES.
 */
public class DeviceSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** Request codes are the icon types of DeviceIcon.setIcon. */
    private static final int REQUEST_ICON_STOP = 0;
    private static final int REQUEST_ICON_MOVE = 1;
    private static final String PSW_DLG_TAG = "PSW_DLG_TAG";

    /**
     * Null until showDevice runs; the settings rows act on it.
     */
    private MyDevice mDevice;
    private DeviceListAdapter mDeviceListAdapter;
    private DeviceSettingsAdapter mAdapter;
    private ListView mSettingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_settings_layout);
        setupActionBar();

        MyDeviceList devices = getSettings().getDeviceList();
        mSettingsList = findViewById(R.id.dev_set_list);
        mSettingsList.setOnItemClickListener(this);
        ListView deviceList = findViewById(R.id.dev_set_devices);

        String imei = getIntent().getStringExtra("KEY_IMEI");
        if (imei != null) {
            deviceList.setVisibility(View.GONE);
            showDevice(devices.find(imei));
        } else {
            mDeviceListAdapter = new DeviceListAdapter(this, devices);
            deviceList.setAdapter(mDeviceListAdapter);
            deviceList.setOnItemClickListener(this);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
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

    private void showDevice(MyDevice dev) {
        mDevice = dev;
        // The adapter is made for the first device shown and then reused through update when
        // another device is picked.
        if (mAdapter == null) {
            mAdapter = new DeviceSettingsAdapter(this, dev);
            mSettingsList.setAdapter(mAdapter);
        } else {
            mAdapter.update(dev);
        }
        mSettingsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The device list's position indexes the settings' device list, the same list given to
        // DeviceListAdapter.
        if (parent.getId() == R.id.dev_set_devices) {
            MyDevice dev = getSettings().getDeviceList().get(position);
            // Marks the picked device in the list.
            mDeviceListAdapter.setCurrent(dev.imei);
            showDevice(dev);
            return;
        }
        switch (position) {
            case 0:
                // Own icon on or off; an own icon starts from the keys the device has.
                if (mDevice.icon.isDefault()) {
                    mDevice.icon.setCustom();
                } else {
                    mDevice.icon.setDefault();
                }
                deviceChanged();
                break;
            case 1:
            case 2:
                // Disabled rows (default icon) are not changed here.
                if (!mDevice.icon.isDefault()) {
                    // Row 1 is the moving icon and row 2 the stopped one; the type is also the
                    // request code, so a tap on row 2 sends 0 and onActivityResult later calls
                    // setIcon(0, path).
                    int type = position == 1 ? REQUEST_ICON_MOVE : REQUEST_ICON_STOP;
                    Intent intent = new Intent(this, ImageSelectActivity.class);
                    intent.putExtra(ImageSelectActivity.CUR_IMAGE, mDevice.icon.getIconId(type));
                    startActivityForResult(intent, type);
                }
                break;
            case 3:
                // The dialog starts from the current password; its result returns through
                // dialogMessage.
                showMyDialog(PswChangeDialog.newInstance(mDevice.psw), PSW_DLG_TAG);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without REZ_IMAGE leaves the icon as it is.
        if (resultCode == RESULT_OK && data != null && data.hasExtra(ImageSelectActivity.REZ_IMAGE)) {
            mDevice.icon.setIcon(requestCode, data.getStringExtra(ImageSelectActivity.REZ_IMAGE));
            deviceChanged();
        }
    }

    @Override
    public boolean dialogMessage(BaseDialogFragment dialog, int command, Bundle params) {
        // Other dialogs and commands go on to the base class.
        if (command == BaseDialogFragment.DIALOG_RESULT && dialog instanceof PswChangeDialog) {
            mDevice.psw = params.getString(PswChangeDialog.REZ_PSW);
            deviceChanged();
            return true;
        }
        return super.dialogMessage(dialog, command, params);
    }

    private void deviceChanged() {
        mAdapter.notifyDataSetChanged();
        // The settings are saved after each edit, not only on leaving.
        saveSettings();
        // The same result is set again on every edit, so the caller gets KEY_DEVICE_CHANGES once
        // any edit was made.
        Intent intent = new Intent();
        intent.putExtra("KEY_DEVICE_CHANGES", true);
        setResult(RESULT_OK, intent);
    }
}
