/*
 * Builds the process-wide helpers when the process starts: a scheduled executor, a main-looper
 * Handler, a MapsAPI, and a GraphWorker that uses all three. It also owns the MyGlobal settings
 * object, which XMLHelper reads from and writes to settings.ini. Below Android Q that file sits in
 * a VelriTo folder on shared external storage; from Q on it sits in the app-specific external
 * files directory, or the internal files directory when that is unavailable. A concurrent map of
 * ServiceStatus keyed by service id is created in onCreate, so the status accessors need onCreate
 * to have run.
 */
package com.velrito;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.velrito.struct.MyGlobal;
import com.velrito.util.GraphWorker;
import com.velrito.util.XMLHelper;
import com.velrito.util.maps.MapsAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class MyApplication extends Application {
    private MapsAPI mMapsAPI;
    private final static String Settingsfilename = "settings.ini";

    /**
     * The pool keeps 10 core threads and is exposed only as a plain Executor through getExecutor.
     */
    private final ExecutorService executorService =
            new ScheduledThreadPoolExecutor(10);
    private GraphWorker graphWorker;
    private Handler mainThreadHandler;

    public Executor getExecutor() {
        return executorService;
    }

    public Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    public GraphWorker getGraphWorker() {
        return graphWorker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes from secondary dex files load
        // during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android P a Handler from createAsync posts asynchronous messages that
        // synchronization barriers do not hold back; older releases get an ordinary main-looper
        // Handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.mainThreadHandler = Handler.createAsync(Looper.getMainLooper());
        } else {
            this.mainThreadHandler = new Handler(Looper.getMainLooper());
        }
        mMapsAPI = new MapsAPI(this);
        // This must follow the handler and MapsAPI setup, because GraphWorker receives both
        // together with the executor.
        graphWorker = new GraphWorker(this.executorService, this.mainThreadHandler, mMapsAPI);

        long strT = System.currentTimeMillis();
        loadSettings();
        Log.v("DROIDFLEETRIWLOGTAG", "Setting load time: " + (System.currentTimeMillis() - strT));
        // If loading threw, mGlobals is still null at this point and is replaced with a default
        // MyGlobal.
        if (mGlobals == null) mGlobals = new MyGlobal();
        mServicesStatus = new ConcurrentHashMap<>();
        Log.v("DROIDFLEETRIWLOGTAG", "APP onCreate()");
    }

    private MyGlobal mGlobals;
    private ConcurrentHashMap<Integer, ServiceStatus> mServicesStatus;

    public ServiceStatus getServiceStatus(int serviceID) {
        return mServicesStatus.get(serviceID);
    }

    public ServiceStatus setServiceStatus(int serviceID, ServiceStatus status) {
        return mServicesStatus.put(serviceID, status);
    }

    public ServiceStatus removeServiceStatus(int serviceID) {
        return mServicesStatus.remove(serviceID);
    }

    /**
     * After clearGlobal this re-reads the file, so the next call returns freshly loaded settings,
     * or defaults if loading fails.
     */
    public MyGlobal getGlobal() {
        if (mGlobals == null) {
            loadSettings();
            if (mGlobals == null) mGlobals = new MyGlobal();
        }
        return mGlobals;
    }

    public void loadSettings() {
        InputStream fis = null;
        try {
            fis = getFileInputStream(Settingsfilename);
            // When opening or parsing throws, this assignment is skipped and mGlobals keeps its
            // previous value.
            mGlobals = XMLHelper.loadSettings(fis);
        } catch (Throwable th) {
            Log.w("DROIDFLEETRIWLOGTAG", "Load settings error", th);
        } finally {
            if (fis != null) try {
                fis.close();
            } catch (IOException ex) {
                Log.w("DROIDFLEETRIWLOGTAG", "can't close stream", ex);
            }
        }
    }

    public void saveSettings() {
        OutputStream fos = null;
        try {
            fos = getFileOutputStream(Settingsfilename);
            // This writes whatever mGlobals currently holds. Any failure is only logged.
            XMLHelper.saveSettings(fos, mGlobals);
        } catch (Throwable th) {
            Log.w("DROIDFLEETRIWLOGTAG", "Save settings error", th);
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException ex) {
                Log.w("DROIDFLEETRIWLOGTAG", "can't close stream", ex);
            }
        }
    }

    private File getOldFile(String name) {
        // This is the pre-Q location. The folder is created on demand before the file object is
        // built.
        String tdir = Environment.getExternalStorageDirectory().getPath() + File.separator + "VelriTo";
        File filestg = new File(tdir);
        filestg.mkdirs();
        return new File(tdir + File.separator + name);
    }

    private File getNewFile(String name) {
        File tdir = getExternalFilesDir(null);
        String path;
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used instead.
        if (tdir == null) path = getFilesDir().getPath();
        else path = tdir.getPath();
        File filestg = new File(path);
        filestg.mkdirs();
        return new File(path + File.separator + name);
    }

    private InputStream getFileInputStream(String name) throws IOException {
        InputStream res;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File fd = getOldFile(name);
            // A missing file makes FileInputStream throw FileNotFoundException, which loadSettings
            // catches and logs.
            res = new FileInputStream(fd);
        } else {
            File fd = getNewFile(name);
            res = new FileInputStream(fd);
        }
        return res;
    }

    private OutputStream getFileOutputStream(String name) throws IOException {
        OutputStream res;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File f = getOldFile(name);
            // createNewFile makes an empty file when none exists; FileOutputStream then opens it
            // and truncates any old content.
            f.createNewFile();
            res = new FileOutputStream(f);
        } else {
            File f = getNewFile(name);
            f.createNewFile();
            res = new FileOutputStream(f);
        }
        return res;
    }


    public void clearGlobal() {
        mGlobals = null;
    }

    public MapsAPI getMapsAPI() {
        return mMapsAPI;
    }

    /**
     * From Android Q on there is no shared folder, so this returns null.
     */
    public String getAppFilesDir() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory().getPath() + File.separator + "VelriTo";
        } else return null;
    }
}
