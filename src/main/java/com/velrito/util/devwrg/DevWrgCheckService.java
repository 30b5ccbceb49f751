/*
 * Each start command reads FLAG_CMD and either changes the repeating alarm or starts or aborts the
 * one DevWrgReporter run held in mRun. The alarm is found and cancelled through its PendingIntent,
 * which is matched by request code 0 and the same DevWrgReceiver intent. After every command the
 * service stops itself unless a run is alive, and a live run stops it through finish().
 */
package com.velrito.util.devwrg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velrito.BaseService;
import com.velrito.DevWrgReceiver;
import com.velrito.struct.UserSettings;
import com.velrito.util.TaskDevWrgCheck;

/**
 * Device warning check before Android O, with the commands of DevWrgCheckJobService in the
 * FLAG_CMD extra. The periodic check is an alarm that sends DevWrgReceiver an intent without
 * action, which starts command 4.
 */
public class DevWrgCheckService extends BaseService {
    public static final int ID = 117;

    private DevWrgReporter mRun;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserSettings settings = getSettings();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarm = new Intent(this, DevWrgReceiver.class);
        // A missing extra gives 0, which matches no case, so the service only stops if nothing
        // runs.
        switch (intent.getIntExtra("FLAG_CMD", 0)) {
            case 2:
                // FLAG_NO_CREATE yields null when no alarm was set, so command 2 then does
                // nothing; cancelling the PendingIntent as well lets command 3 see the alarm as
                // gone.
                PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_NO_CREATE);
                if (pi != null) {
                    am.cancel(pi);
                    pi.cancel();
                }
                break;
            case 3:
                if (PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_NO_CREATE) != null) {
                    break;
                }
                // not scheduled yet: go on as command 1
            case 1:
                if (settings.getFlag(UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE)) {
                    long period = settings.getWrgCheckPeriod();
                    am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period,
                            PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                break;
            case 4:
                // A command 4 that comes during a run is ignored.
                if (mRun == null || !mRun.isRunning()) {
                    mRun = new DevWrgReporter(this) {
                        @Override
                        public void finish() {
                            stopSelf();
                        }
                    };
                    mRun.start(intent.getBooleanExtra(TaskDevWrgCheck.USER_REQUEST, false));
                }
                break;
            case 5:
                if (mRun != null) {
                    mRun.abort();
                }
                break;
        }
        // After command 5 the interrupted thread may still be alive, so the service keeps going
        // until the run's finish().
        if (mRun == null || !mRun.isRunning()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public int getid() {
        return ID;
    }
}
