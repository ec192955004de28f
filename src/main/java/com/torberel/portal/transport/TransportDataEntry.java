package com.torberel.portal.transport;

/**
 * The <code>TransportDataEntry</code> class is used to represent a
 * transport data entry. Transport data entries are units of data
 * that are stored within a transport file. For example, for objects
 * that need to provide different meta data or content files, a transport
 * data entry is defined for each file that belongs to that object.
 */
public class TransportDataEntry
{

    /**
     * Every message begins with this class tag, which is written directly before the method name
     * with no space between them.
     */
    private static final String CLASSNAME = "[" + TransportDataEntry.class.getName() + "]";

    private String name;
    private String qualifier;

    /**
     * Lets subclasses skip the null-name check; the name then stays null until set by other means.
     */
    protected TransportDataEntry()
    {
    }

    /**
    * Constructs a transport data entry for the given name.
    *
    * @param  aEntryName the entry name.
    * @exception IllegalArgumentException if <code>aEntryName</code> is <code>null</code>.
    */
   public TransportDataEntry(String aEntryName)
   {
       // Delegates so the null-name check is kept in one place.
       this(aEntryName, null);
   }


    /**
    * Constructs a transport data entry for the given name and qualifier.
    *
    * @param  aEntryName the entry name.
    * @param  aQualifier the entry qualifier.
    * @exception IllegalArgumentException if <code>aEntryName</code> is <code>null</code>.
    */
   public TransportDataEntry(String aEntryName, String aQualifier)
   {
       setName(aEntryName);
       // A null qualifier is allowed.
       setQualifier(aQualifier);
   }

   /**
    * Returns the name of the entry.
    *
    * @return the name of the entry
    */
   public String getName()
   {
       return name;
   }

   /**
    * Returns the qualifier of the entry. The qualifier can be used to uniquely
    * identify different transport data entries having the same name.
    *
    * @return the qualifier of the entry
    */
   public String getQualifier()
   {
       return qualifier;
   }

   /**
    * Returns the uncompressed size of the entry data.
    *
    * @return the uncompressed size of the entry data, or -1 if not known.
    */
   public long getSize()
   {
       // This class never knows the size; subclasses that track it must override this method.
       return -1;
   }

   /**
    * Kept private and final in effect, so the name can only be set when the entry is built and
    * cannot change afterwards.
    */
   private void setName(String aEntryName)
   {
       if (aEntryName == null)
       {
           // The null check happens here, so subclasses that use the protected constructor never
           // reach it.
           throw new IllegalArgumentException(CLASSNAME + "setName(): entry name must not be null.");
       }

       name = aEntryName;

   }

   public final void setQualifier(String aQualifier)
   {
       qualifier = aQualifier;
   }

}
