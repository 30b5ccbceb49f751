/*
 * The first test saves two devices, reloads them and starts MainActivity, then waits for the
 * truck's error state before changing anything. It walks DeviceSettingsActivity through the device
 * choice, the icon rows, ImageSelectActivity's result and the password dialog. It then waits for
 * the truck's data and reloads the saved settings to check that both changes were kept. The second
 * test checks that ImageSelectActivity returns the fourth image whether it is left by Up or by
 * Back.
 */
package com.velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.velrito.struct.UserSettings;
import com.velrito.ui.activity.DeviceSettingsActivity;
import com.velrito.ui.activity.ImageSelectActivity;
import com.velrito.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Per-device settings from Settings (no KEY_IMEI) while the main screen runs against the stand-in
 * server: pick the demo account's protected truck, whose data the server refuses without its
 * password, turn on an own icon, choose the moving icon in ImageSelectActivity and set the device
 * password, after which the truck's data comes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    @Test
    public void iconAndPasswordAreSetAndSaved() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        UserSettings user = app.getGlobal().getCurSettings();
        user.setLogin("demo");
        user.setPassword("demo-pass");
        user.getDeviceList().add(new MyDevice("356938035643809", "", "", 0));
        // protected as the server's device list marks it, with the list's stand-in for a password
        MyDevice truck = new MyDevice("356938035643810", "******", "", 0);
        truck.protectDevice = true;
        user.getDeviceList().add(truck);
        // Saving and clearing makes the activities read the devices back from storage, as on a
        // real start.
        app.getGlobal().setHasSettingsFlag(true);
        app.saveSettings();
        app.clearGlobal();
        // Later checks use this reloaded object, the one the running app updates.
        MyDevice dev = app.getGlobal().getCurSettings().getDeviceList().find(truck.imei);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The error text as net status shows that the server refused the truck without its
        // password, and no marker point follows from that.
        UsersActivityTest.waitFor(() -> main.get().getString(R.string.error).equals(dev.mInfo.netStat));
        assertNull(dev.taildata.markerPoint);

        DeviceSettingsActivity activity = Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent()).setup().get();
        ListView devices = activity.findViewById(R.id.dev_set_devices);
        // Index 1 is the truck, the second device added.
        devices.performItemClick(null, 1, 1);
        ListView rows = activity.findViewById(R.id.dev_set_list);
        // Row 0 turns on the own icon, and row 1 opens the picker for the moving icon.
        rows.performItemClick(null, 0, 0);
        rows.performItemClick(null, 1, 1);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("dev_move", pick.getStringExtra(ImageSelectActivity.CUR_IMAGE));
        ActivityController<ImageSelectActivity> images = Robolectric.buildActivity(ImageSelectActivity.class, pick).setup();
        ListView imageList = images.get().findViewById(R.id.ImageList);
        imageList.performItemClick(null, 3, 3);
        images.get().onBackPressed();
        // Robolectric does not pass results between activities, so the picker's result is handed
        // back by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(images.get()).getResultIntent());

        // Row 3 opens the password dialog, which shows once the main looper runs.
        rows.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PSW_DLG_TAG");
        ((EditText) dlg.getDialog().findViewById(R.id.textField)).setText("truck&pass");
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle again so that the positive button's handling completes before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Index 1 of the icon is the moving one chosen in the picker.
        assertEquals("truck", dev.icon.getIconId(1));
        assertEquals("truck&pass", dev.psw);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("KEY_DEVICE_CHANGES", false));
        // The truck's data now arrives, so the new password reached the requests.
        UsersActivityTest.waitFor(() -> dev.taildata.markerPoint != null);
        // Reloading after MainActivity is closed checks what was saved.
        main.pause().stop().destroy();
        app.clearGlobal();
        MyDevice saved = app.getGlobal().getCurSettings().getDeviceList().find(dev.imei);
        assertEquals("truck", saved.icon.getIconId(1));
        assertEquals("truck&pass", saved.psw);
    }

    /** ImageSelectActivity opened with no extras at all returns the choice by Up and by Back alike. */
    @Test
    public void iconChosenOnAScreenOpenedWithoutExtrasIsReturned() {
        // Up is tried first, then Back, each on a new screen.
        for (boolean up : new boolean[]{true, false}) {
            ImageSelectActivity images = Robolectric.buildActivity(ImageSelectActivity.class, new Intent()).setup().get();
            ((ListView) images.findViewById(R.id.ImageList)).performItemClick(null, 3, 3);
            if (up) {
                shadowOf(images).clickMenuItem(android.R.id.home);
            } else {
                images.onBackPressed();
            }
            assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
            assertEquals("truck", shadowOf(images).getResultIntent().getStringExtra(ImageSelectActivity.REZ_IMAGE));
        }
    }
}
