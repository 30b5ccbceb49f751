/*
 * Callback that receives a new position as a LatLng.
 */
package com.velrito.util;

import com.google.android.gms.maps.model.LatLng;

public interface MyPosChanged {
    void posChange(LatLng newPos);
}
