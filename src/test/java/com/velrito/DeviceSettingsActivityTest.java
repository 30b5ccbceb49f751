package com.velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.velrito.struct.MyDevice;
import com.velrito.ui.activity.DeviceSettingsActivity;
import com.velrito.ui.activity.ImageSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Per-device settings from Settings (no KEY_IMEI): pick the device, turn on an own icon, choose
 * the moving icon in ImageSelectActivity and set the device password.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    @Test
    public void iconAndPasswordAreSetAndSaved() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        MyDevice dev = new MyDevice("356938035643809", "", "", 0);
        dev.protectDevice = true;
        app.getGlobal().getCurSettings().getDeviceList().add(new MyDevice("356938035643810", "", "", 0));
        app.getGlobal().getCurSettings().getDeviceList().add(dev);

        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent()).setup().get();
        ListView devices = activity.findViewById(R.id.dev_set_devices);
        devices.performItemClick(null, 1, 1);
        ListView rows = activity.findViewById(R.id.dev_set_list);
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("dev_move", pick.getStringExtra(ImageSelectActivity.CUR_IMAGE));
        ActivityController<ImageSelectActivity> images = Robolectric.buildActivity(ImageSelectActivity.class, pick).setup();
        ListView imageList = images.get().findViewById(R.id.ImageList);
        imageList.performItemClick(null, 3, 3);
        images.get().onBackPressed();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(images.get()).getResultIntent());

        rows.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PSW_DLG_TAG");
        ((EditText) dlg.getDialog().findViewById(R.id.textField)).setText("s3cret");
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("truck", dev.icon.getIconId(1));
        assertEquals("s3cret", dev.psw);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_DEVICE_CHANGES", false));
        app.clearGlobal();
        MyDevice saved = app.getGlobal().getCurSettings().getDeviceList().find(dev.imei);
        assertEquals("truck", saved.icon.getIconId(1));
        assertEquals("s3cret", saved.psw);
    }
}
