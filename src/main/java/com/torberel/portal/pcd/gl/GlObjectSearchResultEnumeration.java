/*
 * Wraps a raw enumeration of PCD search results and hands out NameClassPair, Binding or search
 * result elements, depending on the enumeration type. hasMore pre-fetches into a one-element
 * buffer by calling nextInt, which skips any entry for which it returns null, and next hands over
 * and clears that buffer. nextInt first adjusts names through nextClone, then resolves class
 * names, and for binding and search types looks up objects and attributes. During these lookups it
 * swaps the lookup context's filter and object factory, under a lock on that context, and restores
 * them afterwards. Lookup failures are recorded rather than thrown and are raised by hasMore once
 * the source is exhausted; reaching the size limit raises EnumerationLimitException instead.
 */
package com.torberel.portal.pcd.gl;

import com.sap.portal.directory.EnumerationLimitException;
import com.torberel.portal.pcd.gl.util.StringUtils;
import com.torberel.portal.pcd.gl.xfs.XfsEnumeration;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * NamingEnumeration over list and search results with an element counter and a back reference
 * to the enumerated context, used for the limit exceeded exception and for looking up
 * the objects and attributes of the results.
 */

public class GlObjectSearchResultEnumeration implements NamingEnumeration {
	/**
	 * The three types are ordered so that ">=" tests work: the LIST_BINDINGS and SEARCH types both
	 * rebind objects, and only SEARCH also sets attributes.
	 */
	protected static int ENUMERATION_TYPE_LIST =  1;
	protected static int ENUMERATION_TYPE_LIST_BINDINGS =  2;
	protected static int ENUMERATION_TYPE_SEARCH =  3;
	private Enumeration enumeration;
	private PcdProxyContext searchRootCtx;
	/**
	 * Element pre-fetched by hasMore and cleared by next; null means nothing is buffered.
	 */
	private Object next;
	/**
	 * Holds the first recorded failure, which may be taken over from an XfsEnumeration; hasMore
	 * throws it only after the source is exhausted.
	 */
	private NamingException lookupException = null;
	private int sizeLimit = -1;
	/**
	 * Advanced by increment for every raw entry consumed, including skipped ones, so it tracks the
	 * source position and not the number of results returned.
	 */
	private int startIndex =  0;
	private int increment =  1;
	/**
	 * Counts only the elements actually returned; limitExceeded compares this count with
	 * sizeLimit.
	 */
	private int numberOfElementsRead =  0;
	private boolean getObjects = false;
	/**
	 * Becomes true after the first returned element and is passed to a thrown
	 * PermissionControlException as its partial completion flag.
	 */
	private boolean partialResult = false;
	/**
	 * A null filter keeps all attributes; an empty array requests none.
	 */
	private String[] attributeFilter = null;
	/**
	 * When false, lookups go through a plain initial context instead of the search root.
	 */
	private boolean relativeNames = true;
	private int enumerationType;
	private PcdProxyContext initialContext = null;

