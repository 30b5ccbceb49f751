/*
 * Base fragment that reaches its hosting BaseActivity for settings and forwards messages to an
 * activity that implements FragmentCallback. Both paths log an error and return, with null or
 * nothing sent, when the fragment has no activity.
 */
package com.velrito;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrito.struct.UserSettings;

public class BaseFragment extends Fragment
{
    private static final String LOG_TAG = "BaseFragment";

    protected BaseActivity getBaseActivity()
    {
        FragmentActivity a = getActivity();
        if (a == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseFragment::getBaseActivity() : Activity is null");
            return null;
        }
        // The cast assumes the host extends BaseActivity. Any other activity throws
        // ClassCastException here.
        return (BaseActivity)a;
    }

    protected UserSettings getSettings()
    {
        BaseActivity a = getBaseActivity();
        if (a == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseFragment::getSettings() : Activity is null");
            return null;
        }
        // The result is null while the fragment is detached, so callers have to check it before
        // use.
        return a.getSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    protected void sendMessage(int message, Bundle params)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseFragment::Activity is null");
            return;
        }
        // An activity without FragmentCallback only produces a log line, and the message is
        // dropped.
        if (activity instanceof FragmentCallback == false)
        {
            Log.e("DROIDFLEETRIWLOGTAG", "BaseFragment::Activity is not DialogCallback :: " + activity.getClass().getName());
            return;
        }
        ((FragmentCallback)activity).fragmentMessage(this, message, params);
    }
}
