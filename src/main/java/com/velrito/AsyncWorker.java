/*
 * Base for background workers: it holds an activity, settings and track info, and runs posted
 * tasks one after another on a single-thread pool. init must run before post. reset drops the
 * references and stops the pool, after which post returns false until init runs again.
 */
package com.velrito;

import android.os.Handler;

import com.velrito.struct.MainTrackInfo;
import com.velrito.struct.UserSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncWorker
{
    protected BaseActivity          mAct;
    protected UserSettings          mSettings;
    protected MainTrackInfo         mTrackInfo;
    protected Handler               mHandler;
    protected ExecutorService       mExecutor;

    public void init(BaseActivity act, UserSettings settings, MainTrackInfo info)
    {
        mAct = act;
        mHandler = new Handler();
        mExecutor = Executors.newFixedThreadPool(1);
        mSettings = settings;
        mTrackInfo = info;
    }

    public void reset()
    {
        mAct = null;
        mHandler = null;
        mSettings = null;
        mTrackInfo = null;

        // shutdownNow interrupts the running task and discards queued ones, and it needs the pool
        // that init created.
        mExecutor.shutdownNow();
        mExecutor = null;
    }

    public final boolean post(Runnable r)
    {
        if (r != null && mExecutor != null)
        {
            mExecutor.submit(r);
            return true;
        }
        return false;
    }
}
