/*
 * Exception carrying a numeric code, normally one of the sequential constants from 40000 to 40013,
 * together with its own message.
 */
package com.velrito.errors;

public class MapsError extends Exception{
    public final static int CodeUnknownError = 40000;
    public final static int CodeOK = 40001;
    public final static int CodeCreated = 40002;
    public final static int CodeGeneralError = 40003;
    public final static int CodeBadParams = 40004;
    public final static int CodeBadPayload = 40005;
    public final static int CodeUnauthorized = 40006;
    public final static int CodeForbidden = 40007;
    public final static int CodeEncodingError = 40008;
    public final static int CodeDecodingError = 40009;
    public final static int CodeNotFound = 40010;
    public final static int CodeDatabaseConflict = 40011;
    public final static int CodeInternalError = 40012;
    public final static int CodeUnsupportedFeature = 40013;
    private int code;
    private String message;

    /**
     * The message is kept in its own field and never passed to super, which is why getMessage is
     * overridden to return it.
     */
    public MapsError(String msg, int code) {
        this.code = code;
        this.message = msg;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Yields, for example, MapsError{code=40004, message='bad params'} for an error built with
        // that message and CodeBadParams.
        return "MapsError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }

    @Override
    public String getMessage() {
        return message;
    }
}
