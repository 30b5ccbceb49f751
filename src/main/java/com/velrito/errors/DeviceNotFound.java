/*
 * Checked exception that only carries a detail message passed upward.
 */
package com.velrito.errors;

public class DeviceNotFound extends Exception {
    private static final long serialVersionUID = 2L;

    public DeviceNotFound(String detailMessage) {
      super(detailMessage);
    }
}
