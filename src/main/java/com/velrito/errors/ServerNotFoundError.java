/*
 * Checked exception carrying just a detail message for the superclass.
 */
package com.velrito.errors;

public class ServerNotFoundError extends Exception {
    private static final long serialVersionUID = 4L;

    public ServerNotFoundError(String detailMessage) {
      super(detailMessage);
    }
}
