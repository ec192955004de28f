package com.torberel.portal.transport.app;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base class for transport objects.
 */
public abstract class TransportObjectBase implements ITransportObject, Serializable, Cloneable
{

   private static final long serialVersionUID = 0;

   protected String objectUrl = null;
   protected String objectType = null;
   protected String displayNameOriginalLocale = null;
   /**
    * -1 stands for an undefined state until a subclass sets one; toString maps it to "UNDIFINED".
    */
   protected byte state = -1;

   /**
    * Constructor Creates an empty {@link TransportObjectBase}.
    */
   public TransportObjectBase() {}

   /**
    * Constructor Creates a {@link TransportObjectBase}with the object URL and type set.
    * 
    * @param anObjectUrl The object URL to be used in {@link TransportObjectBase}.
    * @param anObjectType The object type to be used in {@link TransportObjectBase}.
    */
   public TransportObjectBase(String anObjectUrl, String anObjectType)
   {
      setObjectUrl(anObjectUrl);
      setObjectType(anObjectType);
      // Without an explicit display name, the atomic name taken from the URL is used instead.
      setDisplayName(TransportProcessorUtils.extractAtomicNameFromURL(anObjectUrl));
   }

   /**
    * Constructor Creates a {@link TransportObjectBase}with the object URL, type and display name.
    * 
    * @param anObjectUrl The object URL to be used in {@link TransportObjectBase}.
    * @param anObjectType The object type to be used in {@link TransportObjectBase}.
    * @param aDisplayName The object display name to be used in {@link TransportObjectBase}.
    */
   public TransportObjectBase(String anObjectUrl, String anObjectType, String aDisplayName)
   {
      setObjectUrl(anObjectUrl);
      setObjectType(anObjectType);
      setDisplayName(aDisplayName);
   }

   /**
    * Copy constructor.
    * 
    * @param aTransportObjectBase The base {@link TransportObjectBase}.
    */
   public TransportObjectBase(TransportObjectBase aTransportObjectBase)
   {
      // Only URL, type and display name are copied; the state of the copy stays at -1.
      super();
      setObjectUrl(aTransportObjectBase.getObjectUrl());
      setObjectType(aTransportObjectBase.getObjectType());
      setDisplayName(aTransportObjectBase.getDisplayName());
   }

   public String getObjectUrl()
   {
      return this.objectUrl;
   }

   public String getObjectType()
   {
      return this.objectType;
   }

   public String getDisplayName()
   {
      return this.displayNameOriginalLocale;
   }

   /**
    * Final because the constructors call these setters, so subclasses cannot change what runs
    * during construction.
    */
   public final void setDisplayName(String aDisplayName)
   {
      this.displayNameOriginalLocale = aDisplayName;
   }

   public final void setObjectType(String anObjectType)
   {
      this.objectType = anObjectType;
   }

   public final void setObjectUrl(String anObjectUrl)
   {
      this.objectUrl = anObjectUrl;
   }

   /**
    * The locale is ignored; every locale gets the display name of the original locale.
    */
   public String getDisplayName(Locale aLocale)
   {
      return getDisplayName();
   }

   public byte getState()
   {
      return (this.state);
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer(200);
      sb.append("URL=").append(this.objectUrl);
      sb.append("; type=").append(this.objectType);
      sb.append("; state=");
      // Values 0 to 6 and 8 have names; 7 and every other value print as "ILLEGAL STATE" followed
      // by the number, e.g. "ILLEGAL STATE: 7".
      switch (this.state)
      {
      case -1 :
         sb.append("UNDIFINED");
         break;
      case 0 :
         sb.append("OK");
         break;
      case 1 :
         sb.append("ERROR");
         break;
      case 2 :
         sb.append("EXISTS_ALREADY");
         break;
      case 3 :
         sb.append("NO_PERMISSION");
         break;
      case 4 :
         sb.append("NOT_FOUND");
         break;
      case 5 :
         sb.append("NOT_TRANSPORTABLE");
         break;
      case 6 :
         sb.append("TRANSPORT_DELEGATED");
         break;
      case 8 :
         sb.append("WARNING");
         break;
      default :
         sb.append("ILLEGAL STATE: ").append(this.state);
         break;
      }
      return (sb.toString());
   }
}
