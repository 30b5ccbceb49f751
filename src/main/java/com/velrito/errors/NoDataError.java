/*
 * Checked exception carrying just a detail message for the superclass.
 */
package com.velrito.errors;

public class NoDataError extends Exception {
    private static final long serialVersionUID = 7L;

    public NoDataError(String detailMessage) {
      super(detailMessage);
    }
}
