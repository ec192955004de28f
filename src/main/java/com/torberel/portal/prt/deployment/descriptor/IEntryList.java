/*
 * Holds registry entries, read by index or looked up by path.
 */
package com.torberel.portal.prt.deployment.descriptor;

public interface IEntryList
{
   public int getLength();
   public IEntry item(int index); 
   public IEntry getEntry(String  path);
}
