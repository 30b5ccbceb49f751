/*
 * Mutable status record holding an int code, a message and an optional Bundle. The code starts as
 * CODE_UNKNOWN, and the message is never null. MyApplication keeps instances of it keyed by
 * service id.
 */
package com.velrito;

import android.os.Bundle;

public class ServiceStatus {
    public static final int CODE_UNKNOWN = -1;
    /**
     * Derived from -1, the codes are WORKING 1, FINISH_OK 2, FINISH_ERROR 3 and CANCEL 4, so 0 is
     * never used.
     */
    public static final int CODE_WORKING = CODE_UNKNOWN + 2;
    public static final int CODE_FINISH_OK = CODE_UNKNOWN + 3;
    public static final int CODE_FINISH_ERROR = CODE_UNKNOWN + 4;
    public static final int CODE_FINISH_CANCEL = CODE_UNKNOWN + 5;

    private int mCode = CODE_UNKNOWN;
    private Bundle mExtra;
    private String mMsg = "";

    /**
     * A null message becomes an empty string. This form also clears any earlier extra.
     */
    public void setStatus(int code, String msg) {
        mCode = code;
        if (msg == null) mMsg = "";
        else mMsg = msg;
        mExtra = null;
    }

    public void setStatus(int code, String msg, Bundle extra) {
        mCode = code;
        if (msg == null) mMsg = "";
        else mMsg = msg;
        mExtra = extra;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMsg;
    }

    public Bundle getExtra() {
        return mExtra;
    }
}
