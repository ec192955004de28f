package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.io.Serializable;
import java.util.Date;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * A transport status item stores state and message of a transport process on
 * object level or global level. The mandatory constructor argument is the state
 * code of the item, which can have the values defined in the inteface 
 * <code>ITransportStatusItem</code>.
 * For representing non-successful operations on the processed objects
 * additional information in form of an error cause can be attached to a 
 * status item.
 *
 */
public class TransportStatusItemImpl 
	extends TransportObjectBase
	implements ITransportStatusItem, Serializable
{
	/**
	 * Kept at 0; changing it makes earlier serialized items unreadable.
	 */
	private static final long 	serialVersionUID = 0L;

	/** Default logging facility. */
	private static ILogger 		logger = Logger.getLogger(TransportStatusItemImpl.class.getName());

	/** The transport result messages. */
	protected String			message;

	/** Starttime of the transport process for this status item. */
	protected Date				startTime;

	/** Endtime of the transport process for this status item. */
	protected Date				endTime;

	/** The error details of the status item if it is erronous. */
	protected String			errorDetails;

	/** Unique id of the status item. */
	protected String			id;
	
	public final static String	ATTR_STARTTIME = "ATTR_STARTTIME";
	public final static String	ATTR_ENDTIME = "ATTR_ENDTIME";
	public final static String	ATTR_MSG = "ATTR_MSG";
	public final static String	ATTR_ERRORDETAILS = "ATTR_ERRORDETAILS";
	public final static String	ATTR_STATUSCODE = "ATTR_STATUSCODE";
	public final static String	ATTR_OBJECTURL = "ATTR_OBJECTURL";
	public final static String  ATTR_OBJECTTYPE = "ATTR_OBJECTTYPE";
	
	/** Instance of helper class for PCD operations.*/
	protected static final IPcdUtils	PCDUTILS = PcdAccess.getPcdUtils();

	
	/**
	 * Creates a status item for the given parameter values.
	 * @param aState State code.
	 * @param anObjectUrl URL of the object for which the status is represented.
	 * @param anObjectType Type of the object for which the status is represented.
	 * @param aMessage 
	 * @param theStartTimeMillis 
	 * @param theEndTimeMillis 
	 */
	public TransportStatusItemImpl(byte		aState, 
								   String 	anObjectUrl,
								   String   anObjectType,
								   String 	aMessage, 
								   long		theStartTimeMillis,
								   long		theEndTimeMillis)
	{
		super(anObjectUrl, anObjectType);
		this.state = aState;
		this.message = aMessage;
		this.startTime = new Date(theStartTimeMillis);
		this.endTime = new Date(theEndTimeMillis);
	}

	/**
	 * Creates a status item serving as "holder" the contents of the status item
	 * given as parameter.
	 * @param aStatusItem 
	 */
	public TransportStatusItemImpl(ITransportStatusItem aStatusItem)
	{
		// The id and errorDetails are not copied, so the holder has a null id and null error
		// details.
		this.setObjectUrl(aStatusItem.getObjectUrl());
		this.setObjectType(aStatusItem.getObjectType());
		this.state = aStatusItem.getState();
		this.message = aStatusItem.getMessage();
		// The Date references are shared with the source item, not copied.
		this.startTime = aStatusItem.getStartTime();
		this.endTime = aStatusItem.getEndTime();
	}
	
	/**
	 * Constructor for creating a transport status item from a PCD context.
	 * 
	 * @param aPcdContext A PCD context containing a transport status item.
	 * @throws NamingException if errors occur when retrieving the status item attributes.
	 */
	public TransportStatusItemImpl(IPcdContext aPcdContext)
		throws NamingException
	{
		IPcdAttribute attribute = null;
		
		// The item id is the atomic name of the PCD context.
		this.setId(aPcdContext.getAtomicName());
		Attributes attrs = aPcdContext.getAttributes(""); 

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_MSG);
		if(attribute != null)
			this.message = (String)attribute.get();

		// Times are stored as decimal millisecond strings, matching getAttributes; a value that is
		// not numeric throws NumberFormatException.
		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_STARTTIME);
		if(attribute != null)
			this.startTime = new Date(Long.parseLong((String)attribute.get()));

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_ENDTIME);
		if(attribute != null)
			this.endTime = new Date(Long.parseLong((String)attribute.get()));

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_STATUSCODE);
		// The code is kept as an INTEGER attribute and narrowed back to byte here; values outside
		// -128..127 would wrap.
		if(attribute != null)
			this.state = (byte)attribute.getInt();

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_ERRORDETAILS);
		if(attribute != null)
			this.errorDetails = (String)attribute.get();

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_OBJECTURL);
		if(attribute != null)
			this.objectUrl = (String)attribute.get();

		attribute = (IPcdAttribute)attrs.get(TransportStatusItemImpl.ATTR_OBJECTTYPE);
		if(attribute != null)
			this.objectType = (String)attribute.get();
	}


	/**
	 * The status code contained in this item.
	 * @return StatusCode object holding the code.
	 */
	public StatusCode getStatusCode()
	{
		return new StatusCode(this.getState());
	}

	/**
	 * The title of the message of this item.
	 * @return The message title.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the start time of the item or null if not set.
	 * @return the start time.
	 */
	public Date getStartTime()
	{
		return startTime;
	}

	/**
	 * Returns the end time of the item or null if not set.
	 * @return the end time
	 */
	public Date getEndTime()
	{
		return endTime;
	}

	/**
	 * Returns the details message for an erronous status item. 
	 * For non-erronous status items a <code>null</code> value is 
	 * returned.
	 * 
	 */
	public String getErrorDetails()
	{
		return errorDetails;
	}

	/**
	 * Returns the error cause of an erronous status item.
	 * @return <code>null</code>, as the error cause is not stored 
	 * 	but only the error details (stack trace).
	 */
	public Throwable getErrorCause()
	{
		return null;
	}
	
	/**
	 * Returns PCD attributes for a transport status item.
	 * 
	 */
	public Attributes getAttributes() 
	{
		// Null fields are left out, but the status code is always written. The PCD constructor
		// therefore leaves fields null when their attribute is missing.
		IPcdAttributes	attrs = PCDUTILS.createPcdAttributes();
		IPcdAttribute 	attribute = null;
		
		if (message != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_MSG);
			attribute.add(message);
		    attrs.put(attribute);
		}
		if (startTime != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_STARTTIME);
			attribute.add(Long.toString(startTime.getTime()));
		    attrs.put(attribute);
		}
		if (endTime != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_ENDTIME);
			attribute.add(Long.toString(endTime.getTime()));
		    attrs.put(attribute);
		}
		attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.INTEGER, TransportStatusItemImpl.ATTR_STATUSCODE);
		attribute.addInt(this.state);
	    attrs.put(attribute);

		if (errorDetails != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_ERRORDETAILS);
			attribute.add(errorDetails);
		    attrs.put(attribute);
		}
		if (this.objectUrl != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_OBJECTURL);
			attribute.add(this.objectUrl);
		    attrs.put(attribute);
		}
		if (this.objectType != null)
		{
			attribute = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, TransportStatusItemImpl.ATTR_OBJECTTYPE);
			attribute.add(this.objectType);
		    attrs.put(attribute);
		}
		
		return attrs;
	}
	
	/**
	 * Sets the given <code>aThrowable</code> as an error cause for this entry.
	 * The whole stack of the throwable is stored in the errorDetails attribute
	 * and the message of the throwable is used for the title of the entry.
	 * @param aThrowable 
	 */
	public void setErrorCause(Throwable aThrowable)
	{
		// aThrowable must not be null. The message becomes the throwable's message, which may be
		// null.
		message = aThrowable.getMessage();
		errorDetails = TransportProcessorUtils.getStackTraceAsString(aThrowable);
	}
	
	/**
	 * Returns the unique id of the item within the status report.
	 * @return the unique ID of the item.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Stores the item id (= id of the corresponding PCD context) 
	 * in this item.
	 * @param aId
	 */
	public final void setId(String aId)
	{
		this.id = aId;
	}

	/**
	 * Creates a clone of this instance.
	 * @return  a clone of this instance.
	 * @exception  CloneNotSupportedException  if the object's class does not
	 *               support the <code>Cloneable</code> interface.
	 * @see java.lang.Cloneable
	 */
	public Object clone()
		throws CloneNotSupportedException
	{
		// A shallow copy, so the clone shares its Date objects with the original.
		TransportStatusItemImpl	clone = (TransportStatusItemImpl)super.clone();
		
		return clone;
	}
}
