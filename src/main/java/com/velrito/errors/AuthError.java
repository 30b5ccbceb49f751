/*
 * Checked exception holding a detail message and nothing else.
 */
package com.velrito.errors;

public class AuthError extends Exception {
    private static final long serialVersionUID = 3L;

    public AuthError(String detailMessage) {
      super(detailMessage);
    }
}
