/*
 * Checked base exception for provider data operations; its three constructors take a message, a
 * cause, or both, and pass them straight to Exception.
 */
package com.torberel.portal.navigation.content.providers;

public class ProviderDataException extends Exception{

  private static final long serialVersionUID = 1L;

  public ProviderDataException(String string, Exception exception)
  {
    super(string,exception);
  }

  public ProviderDataException(Exception exception) 
  {
    super(exception);
  }

  public ProviderDataException(String string) 
  {
    super(string);
  }
}
