/*
 * Checked exception holding only a public numeric code, with no message.
 */
package com.velrito.errors;

public class BadCodeError extends Exception {
    private static final long serialVersionUID = 5L;
    public int code;

    public BadCodeError(int code) {
      this.code = code;
    }
}
