/*
 * ProviderDataException subtype declared by delete, update and get in IProviderAdministration for
 * an id that can't be found; its constructors forward a message, a cause or both.
 */
package com.torberel.portal.navigation.content.providers;

public class ProviderDataIdNotFoundException extends ProviderDataException{

  private static final long serialVersionUID = 1L;

  public ProviderDataIdNotFoundException(String string, Exception exception)
  {
    super(string,exception);
  }

  public ProviderDataIdNotFoundException(Exception exception) 
  {
    super(exception);
  }

  public ProviderDataIdNotFoundException(String string) 
  {
    super(string);
  }
}
