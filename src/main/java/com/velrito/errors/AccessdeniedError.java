/*
 * Checked exception that only carries a detail message, handed to Exception.
 */
package com.velrito.errors;

public class AccessdeniedError extends Exception {
    private static final long serialVersionUID = 8L;

    public AccessdeniedError(String detailMessage) {
      super(detailMessage);
    }
}
