/*
 * ProviderDataException subtype that add, update and get in IProviderAdministration declare for
 * permission failures; its constructors forward a message, a cause or both to the parent.
 */
package com.torberel.portal.navigation.content.providers;

public class ProviderDataPermissionException extends ProviderDataException{

  private static final long serialVersionUID = 1L;

  public ProviderDataPermissionException(String string, Exception exception)
  {
    super(string,exception);
  }

  public ProviderDataPermissionException(Exception exception) 
  {
    super(exception);
  }

  public ProviderDataPermissionException(String string) 
  {
    super(string);
  }
}
