/*
 * Checked exception with no fields and only the implicit no-argument constructor.
 */
package com.velrito.errors;

public class AnswerFormatException extends Exception {
}
