/*
 * Base Android service with the same progress messaging as the job-service base: bundles go out as
 * local broadcasts under SERVICE_ACTION, which BaseActivity receives while resumed. Each send
 * helper stamps KEY_MESSAGE with a start, update or finish code. makeBundle adds KEY_ID from
 * getid, so receivers can tell senders apart. sendStart also marks the id as working in the
 * application's shared service-status table.
 */
package com.velrito;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

public abstract class BaseService extends Service implements BaseServiceInterface
{
    @Override
    abstract public int getid();

    @Override
    public MyApplication getApp()
    {
        return (MyApplication) getApplication();
    }

    @Override
    public MyGlobal getGlobals()
    {
        return getApp().getGlobal();
    }

    @Override
    public UserSettings getSettings()
    {
        return getGlobals().getCurSettings();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onCreate");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.v("DROIDFLEETRIWLOGTAG", getClass().getSimpleName() + "::onDestroy");
    }

    @Override
    public final void sendMessage(Bundle params)
    {
        // LocalBroadcastManager delivers only to receivers in this process. Every extra comes from
        // the caller's bundle, including KEY_ID when it was built by makeBundle.
        Intent intent = new Intent(BaseServiceInterface.SERVICE_ACTION);
        intent.putExtras(params);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void sendUpdate(Bundle params)
    {
        // Writes into the caller's bundle, overwriting any KEY_MESSAGE already there. A null
        // bundle throws here.
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_UPDATE);
        sendMessage(params);
    }

    @Override
    public void sendStart(Bundle params)
    {
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_START);
        sendMessage(params);
        // Marks this id as working, creating its entry on first start so later lookups find it.
        ServiceStatus s = getApp().getServiceStatus(getid());
        if (s == null)
        {
            s = new ServiceStatus();
            s.setStatus(ServiceStatus.CODE_WORKING, "");
            getApp().setServiceStatus(getid(), s);
        }
        else
        {
            s.setStatus(ServiceStatus.CODE_WORKING, "");
        }
    }

    @Override
    public void sendFinishOk(Bundle params)
    {
        // The finish helpers only broadcast and leave the status entry that sendStart set
        // unchanged.
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_FINISH_OK);
        sendMessage(params);
    }

    @Override
    public void sendFinishCancel(Bundle params)
    {
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_FINISH_CANCEL);
        sendMessage(params);
    }

    @Override
    public void sendFinishError(Bundle params)
    {
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_FINISH_ERROR);
        sendMessage(params);
    }

    @Override
    public void sendToastMessage(String mssg)
    {
        Bundle params = makeBundle();
        // Starting from makeBundle keeps KEY_ID present. BaseActivity then shows TEXT_MESSAGE as a
        // toast unless it is empty.
        params.putInt(BaseServiceInterface.KEY_MESSAGE, BaseServiceInterface.MESSAGE_UPDATE);
        params.putInt(BaseServiceInterface.KEY_UPDATE_TYPE, BaseServiceInterface.UPDATE_TYPE_TOAST);
        params.putString(BaseServiceInterface.KEY_TEXT_MESSAGE, mssg);
        sendMessage(params);
    }

    @Override
    public final Bundle makeBundle()
    {
        Bundle params = new Bundle();
        // Bundles built here carry the sender id. A bundle made elsewhere without KEY_ID reaches
        // BaseActivity but triggers no service callback.
        params.putInt(BaseServiceInterface.KEY_ID, getid());
        return params;
    }

    @Override
    public boolean isNetworkAvailable()
    {
        // Uses the application context and returns true only for an active, connected network.
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected())
        {
            return true;
        }
        return false;
    }
}
