/*
 * Serves unit-level metadata of a node (responsible, collection, domain, original locale,
 * description) by looking up the node's XfsObject through XfsFactory on every call, keyed by
 * treeId plus the parent and atomic names that subclasses supply. Reads go through
 * getUnitAttributes in read-only mode. Writes build ModificationItem arrays and pass them to
 * modifyUnitAttributes, which applies them to a copy held in the transaction cache. Read failures
 * are traced and returned as null. The class also holds a lazily created observer set and a
 * version control handle.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.ICachableVersionControlInfoHandle;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;

import java.util.Locale;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public abstract class BasicUnitBase implements IBasicUnit, Cloneable {

	/**
	 * Together with getParentName and getAtomicName this selects the XfsObject that every
	 * attribute read and write resolves to, so setTreeId changes which node later calls reach.
	 */
	protected int treeId;
	protected ICachableVersionControlInfoHandle versionControlInfoHandle;
	/**
	 * Created lazily by getBasicObservers and set to null on clones by deepClone, so a clone gets
	 * its own empty set on first access.
	 */
	private WeakSet basicObservers;

	/**
	 * Synchronized so that two threads calling for the first time cannot each install a different
	 * set.
	 */
	public synchronized WeakSet getBasicObservers() {
		if (this.basicObservers == null) {
			this.basicObservers = new WeakSet();
		}
		return this.basicObservers;
	}

	public void setBasicObservers(WeakSet basicObservers) {
		this.basicObservers = basicObservers;
	}

	BasicUnitBase(int treeId) {
		this.treeId = treeId;
	}

	/**
	 * Looked up afresh on every call, from the cache or from the given transaction, so results
	 * follow that transaction's view of the node.
	 */
	private XfsObject getXfsObject(TransactionHandle transactionHandle) throws NamingException {
		return XfsFactory.getInstance().getXfsObjectFromCacheOrTransaction(transactionHandle, treeId, getParentName(),
				getAtomicName());
	}

	public PcdName getPcdNameInNamespace(TransactionHandle transactionHandle) throws NamingException {
		return getXfsObject(transactionHandle).getName();
	}

	public String getObjectClass(TransactionHandle transactionHandle) throws NamingException {
		return getXfsObject(transactionHandle).getObjectClass();
	}

	/**
	 * Falls back to the creator attribute only when no responsible attribute is set, and returns
	 * null if neither exists or the read fails.
	 */
	public String getResponsible(TransactionHandle transactionHandle) {
		String responsible = getUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.Responsible");
		if (responsible == null) {
			responsible = getUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.CreatedBy");
		}
		return responsible;
	}

	public String getCollection(TransactionHandle transactionHandle) {
		return getUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.Collection");
	}

	public void setCollection(TransactionHandle transactionHandle, String collection) throws NamingException {
		setUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.Collection", collection);
	}

	public String getDomain(TransactionHandle transactionHandle) {
		return getUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.Domain");
	}

	public void setDomain(TransactionHandle transactionHandle, String domain) throws NamingException {
		setUnitAttribute(transactionHandle, "com.sap.portal.pcd.unit.Domain", domain);
	}

	/**
	 * Read failures are traced at severe level and returned as null, the same result as a missing
	 * attribute, so callers cannot tell the two cases apart.
	 */
	public Locale getOriginalLocale(TransactionHandle transactionHandle) {
		try {
			IPcdAttributes attrs = getUnitAttributes(transactionHandle, true);
			Attribute attr = attrs.get("com.sap.portal.pcd.unit.OriginalLocale");
			if (attr == null) {
				return null;
			}
			else {
				return (Locale)attr.get();
			}
		}
		catch (NamingException ex) {
			ILocation loc = Pcd.getInstance().getAdminLocation();
			BasicObjectBase.trace.severe(loc, "[BasicUnit.getOriginalLocale] Unexpected exception occured: Please report this to SAP", ex);
			return null;
		}
	}

	/**
	 * A null locale is rejected with PcdNamingException before any modification is sent; otherwise
	 * the attribute is replaced as a whole, with notification on.
	 */
	public void setOriginalLocale(TransactionHandle transactionHandle, Locale locale) throws NamingException {
		PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute("com.sap.portal.pcd.unit.OriginalLocale", PcdAttributeValueType.LOCALE, true, locale);
		if (locale == null) {
			throw new PcdNamingException("The Original Locale must not be null");
		}
		ModificationItem[] mods = new ModificationItem[1];
		mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attr);

		modifyUnitAttributes(transactionHandle, mods, true);

	}

	/**
	 * Keeps the stored country and swaps only the language: a stored de_CH with language fr gives
	 * fr_CH, and with no stored locale the country is empty, giving fr.
	 */
	public void setOriginalLanguage(TransactionHandle transactionHandle, String language) throws NamingException {

		Locale oldOriginalLocale = getOriginalLocale(transactionHandle);
		String oldCountry = (oldOriginalLocale != null) ? oldOriginalLocale.getCountry() : "";
		Locale newOriginalLocale = new Locale(language, oldCountry);
		setOriginalLocale(transactionHandle, newOriginalLocale);
	}

	/**
	 * Mirrors setOriginalLanguage by keeping the stored language, so a stored de_CH with country
	 * AT gives de_AT.
	 */
	public void setOriginalCountry(TransactionHandle transactionHandle, String country) throws NamingException {

		Locale oldOriginalLocale = getOriginalLocale(transactionHandle);
		String oldLanguage = (oldOriginalLocale != null) ? oldOriginalLocale.getLanguage() : "";
		Locale newOriginalLocale = new Locale(oldLanguage, country);
		setOriginalLocale(transactionHandle, newOriginalLocale);
	}

	/**
	 * Casts the value to String, so this serves only string-valued unit attributes; a
	 * NamingException is traced and turned into null.
	 */
	private String getUnitAttribute(TransactionHandle transactionHandle, String attrId) {
		try {
			IPcdAttributes attrs = getUnitAttributes(transactionHandle, true);
			Attribute attr = attrs.get(attrId);
			if (attr == null) {
				return null;
			}
			else {
				return (String)attr.get();
			}
		}
		catch (NamingException ex) {
			ILocation loc = Pcd.getInstance().getAdminLocation();
			BasicObject.trace.severe(loc, "[BasicUnit.getUnitAttribute] Unexpected exception occured: Please report this to SAP", ex);
			return null;
		}
	}

	/**
	 * A null value removes the attribute and any other value replaces it; the single item goes
	 * through modifyUnitAttributes with notification on.
	 */
	private void setUnitAttribute(TransactionHandle transactionHandle, String attrId, String value) throws NamingException {
		ModificationItem[] mods = new ModificationItem[1];
		PlAttribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrId, PcdAttributeValueType.STRING, true, value);
		if (value == null) {
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attr);
		}
		else {
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,attr);
		}

		modifyUnitAttributes(transactionHandle, mods);
	}

	/**
	 * Reads the node's full attributes rather than its unit attributes and picks the value for the
	 * given locale; any exception while loading is traced and gives null.
	 */
	public String getDescription(TransactionHandle transactionHandle, Locale locale) {
		PlAttributes attrs;
		try {
			attrs = getXfsObject(transactionHandle).getAttributes(transactionHandle, true);
		}
		catch (Exception e) {
			ILocation loc = Pcd.getInstance().getAdminLocation();
			BasicObjectBase.trace.severe(loc, "[BasicUnit.getDescription] Unexpected exception occured: Please report this to SAP",e );
			return null;
		}
		IPcdAttribute attr = (IPcdAttribute)attrs.get("com.sap.portal.pcd.gl.Description");
		if (attr != null) {
			return attr.get(locale);
		}
		else {
			return null;
		}

	}

	public IPcdAttributes getUnitAttributes(TransactionHandle transactionHandle, boolean readOnly) throws NamingException {
		return getXfsObject(transactionHandle).getUnitAttributes(transactionHandle, readOnly);
	}

	public void modifyUnitAttributes(TransactionHandle transactionHandle, ModificationItem[] mods) throws NamingException {
		modifyUnitAttributes(transactionHandle, mods, true);
	}

	/**
	 * Changes go to the copy returned by cloneAndPutIntoTransactionCache, not to the object found
	 * by getXfsObject, so they stay inside the transaction; notify is passed on to that copy.
	 */
	public void modifyUnitAttributes(TransactionHandle transactionHandle, ModificationItem[] mods, boolean notify) throws NamingException {
		XfsObject clonedObject = transactionHandle.cloneAndPutIntoTransactionCache(getXfsObject(transactionHandle));
		clonedObject.modifyUnitAttributes(transactionHandle, mods, notify);
	}

	public void setVersionControlInfo(ICachableVersionControlInfoHandle versionControlInfoHandle) {
		this.versionControlInfoHandle = versionControlInfoHandle;
	}

	/**
	 * Unlike setVersionControlInfo, this also has XfsFactory announce the new handle for this node
	 * to other servers.
	 */
	public void setVersionControlInfoAndNotify(ICachableVersionControlInfoHandle versionControlInfoHandle) {
		this.versionControlInfoHandle = versionControlInfoHandle;
		XfsFactory.getInstance().notifyCrossServerNewVersionControlInfo(treeId, getParentName(), getAtomicName());
	}

	public ICachableVersionControlInfoHandle getVersionControlInfo() {
		return versionControlInfoHandle;
	}

	public abstract String getAtomicName();

	public abstract PcdName getParentName();

	public int getTreeId() {
		return this.treeId;
	}

	public void setTreeId(int treeId) {
		this.treeId = treeId;
	}


	/**
	 * super.clone copies fields shallowly, so treeId is copied and the version control handle is
	 * shared; only the observer set is cleared.
	 */
	public BasicUnitBase deepClone() {

		BasicUnitBase theClone;
		try {
			theClone = (BasicUnitBase)super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new PcdRuntimeException("cannot clone BasicUnitBase",e);
		}
		theClone.setBasicObservers(null);
		return theClone;


	}

}
