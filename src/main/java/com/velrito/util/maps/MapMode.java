/*
 * Three named map modes; the enum carries no behaviour of its own.
 */
package com.velrito.util.maps;

public enum MapMode {
    POLYGON_MODE, DISABLE_DEVICES_ON_TRACK_MODE, NORMAL_MODE
}