	/**
	 * The short constructors default to start 0 and limit Integer.MAX_VALUE, which is effectively
	 * unlimited.
	 */
	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, int enumType) {
		this(actEnum, parent, null, enumType);
	}
	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, SearchControls controls, int enumType) {
		this(actEnum, parent,0,Integer.MAX_VALUE,controls,enumType);
	}
	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, boolean returnObjects, int enumType) {
		this(actEnum, parent,0,Integer.MAX_VALUE,returnObjects,enumType);
	}

	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, int start, int limit, int enumType) {
		this(actEnum, parent,start,limit,null,enumType);
	}
	/**
	 * A negative limit requests reverse enumeration: with start 5 and limit -10, sizeLimit becomes
	 * 10 and increment becomes -1, so after three raw entries startIndex is 2.
	 */
	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, int start, int limit, boolean returnObjects, int enumType) {
		enumeration = actEnum;
		searchRootCtx = parent;

		// backward sign indicates reverse enumeration
		if (limit >=  0) {
			sizeLimit = limit;
		}
		else {
			sizeLimit = -limit;
			increment = -1;
		}
		startIndex = start;
		getObjects = returnObjects;

		enumerationType = enumType;
		// Takes over an exception the source enumeration already holds, so that it surfaces when
		// hasMore reaches the end.
		if (enumeration instanceof XfsEnumeration) {
			lookupException = ((XfsEnumeration) enumeration).getException();
		}
	}

	/**
	 * Search controls override the object flag, supply the attribute filter, and can switch off
	 * relative names.
	 */
	public GlObjectSearchResultEnumeration(Enumeration actEnum, PcdProxyContext parent, int start, int limit, SearchControls controls, int enumType) {
		this(actEnum, parent,start,limit,false,enumType);
		if (controls !=  null) {
			getObjects = controls.getReturningObjFlag();
			attributeFilter = controls.getReturningAttributes();
			// search scope 7 delivers names that are not relative to the search root
			if (controls.getSearchScope()==7) {
				relativeNames = false;
			}
		}
	}


	/**
	 * A false result from hasMore is the only path to NoSuchElementException; hasMore may instead
	 * throw the limit exception or a recorded lookup exception.
	 */
	public Object next() throws NamingException {
		if (next !=  null || hasMore()) {
			Object nextObject = next;
			next = null;
			return nextObject;
		}

		throw new NoSuchElementException("No more elements found.");
	}//next()

    /**
     * Gets a plain initial context with the environment of the search root.
     * It is created once and then reused.
     */
	private PcdProxyContext getPlainInitialContext() throws NamingException {
		// Created on first use and cached, so every later lookup shares one context and one
		// environment.
		if (initialContext ==  null) {
			Hashtable env = searchRootCtx.getEnvironment();

			initialContext = (PcdProxyContext) PcdObjectFactory.getInstance().getInitialContext(env);
		}
		return initialContext;
	}

	/**
	 * Fallback that reads the object's own attributes through the lookup context and returns its
	 * ObjectClass value, or null if that attribute is missing.
	 */
	private String getObjectClassViaAttributes(NameClassPair ncp) throws NamingException {
		Attributes targetAttributes = getContextForLookup().getAttributesInternal(new PcdName(ncp.getName()), null, false, true);
		IPcdAttribute objectClassAttribute = (IPcdAttribute) targetAttributes.get("com.sap.portal.pcd.gl.ObjectClass");
		if (objectClassAttribute != null) {
			return (String) objectClassAttribute.get();
		}
		else {
			return null;	//	no object class attribute present
		}
	}

	/**
	 * Determines the object class of the indicated object.
	 * For link references the object class of the link target is returned.
	 */
	private String getObjectClass(TransactionHandle transactionHandle, NameClassPair ncp) throws NamingException {
		// The lock is needed because the context's shared environment is changed temporarily; the
		// outer finally puts the filter back and restores the object factory, removing it when
		// none was set before.
		PcdProxyContext parentContext = getContextForLookup();
		synchronized (parentContext) {

		//suppress filter and object factory if activated
		Object filter = parentContext.getEnvironmentUncloned().get("com.torberel.portal.pcd.gl.filter");
		Object objFactory = parentContext.getEnvironmentUncloned().get(Context.OBJECT_FACTORIES);
		try {
			PcdName pcdName = null;
			// A name that does not parse as a PcdName is resolved through the attribute fallback
			// instead.
			try {
				pcdName = new PcdName(ncp.getName());
			}
			catch(InvalidNameException ine) {
				return getObjectClassViaAttributes(ncp);
			}
			// The lookups below run without the filter and with the object factory setting
			// replaced.
			parentContext.addToEnvironment(Context.OBJECT_FACTORIES, "__IPcdContext__");
			parentContext.removeFromEnvironment("com.torberel.portal.pcd.gl.filter");
			// Without a class name, the last name component is split off. For "a/b/c", "a/b" is
			// looked up and asked for the class of "c"; if "a/b" is not a PcdProxyContext, the
			// attribute fallback is used.
			if (ncp.getClassName() ==  null) {
				String atomicName = (String) pcdName.remove(pcdName.size() - 1);
				try {
					PcdProxyContext parent = (PcdProxyContext) parentContext.lookup(pcdName);

					//get object class information from the parent context
					return parent.getObjectClass(transactionHandle, atomicName);
				}
				catch (ClassCastException cce) {
					return getObjectClassViaAttributes(ncp);
				}
			}
			else if (ncp.getClassName().equals("com.sap.portal.pcd.gl.GlLinkRef")) {

				// For a link reference, the class of the link target is resolved. An address that
				// has a ':' after its first character is treated as a URL and reduced to its
				// suffix, and an empty target counts as a context.
				LinkRef link = (LinkRef) getContextForLookup().lookupLink(pcdName);

				String url = (String) link.get("LinkAddress").getContent();
				try {
					Name targetPcdName = null;
					if (url.indexOf(':') > 0) {
						targetPcdName = (new PcdURLContext()).getUrlSuffix(url);
					}
					else {
						targetPcdName = new PcdName(url);
					}
					if (targetPcdName.isEmpty()) {
						return "com.sap.portal.pcd.gl.GlContext";
					}

					// The target's parent is looked up through the cached plain initial context,
					// so that context's environment is also changed and restored around the
					// lookup.
					String atomicPcdName = (String) targetPcdName.remove(targetPcdName.size() - 1);
					PcdProxyContext initialCtx = getPlainInitialContext();
					initialCtx.addToEnvironment(Context.OBJECT_FACTORIES, "__IPcdContext__");
					initialCtx.removeFromEnvironment("com.torberel.portal.pcd.gl.filter");
					try {
						PcdProxyContext targetsParent = (PcdProxyContext) initialCtx.lookup(targetPcdName);
						return targetsParent.getObjectClass(transactionHandle, atomicPcdName);
					}
					finally {
						if (filter !=  null) {
							initialCtx.addToEnvironment("com.torberel.portal.pcd.gl.filter", filter);
						}
						if (objFactory !=  null) {
							initialCtx.addToEnvironment(Context.OBJECT_FACTORIES, objFactory);
						}
						else {
							initialCtx.removeFromEnvironment(Context.OBJECT_FACTORIES);
						}
					}
				}
				catch (IllegalArgumentException iae) {
					// A malformed or missing target yields a null class, leaving the entry's class
					// name unchanged.
					return null;
				}
				catch (NameNotFoundException ai) {
					return null;
				}
			}
		}
		finally {
			if (filter !=  null) {
				parentContext.addToEnvironment("com.torberel.portal.pcd.gl.filter", filter);
			}
			if (objFactory !=  null) {
				parentContext.addToEnvironment(Context.OBJECT_FACTORIES, objFactory);
			}
			else {
				parentContext.removeFromEnvironment(Context.OBJECT_FACTORIES);
			}
		}
		// Any other existing class name returns null, so the caller keeps it as it is.
		return null;
		}
	}

	/**
	 * Determines the parent context of the indicated object, to carry out
	 * look up operations.
	 * Depending on the parents relative name combination feature this is the
	 * enumeration parent or a plain initial context. 
	 */
	private PcdProxyContext getContextForLookup() throws NamingException {
		if (relativeNames) {
			return searchRootCtx;
		}
		else {
			return getPlainInitialContext();
		}
	}

	/**
	 * Gets next entry from enumeration and adjusts object descriptor according to enumeration type:
	 *  - object if requested
	 *  - attributes for search results
	 * Returns null if the entry is skipped.
	 */
	public Object nextInt() throws NamingException {

		// The current transaction handle is fetched once and passed to every class and attribute
		// read for this entry.
		TransactionHandle existingTransactionHandle = null;
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		existingTransactionHandle = handleFactory.getTransactionHandle();

		Attributes attributes = null;
		Object element = nextClone();

		// Advanced before any skip, so skipped entries still move the index but never count toward
		// sizeLimit.
		startIndex += increment;

		NameClassPair nameClassPair = (NameClassPair) element;

		// An unresolvable class drops the entry: a missing object is skipped silently, and other
		// failures are recorded for hasMore to throw later.
		if (nameClassPair.getClassName() ==  null) {
			String objectClass = null;

			try {
				objectClass = getObjectClass(existingTransactionHandle, nameClassPair);
				if (objectClass != null)
					nameClassPair.setClassName(objectClass.toString());
			}
			catch (NameNotFoundException e) {
				return null;
			}
			catch (NamingException nex) {
				setLookupException(nameClassPair.getName(), nex);
				return null;
			}
		}
		else if (nameClassPair.getClassName().equals("com.sap.portal.pcd.gl.GlLinkRef")) {
			String objectClass = null;
			try {
				objectClass = getObjectClass(existingTransactionHandle, nameClassPair);
				if (objectClass != null) {
					nameClassPair.setClassName(objectClass.toString());
				}
			}
			catch (NamingException nex) {
				// class name stays unchanged
			}
		}

		Object newObject = null;
		PcdGlObject newPcdObject = null;

		Name bindingName = null;
		PcdProxyContext parentContext = getContextForLookup();
		// Rebind objects and attributes.
		if (enumerationType >= ENUMERATION_TYPE_LIST_BINDINGS) {
			Binding binding = (Binding) nameClassPair;
			bindingName = new CompositeName(binding.getName());

			// The object is looked up with the filter removed and static filters disabled. The
			// finally block restores the environment, and the caller's filter and object factory
			// are then copied into the returned object's own environment.
			if (getObjects) {
				synchronized (parentContext) {
					Object filter = parentContext.getEnvironmentUncloned().get("com.torberel.portal.pcd.gl.filter");
					Object objFactory = parentContext.getEnvironmentUncloned().get(Context.OBJECT_FACTORIES);

					parentContext.addToEnvironment(Context.OBJECT_FACTORIES, "__IPcdContext__");
					parentContext.removeFromEnvironment("com.torberel.portal.pcd.gl.filter");
					parentContext.addToEnvironment("com.sap.portal.pcd.gl.DisableStaticFilters", "");

					try {
						newObject = parentContext.lookup(bindingName);
					}
					catch (NameNotFoundException ex) {
						return null;
					}
					catch (NamingException ex) {
						setLookupException(binding.getName(), ex);
						return null;
					}
					finally {
						if (filter !=  null) {
							parentContext.addToEnvironment("com.torberel.portal.pcd.gl.filter", filter);
						}
						if (objFactory !=  null) {
							parentContext.addToEnvironment(Context.OBJECT_FACTORIES, objFactory);
						}
						else {
							parentContext.removeFromEnvironment(Context.OBJECT_FACTORIES);
						}
						parentContext.removeFromEnvironment("com.sap.portal.pcd.gl.DisableStaticFilters");
					}

					// Adjust filter also for object
					if (newObject instanceof PcdGlObject) {
						newPcdObject = (PcdGlObject) newObject;
						Hashtable env = newPcdObject.getEnvironmentUncloned();
						if (filter !=  null) {
							env.put("com.torberel.portal.pcd.gl.filter", filter);
						}
						if (objFactory !=  null) {
							env.put(Context.OBJECT_FACTORIES, objFactory);
						}
						else {
							env.remove(Context.OBJECT_FACTORIES);
						}
						env.remove("com.sap.portal.pcd.gl.DisableStaticFilters");
					
						// If the read-only aspect is requested, the first attribute read is
						// enough; otherwise the attributes are read again, kept in attributes and
						// reused by the search branch below.
						if (parentContext instanceof PcdGlContext) {
							PcdGlContext parentGlContext = (PcdGlContext)parentContext;
							if (!parentGlContext.genericObjectRequested()) {
								Attributes objectAttributes = newPcdObject.getAttributesInternal(null, false, true, existingTransactionHandle);
								
								// read-only aspect: use the attributes read so far
								if (parentGlContext.readOnlyAspectRequested(objectAttributes, binding.getName()))
									newObject = parentGlContext.getSemanticObject(newPcdObject, bindingName, objectAttributes);
								else {
									attributes = newPcdObject.getAttributesInternal(
					                    null, false, false, existingTransactionHandle);
									objectAttributes = attributes;
									newObject = parentGlContext.getSemanticObject(newPcdObject, bindingName, objectAttributes);
								}
							}
						}
					}
					if (filter !=  null) {
						parentContext.addToEnvironment("com.torberel.portal.pcd.gl.filter", filter);
					}
				}

				binding.setObject(newObject);
			}

			// Attributes are taken from, in order: those read for the semantic object, those
			// filled by the search, or a fresh load, which is skipped when the filter is empty.
			if (enumerationType >= ENUMERATION_TYPE_SEARCH) {
				PcdGlSearchResult searchResult = (PcdGlSearchResult) binding;
				searchResult.setGlObject(newPcdObject);
				if (attributes ==  null) {

					//attributes may already be filled by the search
					if (searchResult.areAttributesFilled()) {
						attributes = searchResult.getAttributes();
					}
					else {
						//an empty attribute filter requests no attributes
						if (!(attributeFilter !=  null && attributeFilter.length ==  0)) {
							try {
								if (newPcdObject !=  null) {
									attributes = newPcdObject.getAttributesInternal(
										null, true, true, existingTransactionHandle);
								}
								else /* load attributes directly from the context */ {
									if (bindingName ==  null) {
										bindingName = new CompositeName(binding.getName());
									}
									synchronized (parentContext) {
										Object filter =
											parentContext.getEnvironmentUncloned().get("com.torberel.portal.pcd.gl.filter");
										// The filter is removed so that attribute loading is not
										// filtered. It is restored afterwards, also when loading
										// fails.
										parentContext.removeFromEnvironment("com.torberel.portal.pcd.gl.filter");

										try {
											attributes = parentContext.getAttributesInternal(
												bindingName, null, true, true);
										}
										finally {
											if (filter !=  null) {
												parentContext.addToEnvironment(
													"com.torberel.portal.pcd.gl.filter", filter);
											}
										}
									}
								}
							}
							catch (NamingException ex) {
								setLookupException(binding.getName(), ex);
								return null;
							}
						}
					}
				}

				// With the filter {"a","b"} and only "a" present, the result holds just "a";
				// missing ids are dropped. An empty filter gives an empty PlAttributes, so
				// attributes is never read while null.
				Attributes filteredAttributes = attributes;
				if (attributeFilter != null) {
					filteredAttributes = new PlAttributes();
					for (int i = 0; i < attributeFilter.length; i++) {
						IPcdAttribute returnedAttribute = (IPcdAttribute) attributes.get(attributeFilter[i]);
						if (returnedAttribute != null)
							filteredAttributes.put(returnedAttribute);
					}
				}

				searchResult.setAttributes(filteredAttributes);
			}
		}

		//objectclass may be set in list as well to allow list & search to have same appearance
		if (nameClassPair.getClassName() != null) {
			if (nameClassPair.getClassName().equals("com.sap.portal.pcd.gl.GlLinkRef")) {
				try {
					Object result = parentContext.lookup(nameClassPair.getName());
					if (result != null) {
						nameClassPair.setClassName(result.getClass().getName());
					}
				}
				catch (NamingException ex) {
					// class name stays unchanged
				}
			}
			else {
                Hashtable env = parentContext.getEnvironmentUncloned();

				if (env.get("com.torberel.portal.pcd.gl.returnObjectClassInEnumeration" ) ==  null)
					nameClassPair.setClassName(getJavaInterface(nameClassPair.getClassName()));
			}
		}
		else {
			nameClassPair.setClassName(IDeltaLink.class.getName());
		}

		numberOfElementsRead++;

		if (partialResult == false) {
			partialResult = true;
		}

		return nameClassPair;
	}
	
	/**
	* Records a lookup exception. An exception sequence is appended
	* to an already recorded exception sequence.
	*/
	private void setLookupException(String name, NamingException ex) {
	
		// A new exception sequence is appended only when the recorded exception is also a
		// sequence, and is otherwise dropped; any other exception replaces the recorded one.
		if (lookupException !=  null && ex instanceof IExceptionSequence) {
			if (lookupException instanceof IExceptionSequence) {
				((IExceptionSequence) lookupException).addException((IExceptionSequence) ex);
			}
		}
		else {
			lookupException = ex;
		}
	}

	/** retrieves next enumeration item with adjusted names only
	 */
	public Object nextClone() throws NamingException {
		// Each raw element must be a PcdGlSearchResult; its names are made relative to the search
		// root or left absolute, according to relativeNames.
		PcdGlSearchResult searchResult = (PcdGlSearchResult) enumeration.nextElement();

		TransactionHandle transactionHandle = null;
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		transactionHandle = handleFactory.getTransactionHandle();

		searchResult.adjustNames(transactionHandle, searchRootCtx, relativeNames);

		return searchResult;
	}//nextClone()

	/**
	 * Maps the object class to the java interface, depending on the configured object factory
	 * @param objectClass  objectclass from searchResult
	 * @return the java interface name
	 */
	private String getJavaInterface(String objectClass) {
		// Takes the first ':'-separated token of the object factory setting. Any factory other
		// than the internal marker maps by factory, and otherwise the class maps by object class;
		// a lookup failure returns the error constant.
		try {
			 
			if (searchRootCtx.getEnvironmentUncloned().containsKey("java.naming.factory.object")) {
				String objectFactory = StringUtils.getFirstToken((String)
							searchRootCtx.getEnvironmentUncloned().get("java.naming.factory.object"),':');
	
				if (!"__IPcdContext__".equals(objectFactory)) {
					return PcdSchemaManager.getInstance().getJavaInterfaceByObjectFactory(objectFactory);
				}
				return PcdSchemaManager.getInstance().getJavaInterface(objectClass);
			}
			return PcdSchemaManager.getInstance().getJavaInterface(objectClass);
		}
		catch (NamingException ex) {
			return PcdSchemaManager.ERROR_MESSAGE_JAVAINTERFACE;
		}
	}

	private boolean limitExceeded() {
		// Equality test: with sizeLimit 2, once two elements are returned the next hasMore throws,
		// even when the source happens to end there.
		return numberOfElementsRead ==  sizeLimit;
	}
	
	private int getLastIndex() {
		// startIndex is already one increment past the last consumed entry.
		return startIndex - increment;
	}

	public boolean hasMore() throws NamingException {
		// Keeps consuming raw entries until one survives nextInt, the limit is reached, or the
		// source ends.
		while (enumeration.hasMoreElements() && !limitExceeded() && next ==  null) {
			next = nextInt();
			if (next !=  null) {
				return true;
			}
		}

		if (next !=  null) {
			return true;
		}

		if (limitExceeded()) {
			throw new EnumerationLimitException("Limit exceeded", lookupException, getLastIndex());
		}

		// The recorded failure is thrown only after all surviving elements have been returned.
		if (lookupException !=  null) {
			if ((Object) lookupException instanceof PermissionControlException) {
				((PermissionControlException) (Object) lookupException).setPartialCompletion(partialResult);
			}
			throw lookupException;
		}

		return false;
	}

	public void close() throws NamingException {
	}

	/**
	 * The Enumeration methods swallow NamingException, so the limit and recorded failures show up
	 * here as false or null.
	 */
	public boolean hasMoreElements() {
		try {
			return hasMore();
		}
		catch (NamingException ex) {
			return false;
		}
	}

	public Object nextElement() {
		try {
			return next();
		}
		catch (NamingException ex) {
			return null;
		}
	}
}//GlObjectSearchResultEnumeration
