/*
 * Holds bit masks for point flags.
 */
package com.velrito.struct;

public class NaviFlags {
    /**
     * Bit 4, value 16.
     */
    public static final int FLAG_CURRENT_STATE = 1 << 4;
}
