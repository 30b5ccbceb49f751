package com.velrito.util.devwrg;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.util.SparseArray;

import com.velrito.BaseJobService;
import com.velrito.MyApplication;
import com.velrito.struct.UserSettings;
import com.velrito.util.TaskDevWrgCheck;

/**
 * Device warning check from Android O on. Commands: 1 schedule the periodic check with the
 * period from the settings (FLAG_DEV_WRG_MONITOR_ENABLE on), 2 stop it, 3 schedule it if it is not yet,
 * 4 run a check now, 5 abort that run. Every run reports under ID.
 */
public class DevWrgCheckJobService extends BaseJobService {
    public static final int ID = 130;
    /**
     * The periodic job and the single run need different ids, because scheduling under an id
     * replaces the job pending under it.
     */
    private static final int PERIODIC_JOB_ID = 130;
    private static final int RUN_JOB_ID = 131;

    // Runs by job id; touched on the main thread only.
    private final SparseArray<DevWrgReporter> mRuns = new SparseArray<>();

    public static void scheduleJob(Context context, int cmd) {
        scheduleJob(context, cmd, new PersistableBundle());
    }

    public static void scheduleJob(Context context, int cmd, PersistableBundle extras) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        UserSettings settings = ((MyApplication) context.getApplicationContext()).getGlobal().getCurSettings();
        ComponentName service = new ComponentName(context, DevWrgCheckJobService.class);
        switch (cmd) {
            case 2:
                js.cancel(PERIODIC_JOB_ID);
                break;
            case 3:
                if (js.getPendingJob(PERIODIC_JOB_ID) != null) {
                    break;
                }
                // not scheduled yet: go on as command 1
            case 1:
                if (settings.getFlag(UserSettings.FLAG_DEV_WRG_MONITOR_ENABLE)) {
                    // Scheduling under the same id replaces a pending periodic job, so command 1
                    // also applies a changed period.
                    js.schedule(new JobInfo.Builder(PERIODIC_JOB_ID, service)
                            .setPeriodic(settings.getWrgCheckPeriod())
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .build());
                }
                break;
            case 4:
                js.schedule(new JobInfo.Builder(RUN_JOB_ID, service)
                        .setExtras(extras)
                        .setOverrideDeadline(0)
                        .build());
                break;
            case 5:
                // a running job gets onStopJob
                js.cancel(RUN_JOB_ID);
                break;
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        DevWrgReporter run = new DevWrgReporter(this) {
            @Override
            public void finish() {
                // The value false means a finished run is not retried.
                jobFinished(params, false);
            }
        };
        // The run is keyed by job id, so onStopJob finds the run that the system stops or that
        // command 5 cancels.
        mRuns.put(params.getJobId(), run);
        run.start(params.getExtras().getBoolean(TaskDevWrgCheck.USER_REQUEST, false));
        // The value true means the work goes on in the task's thread until finish() calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DevWrgReporter run = mRuns.get(params.getJobId());
        if (run != null) {
            mRuns.remove(params.getJobId());
            run.abort();
        }
        // The value false means a stopped run is not rescheduled.
        return false;
    }

    @Override
    public int getid() {
        return ID;
    }
}
