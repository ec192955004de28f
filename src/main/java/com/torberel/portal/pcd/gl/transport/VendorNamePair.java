/*
 * Holds an immutable vendor and name, compared by both values and hashed through their
 * "vendor/name" text form.
 */
package com.torberel.portal.pcd.gl.transport;

/**
 * Stores a vendor / name pair.  
 */
public class VendorNamePair
{
  private String name;
  private String vendor;
  
  public VendorNamePair(String pVendor, String pName) {
    // Rejecting nulls here lets equals, hashCode and toString dereference both fields without
    // checks.
    if (pVendor == null) {
      throw new IllegalArgumentException("Parameter vendor must not be null.");
    }
    if (pName == null) {
      throw new IllegalArgumentException("Parameter name must not be null.");
    }
    name = pName;
    vendor = pVendor;
  }
  
  public String getName() {
    return name;
  }
  
  public String getVendor() {
    return vendor;
  }
  
  public boolean equals(Object pObj) {
    // Anything other than a VendorNamePair, including null, is unequal.
    return (pObj instanceof VendorNamePair && equals((VendorNamePair) pObj));
  }
  
  public boolean equals(VendorNamePair pNvp) {
    return  name.equals(pNvp.name)
         && vendor.equals(pNvp.vendor);
  }
  
  public int hashCode() {
    // Equal pairs yield identical "vendor/name" strings, so hashes agree with equals.
    return toString().hashCode();
  }
  
  public String toString() {
    // The extra char is for the slash: vendor "acme" and name "tools" give "acme/tools", 10 chars.
    StringBuffer sb = new StringBuffer(vendor.length() + name.length() + 1);
    sb.append(vendor).append('/').append(name);
    return sb.toString();
  }
}
