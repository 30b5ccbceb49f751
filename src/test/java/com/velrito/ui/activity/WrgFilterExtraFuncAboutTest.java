/*
 * Opens the warning filter and extra function screens by clicking their preferences in
 * SettingsDialogActivity, and checks the request code that each start was recorded with. Each
 * screen is then built from that intent, rows are tapped and Back is pressed. The settings are
 * checked both in the global object and in settings.ini as parsed by XMLHelper, so a change that
 * lives only in memory fails the test. The About screen is reached from the main menu, and its
 * rows start a view intent and a mailto intent.
 */
package com.velrito.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.velrito.MyApplication;
import com.velrito.R;
import com.velrito.struct.UserSettings;
import com.velrito.util.XMLHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;

/**
 * J21 warning filter, J22 extra functions (both opened from Settings) and J23 About.
 */
@RunWith(RobolectricTestRunner.class)
public class WrgFilterExtraFuncAboutTest {

    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** Clicks a Settings item and returns the screen it starts, checking its request code. */
    private Intent openFromSettings(int keyRes, int request) {
        // setup brings the activity to resumed, so its preference fragment is attached and can be
        // looked up.
        SettingsDialogActivity settings = Robolectric.buildActivity(SettingsDialogActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        // The preference click makes Settings call startActivityForResult, which Robolectric
        // records instead of running.
        fragment.findPreference(app.getString(keyRes)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /** Taps rows of the screen's list, leaves it with Back and returns the settings read back from settings.ini. */
    private UserSettings tapRowsAndClose(Class<? extends Activity> screen, Intent intent, int listId, int... rows) throws Exception {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        for (int row : rows)
            shadowOf((ListView) activity.findViewById(listId)).performItemClick(row);
        // Back must both finish the screen and leave the settings written, since the file is read
        // straight afterwards.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // getExternalFilesDir returns null when there is no external storage; the internal files
        // directory is used then.
        File dir = app.getExternalFilesDir(null);
        File ini = new File(dir != null ? dir : app.getFilesDir(), "settings.ini");
        // try-with-resources closes the stream even if parsing throws.
        try (FileInputStream in = new FileInputStream(ini)) {
            return XMLHelper.loadSettings(in).getCurSettings();
        }
    }

    @Test
    public void warningFilterWritesTypeBit() throws Exception {
        Intent intent = openFromSettings(R.string.settings_item_wrg_monitor_filters, 102);
        assertEquals(WrgFilterActivity.class.getName(), intent.getComponent().getClassName());
        // Type 3 on, type 5 on, type 3 off again.
        UserSettings saved = tapRowsAndClose(WrgFilterActivity.class, intent, R.id.WrgFilterList, 3, 5, 3);
        // Each row index toggles the bit of the same number. Row 3 goes on and then off again and
        // row 5 stays on, which leaves 1 << 5 = 32.
        assertEquals(1 << 5, app.getGlobal().getCurSettings().getWrgCheckFilters());
        assertEquals(1 << 5, saved.getWrgCheckFilters());
    }

    @Test
    public void extraFunctionsTurnRulerOn() throws Exception {
        Intent intent = openFromSettings(R.string.settings_item_extra_func, 104);
        assertEquals(ExtraFuncActivity.class.getName(), intent.getComponent().getClassName());
        // Row 0 toggles the ruler extra function.
        UserSettings saved = tapRowsAndClose(ExtraFuncActivity.class, intent, R.id.ExtraFuncList, 0);
        assertTrue(app.getGlobal().getCurSettings().hasExtraFunc("EXTRA_FUNC_RULER"));
        assertTrue(saved.hasExtraFunc("EXTRA_FUNC_RULER"));
    }

    @Test
    public void aboutFromMainMenuOpensSiteAndEmail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowMain = shadowOf(main);
        // Each call removes one recorded start, so the loop ends once the queue is empty.
        while (shadowMain.getNextStartedActivityForResult() != null) {
            // drop what MainActivity starts by itself (permissions, first settings)
        }
        shadowMain.clickMenuItem(R.id.action_about);
        ShadowActivity.IntentForResult started = shadowMain.getNextStartedActivityForResult();
        // About is opened with request code 777.
        assertEquals(777, started.requestCode);
        Activity about = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
        ListView list = about.findViewById(R.id.AboutList);
        // Row 1 opens the site and row 3 writes an email.
        shadowOf(list).performItemClick(1);
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(app.getString(R.string.locarus_site), site.getDataString());
        shadowOf(list).performItemClick(3);
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.dev_email), mail.getDataString());
    }
}
