/*
 * Lets a service report a numeric code and Bundle for an id.
 */
package com.velrito;

import android.os.Bundle;

public interface ServiceCallBack {
    boolean onServiceCallBack(int id, int code, Bundle extra);
}
