package com.torberel.portal.security.usermanagement;

/**
 * This interface is used transmit user related data from a persistence layer
 * to the upper layer. Every UserDB handler has to implement it.
 */


public interface IUserInfo {

  public void a(byte[] source, short kind, byte[] target, int value);
  public void b(byte[] source, short kind, byte[] target, int value);
  public void c(byte[] source, short kind, byte[] target, int value);
  public void d(byte[] source, short kind, byte[] target, int value);
  public void e(byte[] source, short kind, byte[] target, int value);
  public void f(byte[] source, short kind, byte[] target, int value);

}
