package com.torberel.portal.pcd.pl.attrpool;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributeInheritanceType;
import com.torberel.portal.pcd.pl.PlAttributeStorageType;
import com.torberel.portal.pcd.pl.PlLocaleTextPair;
import com.torberel.portal.pcd.pl.PlStandardAttribute;
import com.torberel.portal.pcd.pl.PlTextAttribute;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 *
 * a factory for attributes creation
 * <p>
 * The <code>PlAttributeFactory</code> creates new attributes and takes care to
 * run through an optional management of already created attributes (lookup, pooling...)
 * as well to make already managed ones read-only.
 * </p>
 * <p>
 * The factory is implementing the classic factory pattern and should not be instantiate directly
 * but rather through the <code>PlFactory</code> factory. The factory implementation is the <code>PlFactory</code>
 * default.
 * </p>
 * <p>
 * PlAttribute manager can be configured through many ways in order to meet requirements for memory usage and high
 * application performance.
 * </p>
 *
 * @see PlFactory
 * @see com.torberel.portal.pcd.pl.PlAttribute
 * @see com.torberel.portal.pcd.pl.PlDocument
 * @see com.torberel.portal.pcd.pl.PlFolder
 */
public class PlAttributeFactory implements IConfigurable, PlAttrPoolConstants {
	public static final Parameter PRP_MGR_CLASS = new Parameter(PROP_PREFIX + "Factory.ManagerClass",
			PlPoolDynamicManager.class.getName());

	private static final int DEFAULT_INITIAL_ATTRIBUTE_CAPACITY = 0;

	private static final boolean DEFAULT_ORDERED = true;

	private static final boolean DEFAULT_PERSISTABLE = true;

	/*types for which poolin isn't performed */
	private final Set<PcdAttributeValueType> excludedPoolTypes;

	private IPlAttributePoolManager manager = null;
	private final ITrace trace;
	private final ILocation traceLocation;

