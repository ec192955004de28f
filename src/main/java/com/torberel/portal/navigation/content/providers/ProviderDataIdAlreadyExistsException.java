/*
 * ProviderDataException subtype that IProviderAdministration.addProviderData declares for a
 * provider id already present; its constructors take a message, a cause or both and pass them to
 * the parent.
 */
package com.torberel.portal.navigation.content.providers;

public class ProviderDataIdAlreadyExistsException extends ProviderDataException{

  private static final long serialVersionUID = 1L;

  public ProviderDataIdAlreadyExistsException(String string, Exception exception)
  {
    super(string,exception);
  }

  public ProviderDataIdAlreadyExistsException(Exception exception) 
  {
    super(exception);
  }

  public ProviderDataIdAlreadyExistsException(String string) 
  {
    super(string);
  }
}
