/*
 * Writes settings through MyApplication and reads them back. The current user gets a login,
 * password, refresh token, auto-refresh time, two flags and two devices, and a second user is
 * added. The file is saved, the in-memory global is cleared, and the test checks what getGlobal
 * returns afterwards.
 */
package com.velrito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrito.struct.MyDevice;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFileTest {

    @Test
    public void settingsIniKeepsUsersDevicesAndFlags() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // The test starts from an application that has no settings yet.
        assertFalse(app.getGlobal().hasSettings());
        UserSettings user = app.getGlobal().getCurSettings();
        user.setLogin("driver");
        user.setPassword("secret");
        user.setFlag(UserSettings.FLAG_LOCARUS_ID, true);
        user.setRefreshToken("token-1");
        user.setFlag(UserSettings.FLAG_AUTOREFRESH, true);
        user.setAutoRefreshTime(30000);
        MyDevice kept = new MyDevice("356000000000001", "", "A 123", 0);
        kept.account_id = "7";
        // This device has an account id, so it is expected to be the only one left after reload.
        user.getDeviceList().add(kept);
        // a REST account (flag 121) drops a device without an account id on load
        user.getDeviceList().add(new MyDevice("356000000000002", "", "B 456", 0));
        UserSettings second = new UserSettings();
        second.setLogin("office");
        app.getGlobal().addUser(second);
        // hasSettings reports this flag after the reload, as the assertion below checks.
        app.getGlobal().setHasSettingsFlag(true);
        app.saveSettings();

        // Dropping the in-memory state makes the next getGlobal come from the saved file.
        app.clearGlobal();
        MyGlobal loaded = app.getGlobal();
        assertTrue(loaded.hasSettings());
        assertEquals(2, loaded.getUserCount());
        UserSettings back = loaded.getCurSettings();
        assertEquals("driver", back.getLogin());
        // The password reads back through getmPsw, not through a getter named after setPassword.
        assertEquals("secret", back.getmPsw());
        assertEquals("token-1", back.getRefreshToken());
        assertTrue(back.getFlag(UserSettings.FLAG_AUTOREFRESH));
        assertEquals(30000, back.getAutoRefreshTime());
        // Of the two devices added, only the one with account id "7" remains, so the size is 1 and
        // its number is "A 123".
        assertEquals(1, back.getDeviceList().size());
        assertEquals("A 123", back.getDeviceList().get(0).number);
        // The second user keeps its place at index 1.
        assertEquals("office", loaded.getUserByNumber(1).getLogin());
    }
}
