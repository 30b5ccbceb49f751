/*
 * Lets a BaseFragment send a what code and Bundle to its host.
 */
package com.velrito;

import android.os.Bundle;

public interface FragmentCallback {
   boolean fragmentMessage(BaseFragment fragment, int what, Bundle msg);
}
