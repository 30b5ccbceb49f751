/*
 * Contract shared by the service and job-service bases: message codes and bundle keys for progress
 * broadcasts, plus the helpers that build and send them. A message is a bundle sent under
 * SERVICE_ACTION, with KEY_ID naming the sender and KEY_MESSAGE holding a code from 200 to 205.
 * Toast updates add KEY_UPDATE_TYPE set to 500 and the text under KEY_TEXT_MESSAGE.
 */
package com.velrito;

import android.os.Bundle;

import com.velrito.struct.MyGlobal;
import com.velrito.struct.UserSettings;

public interface BaseServiceInterface
{
    public static final int     MESSAGE_START           = 200;
    public static final int     MESSAGE_UPDATE          = 201;
    public static final int     MESSAGE_FINISH_OK       = 202;
    public static final int     MESSAGE_FINISH_CANCEL   = 203;
    public static final int     MESSAGE_FINISH_ERROR    = 204;
    public static final int     MESSAGE_EVENT           = 205;

    public static final String  SERVICE_ACTION          = "SERVICE_ACTION";
    public static final String  KEY_ID                  = "KEY_ID";
    public static final String  KEY_MESSAGE             = "KEY_MESSAGE";
    public static final String  KEY_EVENT               = "KEY_EVENT";

    public static final String  KEY_UPDATE_TYPE         = "KEY_UPDATE_TYPE";
    public static final int     UPDATE_TYPE_TOAST       = 500;
    /**
     * The stored key string differs from the constant's name, so senders and receivers must both
     * use the constant.
     */
    public static final String  KEY_TEXT_MESSAGE        = "TEXT_MESSAGE";



    abstract public int getid();

    abstract public MyApplication getApp();

    abstract public MyGlobal getGlobals();

    abstract public UserSettings getSettings();

    public void sendUpdate(Bundle params);

    public void sendStart(Bundle params);

    public void sendFinishOk(Bundle params);

    public void sendFinishCancel(Bundle params);

    public void sendFinishError(Bundle params);

    public void sendMessage(Bundle params);

    public void sendToastMessage(String mssg);

    /**
     * Implementations return a new bundle that holds only KEY_ID, ready for the send helpers.
     */
    public Bundle makeBundle();

    public boolean isNetworkAvailable();

}
