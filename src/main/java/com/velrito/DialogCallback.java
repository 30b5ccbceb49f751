/*
 * Lets a BaseDialogFragment send a what code and Bundle to its host.
 */
package com.velrito;

import android.os.Bundle;

public interface DialogCallback {
   boolean dialogMessage(BaseDialogFragment dialog, int what, Bundle msg);
}
