package com.velrito;

import android.content.Intent;

public interface BroadcastListener
{
    /**
     * Return true when the intent was handled.
     */
    public boolean onBroadcastMessage(Intent intent);	//Возвращает true, если интент обработан
}
