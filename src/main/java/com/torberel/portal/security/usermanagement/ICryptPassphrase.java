package com.torberel.portal.security.usermanagement;

/**
 * Password to be used to encrypt the password of the configuration files
 */
public interface ICryptPassphrase {

  public String getPassphrase();

}
