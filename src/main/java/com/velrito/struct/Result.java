/*
 * Carries either a value (Success) or an exception (Error).
 */
package com.velrito.struct;

public abstract class Result<T> {

    /**
     * The private constructor allows only the two nested classes to extend Result.
     */
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        public T data;

        public Success(T data) {
            this.data = data;
        }

    }

    public static final class Error<T> extends Result<T> {
        public Exception exception;

        public Error(Exception e) {
            exception = e;
        }
    }
}
