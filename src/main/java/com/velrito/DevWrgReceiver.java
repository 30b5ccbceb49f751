/*
 * Turns system broadcasts into numbered commands for a background checker. Boot completion sends
 * command 1. Unlocking the device or a connectivity change sends command 3 and then command 4. A
 * broadcast with no action sends command 4 alone. On Android O and later each command goes to
 * DevWrgCheckJobService.scheduleJob; on older releases it travels as the FLAG_CMD extra of an
 * explicit intent that starts DevWrgCheckService.
 */
package com.velrito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.velrito.util.devwrg.DevWrgCheckJobService;
import com.velrito.util.devwrg.DevWrgCheckService;

public class DevWrgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any Throwable raised while dispatching is logged here, so it does not escape onReceive.
        try {
            String action = intent.getAction();
            if (action != null) {
                Log.v("DROIDFLEETRIWLOGTAG", "Receiver get intent"+action);
                switch (action) {
                    case Intent.ACTION_BOOT_COMPLETED:
                        make_start(context);
                        break;
                    case Intent.ACTION_USER_PRESENT:
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Command 3 is queued before command 4 for these two actions.
                        make_check(context);
                        make_run(context);
                        break;
                }
            } else make_run(context);
        } catch (Throwable th) {
            Log.e("DROIDFLEETRIWLOGTAG", "DevWrgReceiver::onReceive error", th);
        }

    }


    private void make_run(Context context) {
        // The three make_ methods differ only in the command number they pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DevWrgCheckJobService.scheduleJob(context, 4);
        } else {
            Intent intentOBService = new Intent(context, DevWrgCheckService.class);
            intentOBService.putExtra("FLAG_CMD", 4);
            context.startService(intentOBService);
        }
    }

    private void make_start(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DevWrgCheckJobService.scheduleJob(context, 1);
        } else {
            Intent intentOBService = new Intent(context, DevWrgCheckService.class);
            intentOBService.putExtra("FLAG_CMD", 1);
            context.startService(intentOBService);
        }
    }

    private void make_check(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DevWrgCheckJobService.scheduleJob(context, 3);
        } else {
            Intent intentOBService = new Intent(context, DevWrgCheckService.class);
            intentOBService.putExtra("FLAG_CMD", 3);
            context.startService(intentOBService);
        }
    }
}
