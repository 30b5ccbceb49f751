package com.velrito.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.velrito.BaseActivity;
import com.velrito.BaseServiceInterface;
import com.velrito.R;
import com.velrito.ServiceStatus;
import com.velrito.adapters.MyDeviceListAdapter;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyDeviceList;
import com.velrito.struct.MyPair;
import com.velrito.util.GetDeviceService;

/**
 * Downloads the account's devices with GetDeviceService and lets the user choose the monitored
 * ones; leaving writes the choice into the user's device list, saves it and reports
 * KEY_DEVICE_CHANGES.
 */
public class DeviceSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private MyDeviceListAdapter mAdapter;
    private ProgressBar mProgress;
    private TextView mStatus;
    /** Set by a click on a row; only then the choice is written back. */
    private boolean mChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_select_layout);
        setupActionBar();

        mProgress = findViewById(R.id.dev_sel_progress);
        mStatus = findViewById(R.id.dev_sel_status);
        ListView list = findViewById(R.id.dev_sel_list);
        // The list stays empty until the download has finished.
        mAdapter = new MyDeviceListAdapter(this, null);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        // Only on a first start. After recreation the running download and its stored status carry
        // on, and onResume shows that status.
        if (savedInstanceState == null) {
            // A status left by an earlier run must not be taken for this one.
            getApp().removeServiceStatus(GetDeviceService.ID);
            startService(new Intent(this, GetDeviceService.class));
        }
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Results that arrived while paused are only kept in the service status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ServiceStatus status = getApp().getServiceStatus(GetDeviceService.ID);
        if (status != null) {
            showStatus(status.getCode(), status.getMessage());
        }
    }

    @Override
    public boolean onServiceCallBack(int service_id, int message, Bundle params) {
        // Callbacks from other services go to the base class.
        if (service_id != GetDeviceService.ID) {
            return super.onServiceCallBack(service_id, message, params);
        }
        switch (message) {
            case BaseServiceInterface.MESSAGE_START:
                showStatus(ServiceStatus.CODE_WORKING, "");
                break;
            case BaseServiceInterface.MESSAGE_UPDATE:
                // An update changes only the text. The progress bar keeps its state.
                mStatus.setText(params.getString(BaseServiceInterface.KEY_TEXT_MESSAGE));
                break;
            case BaseServiceInterface.MESSAGE_FINISH_OK:
                showStatus(ServiceStatus.CODE_FINISH_OK, "");
                break;
            case BaseServiceInterface.MESSAGE_FINISH_ERROR:
                showStatus(ServiceStatus.CODE_FINISH_ERROR, params.getString(BaseServiceInterface.KEY_TEXT_MESSAGE));
                break;
            case BaseServiceInterface.MESSAGE_FINISH_CANCEL:
                showStatus(ServiceStatus.CODE_FINISH_CANCEL, "");
                break;
        }
        // True marks every message of this service as handled, including unknown ones.
        return true;
    }

    /**
     * Progress while working; the downloaded devices when done; the error text on failure.
     */
    private void showStatus(int code, String msg) {
        mProgress.setVisibility(code == ServiceStatus.CODE_WORKING ? View.VISIBLE : View.GONE);
        if (code == ServiceStatus.CODE_FINISH_OK) {
            mStatus.setText("");
            // The rows are the entries of allDevices, so onItemClick can index that list by
            // position.
            mAdapter.update(getGlobals().allDevices);
        } else if (code == ServiceStatus.CODE_FINISH_ERROR) {
            mStatus.setText(msg);
        }
    }

    /**
     * Toggles the device; a blacklisted one, shown without a mark, keeps its state.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes allDevices, the list the adapter shows. Before the download
        // finishes there are no rows to click.
        MyPair<MyDevice, Boolean> p = getGlobals().allDevices.get(position);
        if (p.first.status == MyDevice.STATE_BLACKLIST) {
            return;
        }
        p.second = !p.second;
        mChanged = true;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops a download still running and applies the choice: chosen devices not yet in the list
     * are added, unchosen ones removed; kept devices stay as they are.
     */
    @Override
    public void onBackPressed() {
        stopService(new Intent(this, GetDeviceService.class));
        if (mChanged) {
            MyDeviceList devices = getSettings().getDeviceList();
            for (MyPair<MyDevice, Boolean> p : getGlobals().allDevices) {
                // Devices are matched by imei. A chosen device that is already listed keeps its
                // saved settings instead of being replaced.
                if (p.second && devices.find(p.first.imei) == null) {
                    devices.add(p.first);
                } else if (!p.second && devices.find(p.first.imei) != null) {
                    devices.remove(p.first.imei);
                }
            }
            // The list is saved and reported only after a click. A row toggled twice still counts
            // as a change.
            saveSettings();
            Intent intent = new Intent();
            intent.putExtra("KEY_DEVICE_CHANGES", true);
            setResult(RESULT_OK, intent);
        }
        // Without a click no result is set, so the caller gets RESULT_CANCELED.
        finish();
    }
}
