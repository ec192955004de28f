/*
 * Declares the ways to make IPcdName objects: empty with an optional initial capacity, or parsed
 * from a string. Each also has a variant with an explicit delimiter character and correctness
 * flag, and the string forms have read-only variants.
 */
package com.torberel.portal.pcd.gl;

import javax.naming.InvalidNameException;

/**
 * Creates PCD names.
 */
public interface IPcdNameFactory {

  public IPcdName createPcdName();

  public IPcdName createPcdName(int initialCapacity);

  public IPcdName createPcdName(String name) throws InvalidNameException;

  public IPcdName createReadOnlyPcdName(String name) throws InvalidNameException;

  public IPcdName createPcdName(int initialCapacity, char delimiterChar, boolean checkCorrectness);

  public IPcdName createPcdName(String name, char delimiterChar, boolean checkCorrectness) throws InvalidNameException;

  public IPcdName createReadOnlyPcdName(String name, char delimiterChar, boolean checkCorrectness) throws InvalidNameException;
}
