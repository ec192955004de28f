/*
 * Records the status of one transport process and persists it as a PCD context node: its status
 * code, start and end times, object counts, error text and per-object detail items. A status is
 * either created new from an environment, a process id and a process type, or rebuilt from an
 * existing PCD context by reading its attributes and bound child items. Updates go through the
 * synchronized setters and addDetailItem. On its first call save() creates the node, and later
 * calls replace its attributes; in both cases it then binds any detail items not yet bound.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/** A class representing a process transport status, persisted in the PCD.
 *
 */
public class ProcessTransportStatusImpl
	extends AbstractTransportStatus
	implements ITransportStatus {

	private static ILogger logger = Logger.getLogger(ProcessTransportStatusImpl.class.getName());

	/** the PCD context representing this status */
	private IPcdContext pcdContext = null;

	/** the pcd environment used to access the PCD */
	private Hashtable environment = null;

	/** The (relative) PCD context name under which the status node will be created */
	private String parentCtxtName = null;

	/** The prefix for the detail ids. */
	private static final String ITEM_PREFIX = "STATUSITEM";

	// attribute constants

	public static final String ATTR_TOTALOBJECTSCOUNT = "ATTR_TOTALOBJECTSCOUNT";
	public static final String ATTR_PROCESSEDOBJECTSCOUNT = "ATTR_PROCESSEDOBJECTSCOUNT";
	public static final String ATTR_ERROROBJECTSCOUNT = "ATTR_ERROROBJECTSCOUNT";
	public static final String ATTR_WARNINGOBJECTSCOUNT = "ATTR_WARNINGOBJECTSCOUNT";
	public static final String ATTR_STARTTIME = "ATTR_STARTTIME";
	public static final String ATTR_ENDTIME = "ATTR_ENDTIME";
	public static final String ATTR_ERRORMSG = "ATTR_ERRORMSG";
	public static final String ATTR_ERRORDETAILS = "ATTR_ERRORDETAILS";
	public static final String ATTR_ERRORREASON = "ATTR_ERRORREASON";
	public static final String ATTR_STATUSCODE = "ATTR_STATUSCODE";
	public static final String ATTR_FILE = "ATTR_FILE";
	public static final String ATTR_PACKAGEURL = "ATTR_PACKAGEURL";
	
	public static final String ATTR_USER = "ATTR_USER";
	public static final String ATTR_PROCESSTYPE = "ATTR_PROCESSTYPE";

	//  maximum number of error detail items to be written
	public static final int MAX_ERROR_DETAIL_ITEMS = 5000;
	// maximum nuber of detail items to be written
	public static final int MAX_TOTAL_DETAIL_ITEMS = 10000;
	/**
	 * Each limit warning is logged once per instance, not once per skipped item.
	 */
	private boolean warningErrorDetailItemsExceededWritten = false;
	private boolean warningTotalDetailItemsExceededWritten = false;

	/**
	 * Shared factory for the PCD attribute objects built by the create helpers below.
	 */
	private static final IPcdUtils PCDUTILS = PcdAccess.getPcdUtils();

	/** hidden default constructor */
	private ProcessTransportStatusImpl() {
		super();
	}

	/** constructor for a new status
	 * 
	 * @param aEnvironment  pcd environment for access to PCD
	 * @param aProcessId id for this process
	 * @param aProcessType type of process
	 *
	 */
	public ProcessTransportStatusImpl(Hashtable aEnvironment, String aProcessId, String aProcessType) {
		this();
		environment = aEnvironment;
		processId = aProcessId;
		processType = aProcessType;
		StringBuilder sb = new StringBuilder(100);
		
		sb.append("/application_data/com.sap.portal.pcd.transportapplication");
		sb.append("/reports");
		sb.append("/").append(processType);
		// The parent path is taken before the process id is appended. For type import and id 42,
		// the parent ends in /reports/import and id ends in /reports/import/42. save() creates the
		// parent contexts and binds this object under the process id.
		parentCtxtName = sb.toString();
		sb.append("/").append(processId);
		id = sb.toString();
	}

	/** constructor for initialization from PCD node
	 *  @param context the pcd context of this status
	 *  @throws NamingException if the PCD context could not be read successfully
	 */
	public ProcessTransportStatusImpl(IPcdContext context) throws NamingException {
		this();

		if (context == null) {
			throw new IllegalArgumentException(this.getClass().getName() + ":<init>: pcd context must not be null.");
		}

		Hashtable env = context.getEnvironment();
		// The detail level comes from the context environment. When the key is absent the
		// inherited value stays, and a value of another type fails the cast.
		Integer detailLevelObj = (Integer) env.get("Pcd.TransportApplication.StatusDetailLevel");
		if (detailLevelObj != null) {
			statusDetailLevel = detailLevelObj.intValue();
		}

		pcdContext = context;
		// id is the full namespace name, while processId is only the last name part.
		id = context.getNameInNamespace();
		processId = context.getAtomicName();

		// get status attributes from PCD context
		IPcdAttributes attributes = (IPcdAttributes) context.getAttributes("");

		// A missing or non-integer status attribute reads as 0, which becomes status code byte 0.
		setStatusCode(new ITransportStatus.StatusCode((byte) getIntAttribute(attributes, ATTR_STATUSCODE)));
		// Times read as null when the attribute is missing or is not a number string.
		endTime = getDateAttribute(attributes, ATTR_ENDTIME);
		startTime = getDateAttribute(attributes, ATTR_STARTTIME);
		errorMessage = getStringAttribute(attributes, ATTR_ERRORMSG);
		errorDetails = getStringAttribute(attributes, ATTR_ERRORDETAILS);
		errorReasonId = getIntAttribute(attributes, ATTR_ERRORREASON);
		totalObjectsCount = getIntAttribute(attributes, ATTR_TOTALOBJECTSCOUNT);
		processedObjectsCount = getIntAttribute(attributes, ATTR_PROCESSEDOBJECTSCOUNT);
		errorObjectsCount = getIntAttribute(attributes, ATTR_ERROROBJECTSCOUNT);
		warningObjectsCount = getIntAttribute(attributes, ATTR_WARNINGOBJECTSCOUNT);

		userId = getStringAttribute(attributes, ATTR_USER);
		packageUrl = getStringAttribute(attributes, ATTR_PACKAGEURL);

		fileName = getStringAttribute(attributes, ATTR_FILE);

		processType = getStringAttribute(attributes, ATTR_PROCESSTYPE);

		// get details from PCD context
		NamingEnumeration listEnum = pcdContext.listBindings("");
		Binding binding = null;
		TransportStatusItemImpl item = null;
		// Every child binding is taken as a detail item and cast to TransportStatusItemImpl, so a
		// binding of another type makes this constructor throw ClassCastException. Items are
		// indexed by their own ids.
		while (listEnum.hasMore()) {
			binding = (Binding) listEnum.next();

			item = (TransportStatusItemImpl) binding.getObject();
			detailsList.add(item);
			detailsMap.put(item.getId(), item);
		}

	}

	public synchronized void setStartStatus(int theTotalObjectCount) {
		setStatusCode(ITransportStatus.StatusCode.RUNNING);
		startTime = new Date();
		totalObjectsCount = theTotalObjectCount;
	}

	public synchronized void setEndStatus() throws NamingException {
		setStatusCode(ITransportStatus.StatusCode.FINISHED);
		endTime = new Date();
	}

	public synchronized void setStoppedStatus() {
		setStatusCode(ITransportStatus.StatusCode.STOPPED);
		endTime = new Date();
	}

	public synchronized void setWriteProtectedStatus() {
		setStatusCode(ITransportStatus.StatusCode.ERROR);
		// reason id for an active write protect mode
		errorReasonId = 1;
		errorMessage = "Import aborted - write protect mode is active.";
		endTime = new Date();
	}

	public synchronized void setErrorStatus(Throwable aTheErrorCause) {
		// Falls back to toString() when the throwable has no message, so the stored message holds
		// at least the class name.
		String msg = aTheErrorCause.getMessage();
		if (msg != null) {
			errorMessage = msg;
		}
		else {
			errorMessage = aTheErrorCause.toString();
		}

		// The full stack trace is kept as the error details and saved with the other attributes.
		errorDetails = TransportProcessorUtils.getStackTraceAsString(aTheErrorCause);

		setStatusCode(ITransportStatus.StatusCode.ERROR);
		endTime = new Date();
	}
	/**
	 * Adds a detail item to the status.
	 *
	 * @param anItem the detail item to be added.
	 */
	public synchronized void addDetailItem(ITransportStatusItem anItem) {
		// The processed count rises for every item, including those whose detail is later skipped,
		// so the counts stay complete while the stored details are capped.
		++processedObjectsCount;

		byte state = anItem.getState();
		// states 0, 2, 7 and 8 are no errors, state 8 counts as a warning
		boolean isError = !(
			(state == 0)
				|| (state == 2)
				|| (state == 7)
				|| (state == 8));
		// For example, state 8 counts as a warning and state 3 as an error, and both count as
		// processed.
		if (isError) {
			++errorObjectsCount;
		}
		else if (state == 8) {
			++warningObjectsCount;
		}

		// detail level 1: no details, 2: error details only, 3: all details
		if (statusDetailLevel != STATUS_DETAIL_LEVEL_NONE) {
			// The total limit is checked first: the 10001st processed item and every later one are
			// skipped whatever their state. Once more than 5000 errors have been counted, each
			// later item is skipped too, error or not, until the total limit takes over.
			if (processedObjectsCount > MAX_TOTAL_DETAIL_ITEMS) {
				// write warning and skip writing of additional detail items
				if (!warningTotalDetailItemsExceededWritten) {
					warningTotalDetailItemsExceededWritten = true;
					logger.warning(
						"Skipped adding detail item: maximum number of detail items ("
							+ MAX_TOTAL_DETAIL_ITEMS
							+ ") exceeded.");
				}
			}
			else if (errorObjectsCount > MAX_ERROR_DETAIL_ITEMS) {
				// write warning and skip writing of additional error items
				if (!warningErrorDetailItemsExceededWritten) {
					warningErrorDetailItemsExceededWritten = true;
					logger.warning(
						"Skipped adding detail item: maximum number of error detail items ("
							+ MAX_ERROR_DETAIL_ITEMS
							+ ") exceeded.");
				}
			}

			// write detail item if appropriate status detail level is set
			else if (
				statusDetailLevel == STATUS_DETAIL_LEVEL_ALL
					|| (statusDetailLevel == STATUS_DETAIL_LEVEL_ERROR && isError)) {
				// Level ALL stores every item; level ERROR stores only items counted as errors.
				addDetailItemInternal(anItem);
			}
		}
	}

	private void addDetailItemInternal(ITransportStatusItem anItem) {
		// The name uses the processed count, which addDetailItem has already raised, so the 17th
		// processed object becomes STATUSITEM_17.
		String atomicItemName = ITEM_PREFIX + "_" + getProcessedObjectsCount();

		TransportStatusItemImpl itemImpl = null;
		try {
			// Items not already of the implementation type are copied into one. This matches the
			// type that the loading constructor casts child bindings to.
			itemImpl = (TransportStatusItemImpl) anItem;
		}
		catch (ClassCastException ccEx) {
			itemImpl = new TransportStatusItemImpl(anItem);
		}

		// The id is set on the stored item, which is the caller's own object when no copy was
		// made.
		itemImpl.setId(atomicItemName);
		detailsList.add(itemImpl);
		detailsMap.put(anItem.getId(), itemImpl);
	}

	private String getStringAttribute(IPcdAttributes theAttributes, String anAttributeName) {
		String value = null;

		try {
			// Returns null when the attribute is missing or not of string type. A NamingException
			// is logged as a warning and also yields null.
			IPcdAttribute attr = (IPcdAttribute) theAttributes.get(anAttributeName);
			if (attr != null) {
				if (attr.getType().equals(PcdAttributeValueType.STRING)) {
					value = (String) attr.get();
				}
			}
		}
		catch (NamingException nEx) {
			if (logger.isWarning()) {
				logger.warning(
					"Failed to get string attribute " + anAttributeName + " from attributes " + theAttributes,
					nEx);
			}
		}
		return value;
	}

	private int getIntAttribute(IPcdAttributes theAttributes, String anAttributeName) {
		int value = 0;

		try {
			// Returns 0 when the attribute is missing, is not of integer type or fails to read, so
			// absent counts load as zero.
			IPcdAttribute attr = (IPcdAttribute) theAttributes.get(anAttributeName);
			if (attr != null) {
				if (attr.getType().equals(PcdAttributeValueType.INTEGER)) {
					value = attr.getInt();
				}
			}
		}
		catch (Exception ex) {
			if (logger.isWarning()) {
				logger.warning(
					"Failed to get integer attribute " + anAttributeName + " from attributes " + theAttributes,
					ex);
			}
		}
		return value;
	}

	private Date getDateAttribute(IPcdAttributes theAttributes, String anAttributeName) {
		Date value = null;
		try {
			IPcdAttribute attr = (IPcdAttribute) theAttributes.get(anAttributeName);
			if (attr != null) {
				if (attr.getType().equals(PcdAttributeValueType.STRING)) {
					// Dates are stored as decimal epoch milliseconds, so "1000" reads as one
					// second after the epoch. A value that does not parse is logged and yields
					// null.
					value = new Date(Long.parseLong((String) attr.get()));
				}
			}
		}
		catch (Exception ex) {
			if (logger.isWarning()) {
				logger.warning(
					"Failed to get date attribute " + anAttributeName + " from attributes " + theAttributes,
					ex);
			}
		}
		return value;
	}

	private IPcdAttribute createStringAttribute(String anAttributeName, String aValue) {
		IPcdAttribute attr = null;
		attr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, anAttributeName);
		attr.add(aValue);
		return attr;
	}

	private IPcdAttribute createIntAttribute(String anAttributeName, int aValue) {
		IPcdAttribute attr = null;
		attr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.INTEGER, anAttributeName);
		attr.addInt(aValue);
		return attr;
	}

	private IPcdAttribute createDateAttribute(String anAttributeName, Date aValue) {
		IPcdAttribute attr = null;
		attr = PCDUTILS.createPcdAttribute(PcdAttributeValueType.STRING, anAttributeName);
		// Written as a string of epoch milliseconds, the form getDateAttribute parses.
		// getAttributes calls this only for non-null dates.
		attr.add(Long.toString(aValue.getTime()));
		return attr;
	}

	protected void saveDetailItems() throws NamingException {
		ITransportStatusItem item = null;
		Iterator it = detailsList.iterator();
		while (it.hasNext()) {
			item = (ITransportStatusItem) it.next();
			try {
				// Each item is bound under its id. A name that is already bound is skipped
				// silently, so repeated saves add only new items. Needs pcdContext, which save()
				// sets before calling this.
				pcdContext.bind(item.getId(), item);
				if (logger.isDebug()) {
					logger.debug("Bound detail item: " + getId() + "/" + item.getId());
				}
			}
			catch (NameAlreadyBoundException nabEx) {
				// items that are already bound are skipped
			}
		}
	}

	public void save() throws NamingException {
		// The attributes are built before either branch, so the first bind and later updates write
		// the same set.
		Attributes attrs = getAttributes();

		if (pcdContext == null) {
			// create the node
			if (logger.isDebug()) {
				logger.debug("save(): creating PCD context " + id);
			}
			// force creation of the contexts
			Context rootCtxt = TransportProcessorUtils.getInitialPcdContext(environment);
			// All contexts along the parent path are created as needed before the node is bound
			// under the process id.
			Name contextPath = rootCtxt.getNameParser("").parse(parentCtxtName); 
			DirContext completeCtxt = (DirContext) TransportProcessorUtils.createContexts(rootCtxt, contextPath);

			// bind the object with its attributes
			completeCtxt.bind(processId, this, attrs);
			// store a fresh reference to the created object
			completeCtxt.addToEnvironment("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
			// The node is looked up again with the persistency aspect requested. The result is
			// kept, so each later save takes the update branch.
			pcdContext = (IPcdContext) completeCtxt.lookup(processId);
		}
		else {
			if (logger.isDebug()) {
				logger.debug("save(): update attributes for status " + id);
			}
			// Replaces the listed attributes. Attributes left out of the set because their value
			// is null are not touched, following JNDI modify semantics.
			pcdContext.modifyAttributes("", DirContext.REPLACE_ATTRIBUTE, attrs);
		}

		// Detail items are bound after the attributes in both branches.
		saveDetailItems();
	}

	private Attributes getNewAttributes() {
		return PCDUTILS.createPcdAttributes();
	}

	public Attributes getAttributes() {
		// A new attribute set is built on each call. Counts, error reason and process type are
		// always written; the other values are written only when they are not null.
		Attributes attributes = getNewAttributes();

		if (getStatusCode() != null) {
			// The status code is stored as an integer, and the loading constructor reads it back
			// through a byte cast.
			attributes.put(createIntAttribute(ATTR_STATUSCODE, getStatusCode().getByteValue()));
		}
		attributes.put(createIntAttribute(ATTR_ERRORREASON, errorReasonId));
		attributes.put(createStringAttribute(ATTR_PROCESSTYPE, getProcessType()));
		attributes.put(createIntAttribute(ATTR_TOTALOBJECTSCOUNT, getTotalObjectsCount()));
		attributes.put(createIntAttribute(ATTR_PROCESSEDOBJECTSCOUNT, getProcessedObjectsCount()));
		attributes.put(createIntAttribute(ATTR_ERROROBJECTSCOUNT, getErrorObjectsCount()));
		attributes.put(createIntAttribute(ATTR_WARNINGOBJECTSCOUNT, getWarningObjectsCount()));

		if (getStartTime() != null) {
			attributes.put(createDateAttribute(ATTR_STARTTIME, getStartTime()));
		}
		if (getEndTime() != null) {
			attributes.put(createDateAttribute(ATTR_ENDTIME, getEndTime()));
		}

		if (getErrorMessage() != null) {
			attributes.put(createStringAttribute(ATTR_ERRORMSG, getErrorMessage()));
		}

		if (getErrorDetails() != null) {
			attributes.put(createStringAttribute(ATTR_ERRORDETAILS, getErrorDetails()));
		}

		if (getPackageUrl() != null) {
			attributes.put(createStringAttribute(ATTR_PACKAGEURL, getPackageUrl()));
		}

		if (getFileName() != null) {
			attributes.put(createStringAttribute(ATTR_FILE, getFileName()));
		}

		if (getUserId() != null) {
			attributes.put(createStringAttribute(ATTR_USER, getUserId()));
		}
		return attributes;
	}

}
