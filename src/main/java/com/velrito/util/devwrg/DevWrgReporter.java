/*
 * start() reports the run's start and then starts the task thread, which calls back with progress,
 * a result, settings saves, a notification and finish(). Only the first of cancel, OK and error is
 * stored as the app's status for the owner's id and sent on. end() makes that choice under a lock,
 * because abort() comes from the owner's thread while results come from the task. abort() needs
 * start() to have run first, since it interrupts mTask.
 */
package com.velrito.util.devwrg;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.velrito.BaseServiceInterface;
import com.velrito.R;
import com.velrito.ServiceStatus;
import com.velrito.ui.activity.MainActivity;
import com.velrito.util.TaskDevWrgCheck;
import com.velrito.util.TrackService;

import java.util.Locale;

/**
 * Runs one TaskDevWrgCheck for a service or job and reports it under the service's id as
 * MainActivity reads it; the owner says in finish() how it stops.
 */
public abstract class DevWrgReporter implements DevWrgCallback {
    private static final String CHANNEL_ID = "DEV_WRG";
    /**
     * Also passed as NOTIFY_CMD so MainActivity can tell a tap on this notification; reusing it
     * makes a new count replace the one already shown.
     */
    public static final int NOTIFICATION_ID = 12800;

    private final Context mContext;
    private final BaseServiceInterface mService;
    private TaskDevWrgCheck mTask;
    private boolean mDone;

    /**
     * The bounds make the owner both a Context and a BaseServiceInterface, so one object fills
     * both fields.
     */
    public <S extends Context & BaseServiceInterface> DevWrgReporter(S service) {
        mContext = service;
        mService = service;
    }

    public void start(boolean userReq) {
        // Sent before the thread starts, so the start is reported ahead of any progress.
        mService.sendStart(mService.makeBundle());
        mTask = new TaskDevWrgCheck(mContext, this, mService.getGlobals(), userReq);
        mTask.start();
    }

    public boolean isRunning() {
        // False before start() and once the thread has ended.
        return mTask != null && mTask.isAlive();
    }

    /**
     * Reports the cancel at once, since the task may sit in a request for a while; whatever the
     * task reports after this is dropped.
     */
    public void abort() {
        // The cancel is reported only if no result came first; the interrupt happens either way.
        if (end(ServiceStatus.CODE_FINISH_CANCEL, "", null)) {
            mService.sendFinishCancel(mService.makeBundle());
        }
        mTask.interrupt();
    }

    @Override
    public void infoBar(int percent) {
        Bundle b = mService.makeBundle();
        b.putInt(BaseServiceInterface.KEY_UPDATE_TYPE, TrackService.UPDATE_TYPE_INFOBAR);
        b.putInt("PROGRESS_VALUE", percent);
        mService.sendUpdate(b);
    }

    @Override
    public void resultOK(int warningsCount) {
        Bundle extra = new Bundle();
        extra.putInt("DEV_WRG_COUNT", warningsCount);
        if (end(ServiceStatus.CODE_FINISH_OK, "", extra)) {
            Bundle b = mService.makeBundle();
            // The count goes both into the stored status and onto the service's own bundle.
            b.putAll(extra);
            mService.sendFinishOk(b);
        }
    }

    @Override
    public void resultError(String message) {
        if (end(ServiceStatus.CODE_FINISH_ERROR, message, null)) {
            Bundle b = mService.makeBundle();
            b.putString(BaseServiceInterface.KEY_TEXT_MESSAGE, message);
            mService.sendFinishError(b);
        }
    }

    @Override
    public void safeSettings() {
        // Saves the app's settings on the task's request, so the changes it made to them are kept.
        mService.getApp().saveSettings();
    }

    @Override
    public void makeDevWrgNoti(int warningsCount) {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; creating the channel again on each notification is
        // allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.dev_warnings), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.putExtra("NOTIFY_CMD", NOTIFICATION_ID);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // refreshed.
        PendingIntent tap = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.warning)
                .setContentTitle(mContext.getString(R.string.dev_warnings))
                .setContentText(String.format(Locale.getDefault(), "%s : %d",
                        mContext.getString(R.string.get_devwrg_complete_found), warningsCount))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    // Stores the final status once; false when the run was already reported.
    private synchronized boolean end(int code, String msg, Bundle extra) {
        if (mDone) {
            return false;
        }
        mDone = true;
        ServiceStatus s = new ServiceStatus();
        s.setStatus(code, msg, extra);
        mService.getApp().setServiceStatus(mService.getid(), s);
        return true;
    }
}
