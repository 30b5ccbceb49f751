/*
 * Checked exception that only carries a detail message, handed to Exception.
 */
package com.velrito.errors;

public class RequestNotSentError extends Exception {
    private static final long serialVersionUID = 8L;

    public RequestNotSentError(String detailMessage) {
      super(detailMessage);
    }
}
