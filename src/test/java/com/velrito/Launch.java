package com.velrito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velrito.struct.MyDevice;
import com.velrito.struct.MyGlobal;
import com.velrito.struct.MyMapPosition;
import com.velrito.struct.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.time.Duration;

/**
 * The start command's launch class (README, "Start"): the host's part and no more. Robolectric
 * makes the manifest's application; this starts the launcher activity, runs the main looper for
 * -Dlaunch.seconds (20) while background threads talk to the server, opens the screens the app
 * starts, saves a PNG of the top screen to target/screen.png and prints its texts.
 * Without -Dlaunch.user there is no settings.ini; -Dlaunch.user=LOGIN first writes settings.ini
 * through the app with that account of stubs/server/data.json, its devices (with a protected
 * device's password) and the camera on them, and -Dlaunch.map=N the map type (4: street map tiles).
 * Surefire's default pattern doesn't pick it up: run it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        String login = System.getProperty("launch.user");
        if (login != null) writeSettings(app, login);

        ActivityController<? extends Activity> screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // There are ten steps of 100 ms per second, so the default of 20 s makes 200 steps.
        for (long i = Long.getLong("launch.seconds", 20) * 10; i > 0; i--) {
            // The real sleep gives background threads time to work. idleFor advances the looper's
            // clock by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            while (next != null && next.getComponent() == null) next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null) {
                // The old screen is paused and stopped, not destroyed, as when a new activity goes
                // on top of it.
                screen.pause().stop();
                screen = open(next);
            }
            // the display draws a frame each second: a view draws what it has loaded since
            if (i % 10 == 0) frame(screen.get());
        }

        View root = screen.get().getWindow().getDecorView();
        Bitmap bitmap = frame(screen.get());
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + screen.get().getClass().getSimpleName() + " (target/screen.png)");
        print(root);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }

    private static Bitmap frame(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 px, because createBitmap throws on a zero size and the view may
        // not have been laid out yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // Only intents with a component reach this point: the launch intent and those filtered in
        // start().
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** The account of data.json with its devices, saved to settings.ini as the app saves it. */
    private static void writeSettings(MyApplication app, String login) throws Exception {
        JsonObject data = new Gson().fromJson(new FileReader(new File("stubs/server/data.json")), JsonObject.class);
        MyGlobal global = app.getGlobal();
        UserSettings user = global.getCurSettings();
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            // Only the matching account is written. An unknown login still saves settings, but
            // with no user or devices.
            if (!account.get("login").getAsString().equals(login)) continue;
            user.setLogin(login);
            user.setPassword(account.get("password").getAsString());
            user.setMapType(Integer.getInteger("launch.map", 0));
            user.setFlag(UserSettings.FLAG_LOCARUS_ID, account.get("rest").getAsBoolean());
            LatLngBounds.Builder routes = LatLngBounds.builder();
            for (JsonElement d : data.getAsJsonArray("devices")) {
                JsonObject device = d.getAsJsonObject();
                // The account lists its devices by IMEI, and contains compares the JSON values.
                if (!account.getAsJsonArray("devices").contains(device.get("imei"))) continue;
                MyDevice dev = new MyDevice(device.get("imei").getAsString(), "", device.get("number").getAsString(), 0);
                dev.account_id = device.get("accountId").getAsString();
                if (device.has("password")) {
                    dev.protectDevice = true;
                    // A protected device gets its real password here, so the server sends its
                    // data.
                    dev.psw = device.get("password").getAsString();
                }
                user.getDeviceList().add(dev);
                for (JsonElement p : device.getAsJsonArray("route")) {
                    // Each route point is an array with latitude at index 1 and longitude at index
                    // 2.
                    routes.include(new LatLng(p.getAsJsonArray().get(1).getAsDouble(), p.getAsJsonArray().get(2).getAsDouble()));
                }
            }
            // the camera where a user left it: on the middle of the devices' routes
            LatLngBounds area = routes.build();
            // This is the plain midpoint of the corners at zoom 9: latitudes 50 and 52 give 51.
            user.setMapPosition(new MyMapPosition(new LatLng((area.southwest.latitude + area.northeast.latitude) / 2,
                    (area.southwest.longitude + area.northeast.longitude) / 2), 9f));
        }
        global.setHasSettingsFlag(true);
        app.saveSettings();
        // The globals are dropped so the launcher activity loads settings.ini, as on a cold start.
        app.clearGlobal();
    }

    private static void print(View view) {
        // Hidden views are skipped along with all their children.
        if (!view.isShown()) return;
        if (view instanceof Toolbar) {
            Menu menu = ((Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
