/*
 * Broadcast receiver that forwards each received intent to a replaceable listener and drops
 * intents while no listener is set.
 */
package com.velrito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseBroadcastReceiver extends BroadcastReceiver
{
    private BroadcastListener mList;

    public void setListener(BroadcastListener l)
    {
        mList = l;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mList != null)
            mList.onBroadcastMessage(intent);
    }
}
