/*
 * Checked exception offering the four usual Exception constructors, forwarding message and cause
 * unchanged to the superclass.
 */
package com.velrito.errors;

public class IconNotFoundError
  extends Exception
{
  public IconNotFoundError() {}
  
  public IconNotFoundError(String message)
  {
    super(message);
  }
  
  public IconNotFoundError(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public IconNotFoundError(Throwable cause)
  {
    super(cause);
  }
}