	/**
	 * Constructs a JLo attribute factory
	 * @param theTrace the trace used for messages
	 * @param config the configuration holding the manager class
	 */
	public PlAttributeFactory(ITrace theTrace, IConfiguration config) {
		trace = theTrace;
		traceLocation = trace.getLocation(TRACE_LOCATION);
		excludedPoolTypes = new HashSet<PcdAttributeValueType>();
		excludedPoolTypes.add(PcdAttributeValueType.BINARY_STREAM);
		excludedPoolTypes.add(PcdAttributeValueType.TEXT);
		String managerClass = config.getProperty(PRP_MGR_CLASS.getKey());
		// A blank or absent class name skips reflection; the finally block below then installs the
		// default manager.
		try {
			if (managerClass != null && managerClass.length() > 0) {
				trace.message(3, traceLocation, "PlAttributeFactory.PlAttributeFactory ", "manager class:",
						managerClass);
				// The named class needs a public no-argument constructor and must implement
				// IPlAttributePoolManager; a class that does not implement it throws
				// ClassCastException, which is not caught here and escapes the constructor.
				manager = (IPlAttributePoolManager) Class.forName(managerClass).newInstance();
			}
		}
		catch (InstantiationException ex) {
			trace
					.severe(traceLocation,
							"PlAttributeFactory.PlAttributeFactory Error while creating manager! default manager will be created instead!!!",
							ex);
		}
		catch (IllegalAccessException ex) {
			trace
					.severe(traceLocation,
							"PlAttributeFactory.PlAttributeFactory Error while creating manager! default manager will be created instead!!!",
							ex);
		}
		catch (ClassNotFoundException ex) {
			trace
					.severe(traceLocation,
							"PlAttributeFactory.PlAttributeFactory Error while creating manager! default manager will be created instead!!!",
							ex);
		}
		finally {
			// Runs on success, on each caught failure and when no class was configured, so a
			// manager is always set before updateConfiguration below.
			if (manager == null) {
				manager = new PlPoolDynamicManager();
			}
		}
		// This first call reaches the manager's updateConfiguration for the first time, which runs
		// its init; the manager has no pool or policy until then.
		updateConfiguration(config);
		trace.message(3, traceLocation, "PlAttributeFactory.PlAttributeFactory ", "manager created:",
				manager);
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
	 */
	public List<Parameter> getConfigurationParameters() {
		return manager.getConfigurationParameters();
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#getName()
	 */
	public String getName() {
		// Returns null, unlike the pool objects, which report their class name.
		return null;
	}

	/** 
	 * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
	 */
	public void updateConfiguration(IConfiguration aConfiguration) {
		trace.message(3, traceLocation, "PlAttributeFactory.updateConfiguration ", "updating configuration...");
		manager.updateConfiguration(aConfiguration);
	}

	/**
	 * returns the attribute pool manager statistics
	 * @return PlAttributePoolStatistics - the statistics object
	 */
	public PlAttributePoolStatistics getStatistics() {
		return manager.getStatistics();
	}

	/**
	 * gets the state for the manager
	 * @return the manager state
	 */
	public IPlAttributePoolBaseObj.State getManagerState() {
		return manager.getState();
	}

	/**
	 * retrieves the state for the pool
	 * @return the pool state
	 */
	public IPlAttributePoolBaseObj.State getPoolState() {
		return manager.getPoolState();
	}

	/**
	 * retrieves the state for the policy
	 * @return the policy state
	 */
	public IPlAttributePoolBaseObj.State getPolicyState() {
		return manager.getPolicyState();
	}

	/**
	 * creating the requested pl attribute
	 * @param aId - the desired id
	 * @param isOrdered - a boolean for known whether the attribute should support ordering of its values
	 * @param anAttrValueType - the type of the new attribute (text,string,int,...)
	 * @param anInheritanceType - the value of its inheritance type
	 * @param aStorageType - its storage type
	 * @param anInitialSize - the initial attribute's capacity
	 * @param isPersistable - a boolean indicating whether the attribute is intended to be persisted or not
	 * @param isReadOnly - a boolean indicating whether the attribute should be make read-only after last adding values
	 * @param anInitValue - a value used for initializing a single value attribute
	 * @return PlAttribute - the new created attribute
	 */
	protected PlAttribute createPlAttributeInternal(Object aId, boolean isOrdered, int anAttrValueType,
			int anInheritanceType, int aStorageType, int anInitialSize, boolean isPersistable, boolean isReadOnly,
			Object anInitValue) {
		PlAttribute newAttribute = null;
		// Text attributes take no single initial value; their locale texts are set afterwards by
		// the caller.
		if (PcdAttributeValueType.TEXT.getValue() == anAttrValueType)
			newAttribute = new PlTextAttribute(aId, isOrdered, anAttrValueType, anInheritanceType, aStorageType,
					anInitialSize);
		else {
			newAttribute = new PlStandardAttribute(aId, isOrdered, anAttrValueType, anInheritanceType, aStorageType,
					anInitialSize);
			// A null anInitValue leaves the attribute empty, so with a capacity of 1 the size
			// check below fails and the attribute is not pooled.
			if (anInitValue != null)
				newAttribute.add(0, anInitValue);
		}
		newAttribute.setPersistable(isPersistable);
		newAttribute.setReadOnly(isReadOnly);
		// Only read-only attributes filled to at least the requested capacity go through the
		// manager, so a pooled instance is never one that callers still fill. BINARY_STREAM and
		// TEXT types are never handed to the manager.
		if (isReadOnly && anInitialSize <= newAttribute.size() && !excludedPoolTypes.contains(newAttribute.getType()))
			return manager.get(newAttribute);
		else
			return newAttribute;
	}

	/**
	 * creating a new attribute for a single value typed attribute
	 * @param anAttributeId the new attribute's desired ID
	 * @param anAttributeType the new attribute's desired type
	 * @param isReadOnly a boolean indicating whether the attribute should be make read-only after last adding values
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, PcdAttributeValueType anAttributeType, boolean isReadOnly)
			throws IllegalArgumentException {
		// A capacity of 0 means any read-only attribute of a non-excluded type is handed to the
		// manager, even an empty one.
		return createPlAttributeInternal(anAttributeId, DEFAULT_ORDERED, anAttributeType.getValue(),
				PlAttributeInheritanceType.NON_FINAL.getValue(), PlAttributeStorageType.USER.getValue(),
				DEFAULT_INITIAL_ATTRIBUTE_CAPACITY, DEFAULT_PERSISTABLE, isReadOnly, null);
	}

	/**
	 * creating a new attribute initialized with a single value
	 * @param anAttributeId the new attribute's desired ID
	 * @param anAttributeType the new attribute's desired type
	 * @param isReadOnly a boolean indicating whether the attribute should be make read-only after last adding values
	 * @param anAttributeValue the new attribute's initial value
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, PcdAttributeValueType anAttributeType,
			boolean isReadOnly, Object anAttributeValue) throws IllegalArgumentException {
		// A capacity of 1 with one initial value makes the attribute poolable when it is read-only
		// and its type is not excluded.
		return createPlAttributeInternal(anAttributeId, DEFAULT_ORDERED, anAttributeType.getValue(),
				PlAttributeInheritanceType.NON_FINAL.getValue(), PlAttributeStorageType.USER.getValue(), 1,
				DEFAULT_PERSISTABLE, isReadOnly, anAttributeValue);
	}

	/**
	 * creating a new empty attribute with the given ordering
	 * @param anAttributeId the new attribute's desired ID
	 * @param anAttributeType the new attribute's desired type
	 * @param isOrdered whether the attribute should support ordering of its values
	 * @param isReadOnly a boolean indicating whether the attribute should be make read-only
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, PcdAttributeValueType anAttributeType, boolean isOrdered,
			boolean isReadOnly) throws IllegalArgumentException {
		return createPlAttributeInternal(anAttributeId, isOrdered, anAttributeType.getValue(),
				PlAttributeInheritanceType.NON_FINAL.getValue(), PlAttributeStorageType.USER.getValue(),
				DEFAULT_INITIAL_ATTRIBUTE_CAPACITY, DEFAULT_PERSISTABLE, isReadOnly, null);
	}

	/**
	 * creating a new attribute initialized with a single value
	 * @param anAttributeId the new attribute's desired ID
	 * @param anAttributeType the new attribute's desired type
	 * @param isReadOnly a boolean indicating whether the attribute should be make read-only
	 * @param anAttributeValue the new attribute's initial value
	 * @param isPersistable whether the attribute is intended to be persisted
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(String anAttributeId, PcdAttributeValueType anAttributeType,
			boolean isReadOnly, Object anAttributeValue, boolean isPersistable) throws IllegalArgumentException {
		return createPlAttributeInternal(anAttributeId, DEFAULT_ORDERED, anAttributeType.getValue(),
				PlAttributeInheritanceType.NON_FINAL.getValue(), PlAttributeStorageType.USER.getValue(), 1,
				isPersistable, isReadOnly, anAttributeValue);
	}

	/**
	 * converts the given standard attribute into a new PlAttribute
	 * @param aStandardAttribute the standard attribute to be converted into a PlAttribute
	 * @return PlAttribute the converted object
	 */
	public PlAttribute createPlAttribute(Attribute aStandardAttribute) throws NamingException {
		PlAttribute newAttribute = null;
		PcdAttributeValueType aType = null;
		// valCount is passed as the initial capacity, but isReadOnly is false, so attributes
		// converted here never go through the manager.
		int valCount = aStandardAttribute.size();
		Object aValue = valCount > 0 ? aStandardAttribute.get(0) : null;
		if (aStandardAttribute instanceof IPcdAttribute) {
			final IPcdAttribute pcdAttr = (IPcdAttribute) aStandardAttribute;
			aType = pcdAttr.getType();
			newAttribute = createPlAttributeInternal(pcdAttr.getID(), pcdAttr.isOrdered(), aType.getValue(),
					PlAttributeInheritanceType.getType(pcdAttr.getInheritance()).getValue(),
					PlAttributeStorageType.getType(pcdAttr.getStorage()).getValue(), valCount, DEFAULT_PERSISTABLE,
					false, PcdAttributeValueType.TEXT.equals(aType) ? null : aValue);
		}
		else {
			// The type is taken from the first value; an attribute without values defaults to
			// STRING.
			aType = valCount > 0 ? PcdAttributeValueType.getType(aStandardAttribute.get()) : PcdAttributeValueType.STRING;
			newAttribute = createPlAttributeInternal(aStandardAttribute.getID(), aStandardAttribute.isOrdered(), aType
					.getValue(), PlAttributeInheritanceType.NON_FINAL.getValue(), PlAttributeStorageType.USER.getValue(),
					valCount, DEFAULT_PERSISTABLE, false, aValue);
		}
		// For a TEXT type this cast assumes an IPcdAttribute, which only the branch above
		// guarantees; a plain Attribute whose value maps to TEXT throws ClassCastException here.
		if (PcdAttributeValueType.TEXT.equals(aType)) {
			final IPcdAttribute pcdAttr = (IPcdAttribute) aStandardAttribute;
			newAttribute.setTextType(pcdAttr.getTextType());
			// Every value must be a PlLocaleTextPair, or the cast throws ClassCastException.
			for (int i = 0; i < valCount; i++) {
				PlLocaleTextPair locale = (PlLocaleTextPair) pcdAttr.get(i);
				newAttribute.set(locale.getLocale(), locale.getText());
			}
		}
		else {
			// Starts at 1 because value 0 was already passed as the initial value.
			for (int i = 1; i < valCount; i++) {
				newAttribute.add(aStandardAttribute.get(i));
			}
		}
		return newAttribute;
	}

	/**
	 * creating a new attribute
	 * @param anAttributeId
	 * @param isOrdered
	 * @param isReadOnly
	 * @param anAttributeValueType
	 * @param anAttributeInheritanceType
	 * @param anAttributeStorageType
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, boolean isOrdered, boolean isReadOnly, int anAttributeValueType,
			int anAttributeInheritanceType, int anAttributeStorageType) {
		return createPlAttributeInternal(anAttributeId, isOrdered, anAttributeValueType, anAttributeInheritanceType,
				anAttributeStorageType, DEFAULT_INITIAL_ATTRIBUTE_CAPACITY, DEFAULT_PERSISTABLE, isReadOnly, null);
	}

	/**
	 * creating a new attribute
	 * @param anAttributeId
	 * @param isOrdered
	 * @param isReadOnly
	 * @param anAttributeValueType
	 * @param anAttributeInheritanceType
	 * @param anAttributeStorageType
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, boolean isOrdered, boolean isReadOnly, int anAttributeValueType,
			String anAttributeInheritanceType, String anAttributeStorageType) {
		return createPlAttributeInternal(anAttributeId, isOrdered, anAttributeValueType, PlAttributeInheritanceType
				.getType(anAttributeInheritanceType).getValue(), PlAttributeStorageType.getType(anAttributeStorageType)
				.getValue(), DEFAULT_INITIAL_ATTRIBUTE_CAPACITY, DEFAULT_PERSISTABLE, isReadOnly, null);
	}

	/**
	 * creating a new attribute
	 * @param anAttributeId
	 * @param isOrdered
	 * @param isReadOnly
	 * @param anAttributeValueType
	 * @param anAttributeInheritanceType
	 * @param anAttributeStorageType
	 * @param aFillCapacity
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, boolean isOrdered, boolean isReadOnly, int anAttributeValueType,
			int anAttributeInheritanceType, int anAttributeStorageType, int aFillCapacity) {
		return createPlAttributeInternal(anAttributeId, isOrdered, anAttributeValueType, anAttributeInheritanceType,
				anAttributeStorageType, aFillCapacity, DEFAULT_PERSISTABLE, isReadOnly, null);
	}

	/**
	 * creating a new attribute
	 * @param anAttributeId
	 * @param isOrdered
	 * @param isReadOnly
	 * @param anAttributeValueType
	 * @param anAttributeInheritanceType
	 * @param anAttributeStorageType
	 * @param aFillCapacity
	 * @param aStartValue
	 * @return the attribute
	 */
	public PlAttribute createPlAttribute(Object anAttributeId, boolean isOrdered, boolean isReadOnly, int anAttributeValueType,
			int anAttributeInheritanceType, int anAttributeStorageType, int aFillCapacity, Object aStartValue) {
		return createPlAttributeInternal(anAttributeId, isOrdered, anAttributeValueType, anAttributeInheritanceType,
				anAttributeStorageType, aFillCapacity, DEFAULT_PERSISTABLE, isReadOnly, aStartValue);
	}
}
