/*
 * Contract for finding the display names of devices that match a search string.
 */
package com.velrito.struct;

import java.util.List;

public interface MyDeviceGetter {
    List<String> filter(String name);
}
