/*
 * Holds one attribute mapping: a logical attribute name with the primary key, path and physical
 * attribute it maps to. The constructor sets all four values, and only the logical attribute can
 * be changed afterwards.
 */
package com.torberel.portal.security.usermanagement;

public class Destination
{
   private static final Logger logger = new Logger(Logger.MSG_WARN, "Destination");
   private String logicalAttribute;
   private String primaryKey;
   private String physicalAttribute;
   private String path;
   
   public Destination(String logicalAttribute, String primaryKey, String path, String physicalAttribute)
   {
      this.logicalAttribute = logicalAttribute;
      this.primaryKey = primaryKey;
      this.path = path;
      this.physicalAttribute = physicalAttribute;
   }
   
   public String getLogicalAttribute()
   {
      return logicalAttribute;
   }

   public String getPrimaryKey()
   {
      return primaryKey;
   }
   
   public String getPhysicalAttribute()
   {
      return physicalAttribute;
   }
   
   public String getPath()
   {
      return path;
   }
   
   /**
    * Joins the fields in constructor order, separated by single spaces; a null field appears as
    * "null".
    */
   public String toString()
   {
      return new StringBuffer().append(logicalAttribute).append(' ')
         .append(primaryKey).append(' ').append(path).append(' ').append(physicalAttribute).toString();
   }
   
   public void setLogicalAttribute(String newLogicalAttribute)
   {
	  logicalAttribute = newLogicalAttribute;
   }

}
