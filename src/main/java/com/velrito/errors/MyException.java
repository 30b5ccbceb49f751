/*
 * Checked exception that only carries a detail message, handed to Exception.
 */
package com.velrito.errors;

public class MyException extends Exception {
    private static final long serialVersionUID = 6963195205453420799L;

    public MyException(String detailMessage) {
      super(detailMessage);
    }
}
