/*
 * Checked exception pairing a public numeric code with its detail message.
 */
package com.velrito.errors;

public class ServerAnswerError extends Exception {
    private static final long serialVersionUID = 6L;
    public int code;

    public ServerAnswerError(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }
}
