/*
 * Checked exception with the four usual Exception constructors, passing message and cause straight
 * through.
 */
package com.velrito.errors;

public class LoginError
  extends Exception
{
  public LoginError() {}
  
  public LoginError(String message)
  {
    super(message);
  }
  
  public LoginError(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public LoginError(Throwable cause)
  {
    super(cause);
  }
}
