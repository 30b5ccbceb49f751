/*
 * Checked exception carrying just a detail message for the superclass.
 */
package com.velrito.errors;

public class NoMoreDataError extends Exception {
    private static final long serialVersionUID = 9L;

    public NoMoreDataError(String detailMessage) {
      super(detailMessage);
    }
}
