/*
 * Base activity that gives subclasses the application's settings and global map, shows one toast
 * at a time, manages tagged dialog fragments and turns local broadcasts from services into service
 * callbacks. The receiver is registered in onResume and removed in onPause, so service messages
 * reach the activity only while it is resumed. The fragment manager reference is also cleared in
 * onPause, which makes the dialog methods log and return until the next onResume. Dialog fragments
 * report back through dialogMessage, where only the toast command is acted on.
 */
package com.velrito;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

import me.drakeet.support.toast.ToastCompat;

public abstract class BaseActivity extends AppCompatActivity implements DialogCallback, ServiceCallBack, BroadcastListener
{
    private static final String LOG_TAG = "BaseActivity";

    private FragmentManager mFragmentManager;
    private BaseBroadcastReceiver mBroadcastReceiver;
    private IntentFilter mIntentFilter;

    protected MyApplication getApp()
    {
        return (MyApplication)getApplication();
    }

    public String getAppFilesDir()
    {
        return getApp().getAppFilesDir();
    }

    public void saveSettings()
    {
        getApp().saveSettings();
    }

    public String getAppName()
    {
        return getString(R.string.app_name);
    }

    protected UserSettings getSettings()
    {
        return getGlobals().getCurSettings();
    }

    protected MyGlobal getGlobals()
    {
        return getApp().getGlobal();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set here as well as in onResume, so a dialog shown between onCreate and the first
        // onResume still finds a manager.
        this.mFragmentManager = getSupportFragmentManager();

        mBroadcastReceiver = new BaseBroadcastReceiver();
        mIntentFilter = new IntentFilter();
        // Only the service action is matched, and both service bases put this action on every
        // message they send.
        mIntentFilter.addAction(BaseServiceInterface.SERVICE_ACTION);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mFragmentManager = null;

        // Pairs with the registration in onResume. Clearing the listener too means the receiver
        // keeps no reference to this activity while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mBroadcastReceiver.setListener(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        this.mFragmentManager = getSupportFragmentManager();

        // The listener is set before registering, so the first delivered message already has a
        // target.
        mBroadcastReceiver.setListener(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    protected void saveObject(String key, Object obj)
    {
        getGlobals().map.put(key, obj);
    }

    protected Object restoreObject(String key)
    {
        // Reading removes the entry, so each saved object can be restored once, and a second call
        // with the same key returns null.
        Object res = getGlobals().map.get(key);
        if (res != null)
            getGlobals().map.remove(key);
        return res;
    }

    @Override
    public boolean dialogMessage(BaseDialogFragment fragment, int command, Bundle params)
    {
        boolean result = false;

        switch (command)
        {
            case BaseDialogFragment.DIALOG_COMMAND:
            {
                if (params == null)
                    break;
                // A missing REZ_COMMAND reads as -1 and matches no case. The result is true only
                // for DIALOG_COMMAND with COMMAND_TOAST, and a null bundle or any other command
                // gives false.
                int sub_command = params.getInt(BaseDialogFragment.REZ_COMMAND, -1);
                switch (sub_command)
                {
                    case BaseDialogFragment.COMMAND_TOAST:
                        toast(params.getString(BaseDialogFragment.REZ_TOAST_MES));
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    //Для того, чтоб было только одно уведомление и небыло очереди показов
    protected Toast    mCurToast;

    public void toast(String message)
    {
        if (message == null)
            return;
        // A finishing activity shows no toast. Errors from creating or showing one are logged and
        // swallowed.
        if (isFinishing())
            return;
        try
        {
            if (mCurToast != null)
                mCurToast.cancel();
            mCurToast = ToastCompat.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            mCurToast.show();
        }
        catch (Exception exc)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "toast error", exc);
        }
    }

    public void toast(int resText)
    {
        String s = null;
        try
        {
            // A resource lookup failure, such as an unknown id, prints the stack trace and shows
            // nothing.
            s = getResources().getString(resText);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
            return;
        }
        if (s == null)
            return;
        toast(s);
    }

    public void showMyDialog(BaseDialogFragment d, String tag)
    {
        if (d == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseActivity::DialogFragment is null!!!");
            return;
        }
        if (TextUtils.isEmpty(tag))
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseActivity::Tag for DialogFragment is empty!!!");
            return;
        }
        if (mFragmentManager == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseActivity::Tag for FragmentManager is null!!!");
            return;
        }
        // A fragment already under this tag is removed first, so the new dialog replaces it rather
        // than joining it. commitAllowingStateLoss lets the removal go through even after state
        // has been saved.
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null)
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        d.show(mFragmentManager, tag);
    }

    public void hideMyDialog(String tag)
    {
        if (TextUtils.isEmpty(tag))
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseActivity::Tag for DialogFragment is empty!!!");
            return;
        }
        if (mFragmentManager == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseActivity::Tag for FragmentManager is null!!!");
            return;
        }
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null)
            mFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    protected boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is true only when an active network exists and reports connected. No active
        // network gives false.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
        {
            return true;
        }
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // A null intent is ignored instead of being passed to the framework.
        if (intent != null)
            super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onServiceCallBack(int service_id, int message, Bundle params)
    {
        // Only toast updates are handled. A non-empty text is shown, an empty one is still
        // reported as handled, and every other message returns false for subclasses.
        if (message == BaseServiceInterface.MESSAGE_UPDATE)
        {
            int update_type = params.getInt(BaseServiceInterface.KEY_UPDATE_TYPE);
            if (update_type == BaseServiceInterface.UPDATE_TYPE_TOAST)
            {
                String s = params.getString(BaseServiceInterface.KEY_TEXT_MESSAGE);
                if (TextUtils.isEmpty(s) == false)
                    toast(s);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onBroadcastMessage(Intent intent)
    {
        Log.v("DROIDFLEETRIWLOGTAG", LOG_TAG + "::onBroadcastMessage : " + intent.getAction());
        // Any service-action intent returns true, even when KEY_ID or KEY_MESSAGE is missing and
        // no callback is made.
        if (intent.getAction().equals(BaseServiceInterface.SERVICE_ACTION))
        {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey(BaseServiceInterface.KEY_ID) && bundle.containsKey(BaseServiceInterface.KEY_MESSAGE))
            {
                // The whole bundle is passed as params, so the callback sees KEY_ID and
                // KEY_MESSAGE alongside the sender's own keys.
                onServiceCallBack(bundle.getInt(BaseServiceInterface.KEY_ID), bundle.getInt(BaseServiceInterface.KEY_MESSAGE), bundle);
            }
            return true;
        }
        return false;
    }

    public static String getSavedString(Bundle sis, String key, String def)
    {
        // Returns def when the bundle is null or holds no string under key. A stored empty string
        // is returned as is.
        if (sis == null)
            return def;
        String result = sis.getString(key);
        if (result != null)
            return result;
        return def;
    }
}
