package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.ICachableVersionControlInfoHandle;
import com.torberel.portal.pcd.gl.internal.IDiExtendedUnit;
import com.torberel.portal.pcd.gl.transport.PcdGlTextTransportManager;
import com.torberel.portal.pcd.gl.transport.PcdTransportTextData;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * The class <tt>PcdGlUnit</tt> is the implementation of <tt>IUnit</tt>which is
 * returned to the calling application if a <tt>PcdGlContext.lookup</tt> is
 * done for a unit in a <tt>DirContext</tt> at the Pcd.
 */
public class PcdGlUnit implements IUnit, IDiExtendedUnit {

	/**
	 * Reference to the implementation of <tt>IBasicUnit</tt> of this class.
	 */
	private IBasicUnit basicUnit;

	/**
	 * Contains the environment <tt>Hashtable</tt> of the surrounding
	 * <tt>PcdContext</tt>.
	 */
	private Hashtable<Object, Object> environment;

	/**
	 * Constructs a PCD unit object.
	 * 
	 * @param aBasicUnit
	 *            the implementation of <tt>IBasicUnit</tt> which is
	 *            wrapped by this class
	 * @param env
	 *            the environment of the surrounding context
	 */
	public PcdGlUnit(IBasicUnit aBasicUnit, Hashtable<Object, Object> env) {
		basicUnit = aBasicUnit;
		environment = env;
	}
	
	/**
	 * The array is shared by every unit, so each entry must stay immutable; index 0 is for
	 * SystemLocal, 1 for SystemLocalGenerated, 2 for any other development component.
	 */
	static private final IVersionControlInfo[] STANDALONE_VC_INFO = new StandaloneVersionControlInfo[3]; 
    
    /**
     * initialize static array, for details see getStandaloneVersionControlInfo;
     * index 0: SystemLocal, 1: SystemLocalGenerated, 2: any other development component
     */
    static {	
	    STANDALONE_VC_INFO[0] = new StandaloneVersionControlInfo(5);
	    STANDALONE_VC_INFO[1] = new StandaloneVersionControlInfo(6);
	    STANDALONE_VC_INFO[2] = new StandaloneVersionControlInfo(3);
    }
	
	/**
	 * Fixed version control answer used when version control is disabled; only the repository
	 * state differs between the shared instances.
	 */
	private static class StandaloneVersionControlInfo implements IVersionControlInfo
	{
	    private int repositoryState;
	    
	    /**
	     * Constructor to set the repositoryState of this VersionControlInfo object.
	     * @param aRepositoryState of this VersionControlInfo object.
	     */
	    public StandaloneVersionControlInfo(int aRepositoryState)		    
	    {	        
	        repositoryState = aRepositoryState;
	    }
	    
	    /** Not used for standalone version, always return null. */
	    public final Object[] getActivities()
		{
			return null;
		}
		
		/** Not used for standalone version, always return null. */
		public final String[] getCheckedOutBy()
		{
			return null;
		}
		
		/** Not used for standalone version, always return null. */
		public final String[] getRemoteLocations()
		{
			return null;
		}
		
		/** Not used for standalone version, always return false. */
		public  final boolean isExclusivelyCheckedOut()
		{
			return false;
		}
		
		public boolean isVersionControlled ()
		{
			return false;
		}
		
		/** Not used for standalone version, always return true. */
		public final boolean isInSync()
		{
			return true;
		}

		/** Not used for standalone version, always return 1. */
		public final int getDiState()
		{
			return 1;
		}

		/** Always the same as repositoryState provided by constructor. */
		public final int getRepositoryState()
		{
			return repositoryState;
		}
		
		/** For standalone versions, return -1 always. */
		public int getObjectionForChange()
		{
			return -1;
		}
		
		public boolean isGenerated()
		{
		    // Only the instance built with repository state 6 (the SystemLocalGenerated entry)
		    // reports itself as generated.
		    return (getRepositoryState() == 6);
		}
		
		public boolean isForeignCheckedOut ()
		{
			return false;
		}
	}

	/**
	 * Retrieves the absolute name of an object without possible
	 * <tt>PcdLinkObject</tt>'s in it. The name has a UM-independent format.
	 * 
	 * @return the absolute name of the unit object
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public PcdName getPcdNameInNamespace() throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
		return basicUnit.getPcdNameInNamespace(transactionHandle);
	}

	/**
	 * Retrieves the absolute name of an object without possible
	 * <tt>PcdLinkObject</tt>'s in it. The name has a UM-independent format.
	 * 
	 * @return the absolute name of this unit
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public String getNameInNamespace() throws NamingException {
		return getPcdNameInNamespace().toString();
	}

	/**
	 * Gets the lock handle which represents a teamlock within the PCD.
	 * 
	 * @return Object which implements <tt>ILockHandle</tt>.
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public ILockHandle getLockHandle() throws NamingException {
		return new LockHandle(getNameInNamespace());
	}

	/**
	 * Get the unit attributes of this unit. These are the system attributes of
	 * unit, but can also contain customer defined attributes.
	 * 
	 * @return a collection of the unit attributes
	 * @exception NamingException
	 *                is thrown if an error occurred during the lookup of the
	 *                unit inside the persistency layer.
	 */
	public IPcdAttributes getUnitAttributes() throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
		return basicUnit.getUnitAttributes(transactionHandle, true);
	}

	/**
	 * Changes the attributes of this unit object.
	 * 
	 * @param mods
	 *            the <tt>ModificationItem</tt>s which specify the
	 *            modification of the attributes. Modifications are performed in
	 *            the order of in mods array.
	 * @exception NamingException thrown if a naming error occurs.
	 */
	public void modifyUnitAttributes(ModificationItem[] mods) throws NamingException {
		// Writes require a transaction bound to the current user; a NamingException rolls back,
		// otherwise it commits, and leave runs in every case.
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.modifyUnitAttributes(transactionHandle.getHandle(), mods);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}

	/**
	 * This method enables interested clients to request version control
	 * information. <br>
	 * 
	 * @return if version control is not enabled, a standalone
	 *         <tt>IVersionControlInfo</tt> derived from the development
	 *         component name of the unit; otherwise the information provided
	 *         by the DI proxy, taken from the cache if caching is active.
	 */
	public IVersionControlInfo getVersionControlInfo() throws NamingException {
	    // With version control disabled, the DI proxy is never contacted and the answer comes only
	    // from the development component attribute.
	    if (!GlConfiguration.getInstance().isVersionControlEnabled()) {
	        return getStandaloneVersionControlInfo();
	    }
		
		Object umUser = this.environment.get(Context.SECURITY_PRINCIPAL);
		if (GlConfiguration.getInstance().cacheVersionControlInfo()) {
			// A null handle means nothing is cached yet, or it was invalidated by
			// setVersionControlInfoAndNotify(null); the fetched handle is stored for later calls.
			ICachableVersionControlInfoHandle cachableInfoHandle = basicUnit.getVersionControlInfo();
			if (cachableInfoHandle == null) {
				cachableInfoHandle = Pcd.getInstance().getDiProxy().getCachableVersionControlInfoHandle(this, umUser);
				basicUnit.setVersionControlInfo(cachableInfoHandle);
				if (PcdGlObject.trace.levelIsActive(4, PcdGlObject.adminLocation)) {
					PcdGlObject.trace.message(4, PcdGlObject.adminLocation, "Version Control Info retrieved from SDIC Proxy, cache updated");					
				}
			}
			else {
				if (PcdGlObject.trace.levelIsActive(4, PcdGlObject.adminLocation)) {
					PcdGlObject.trace.message(4, PcdGlObject.adminLocation, "Version Control Info retrieved from cache");					
				}
			}
			// The cached handle is shared across users, so the user is passed again here rather
			// than taken from the cache.
			return cachableInfoHandle.getVersionControlInfo(umUser);
		} else {
			if (PcdGlObject.trace.levelIsActive(4, PcdGlObject.adminLocation)) {
				PcdGlObject.trace.message(4, PcdGlObject.adminLocation, "Version Control Info cache is not active, therefore retrieving information from SDIC Proxy");					
			}
			return Pcd.getInstance().getDiProxy().getVersionControlInfo(this, umUser);
		}
	}
	
	/** Handles getVersionControlInfo when version control is not enabled */
	private IVersionControlInfo getStandaloneVersionControlInfo() throws NamingException
	{
	    String dcName = null;
	    // Defaults to index 0 (SystemLocal) when the unit has no development component attribute.
	    int standaloneVcInfoIndexForRepositoryState = 0;
	    Attributes unitAttrs = this.getUnitAttributes();
	    Attribute dcAttr = unitAttrs.get("com.sap.portal.pcd.unit.DevelopmentComponentName");
        if (dcAttr != null) {
           // Any name other than the two reserved ones, including an empty one, maps to index 2.
           dcName = (String)dcAttr.get();
           if ("SystemLocal".equals(dcName))
           {
               standaloneVcInfoIndexForRepositoryState = 0;
           }
           else if ("SystemLocalGenerated".equals(dcName))
           {
               standaloneVcInfoIndexForRepositoryState = 1;
           }
           else
           {
               standaloneVcInfoIndexForRepositoryState = 2;
           }
        }
        return STANDALONE_VC_INFO[standaloneVcInfoIndexForRepositoryState];
	}

	/**
	 * With caching off there is nothing to invalidate, so the call only traces and returns.
	 */
	public void setVersionControlInfoAndNotify(ICachableVersionControlInfoHandle actHandle) {
		if (GlConfiguration.getInstance().cacheVersionControlInfo()) {
			basicUnit.setVersionControlInfoAndNotify(actHandle);
		} else {
			if (PcdGlObject.trace.levelIsActive(4, PcdGlObject.adminLocation)) {
				PcdGlObject.trace.message(4, PcdGlObject.adminLocation, "Version Control Info cache is not active, therefore invaldiation is omitted");					
			}
		}
	}

	/**
	 * Returns the collection of the unit.
	 * 
	 * @return the collection of the unit or <tt>null</tt> if the collection
	 *         was not set.
	 */
	public String getCollection() {
		try {
			TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
			TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
			return basicUnit.getCollection(transactionHandle);
		} catch (NamingException ne) {
			// Any NamingException from the lookup surfaces as this unchecked exception; the
			// message is the same for every getter and does not name the actual cause.
			throw new PcdRuntimeException("Could not get security principal from environment");
		}
	}

	/**
	 * Sets the collection of the unit. If a null value is passed as the
	 * parameter then reference to an existing value is removed.
	 * 
	 * @param collection
	 *            the new collection of the unit
	 */
	public void setCollection(String collection) throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.setCollection(transactionHandle.getHandle(), collection);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}

	/**
	 * Returns the domain of the unit.
	 * 
	 * @return the domain of the unit or <tt>null</tt> if the domain was not
	 *         set.
	 */
	public String getDomain() {
		try {
			TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
			TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
			return basicUnit.getDomain(transactionHandle);
		} catch (NamingException ne) {
			throw new PcdRuntimeException("Could not get security principal from environment");
		}
	}

	/**
	 * Sets the domain of the unit. If a null value is passed as the parameter
	 * then reference to an existing value is removed.
	 * 
	 * @param domain
	 *            the new domain of the unit
	 */
	public void setDomain(String domain) throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.setDomain(transactionHandle.getHandle(), domain);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}

	/**
	 * Returns the original locale which is under the current version control.
	 * The locale is stored only with the master unit and it has nothing to do
	 * with the preselected language of the user or an anchor.
	 * 
	 * @return the original locale or null if the locale has not set yet.
	 */
	public Locale getOriginalLocale() {
		try {
			TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
			TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
			return basicUnit.getOriginalLocale(transactionHandle);
		} catch (NamingException ne) {
			throw new PcdRuntimeException("Could not get security principal from environment");
		}
	}

	/**
	 * Sets the <tt>original locale</tt> for the unit which is under the
	 * current version control.
	 * 
	 * @param locale
	 *            the new original locale
	 */
	public void setOriginalLocale(Locale locale) throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.setOriginalLocale(transactionHandle.getHandle(), locale);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}

	/**
	 * Returns the original language which is under the current version control.
	 * The language is stored only with the master unit and it has nothing to do
	 * with the preselected language of the user or an anchor.
	 * 
	 * @return the language of the original locale.
	 */
	public String getOriginalLanguage() {
		try {
			TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
			TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
			// This throws a NullPointerException when no original locale has been set, because the
			// getter returns null in that case.
			return basicUnit.getOriginalLocale(transactionHandle).getLanguage();
		} catch (NamingException ne) {
			throw new PcdRuntimeException("Could not get security principal from environment");
		}
	}

	/**
	 * Sets the <tt>original language</tt> for the unit which is under the
	 * current version control.
	 * 
	 * @param language
	 *            the new original language
	 */
	public void setOriginalLanguage(String language) throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.setOriginalLanguage(transactionHandle.getHandle(), language);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}

	/**
	 * Returns the original country which is under the current version control.
	 * The country is stored only with the master unit and it has nothing to do
	 * with the preselected language of the user or an anchor.
	 * 
	 * @return the country of the original locale.
	 */
	public String getOriginalCountry() {
		try {
			TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
			TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
			// Same as getOriginalLanguage: a missing original locale results in a
			// NullPointerException.
			return basicUnit.getOriginalLocale(transactionHandle).getCountry();
		} catch (NamingException ne) {
			throw new PcdRuntimeException("Could not get security principal from environment");
		}
	}

	/**
	 * Sets the <tt>original country</tt> for the unit which is under the
	 * current version control.
	 * 
	 * @param country
	 *            the new original country
	 */
	public void setOriginalCountry(String country) throws NamingException {
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.setOriginalCountry(transactionHandle.getHandle(), country);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}
	}
    
	/**
	 * Checks out the unit to a version control activity. The checkout is
	 * delegated to the DI proxy; afterwards the cached version control
	 * information is invalidated.
	 * 
	 * @param activity    a hint to a version control activity
	 * @param exclusive   not evaluated by this implementation
	 * @exception javax.naming.OperationNotSupportedException is thrown if version control is not enabled.
	 * @exception javax.naming.NamingException is thrown if the checkout fails.
	 */
	public void checkOutForEdit(Object activity, boolean exclusive) throws NamingException {
	    // Checkout needs the DI proxy, so it is refused outright when version control is disabled.
	    if (!GlConfiguration.getInstance().isVersionControlEnabled()) {
	    	throw new OperationNotSupportedException("Method IUnit.checkOutForEdit can only be called if version-control is enabled for PCD. Please check the setting of configuration parameter Pcd.Gl.VersionControlEnabled");
	    }
		Object umUser = this.environment.get(Context.SECURITY_PRINCIPAL);
		Pcd.getInstance().getDiProxy().checkOutForEdit(this, umUser, activity);
		// Passing null clears the cached version control info, so the next getVersionControlInfo
		// fetches the post-checkout state.
		setVersionControlInfoAndNotify(null);
	}
	    
	/**
	 * setDevelopmentComponent sets the development component of the unit via
	 * the DI proxy, invalidates the cached version control information and
	 * saves the development component attributes.
	 * @param activity    a hint to a version control activity
	 * @param developmentComponentVendor the name of the new development component vendor.
	 * @param developmentComponentName the name of the new development component.
	 */
	public void setDevelopmentComponent(Object activity, String developmentComponentVendor, String developmentComponentName) throws NamingException{
		Object umUser = this.environment.get(Context.SECURITY_PRINCIPAL);
		// Order matters: the DI proxy is updated first, then the cache is cleared, and only then
		// are the attributes persisted. If the proxy call fails, nothing is saved.
		Pcd.getInstance().getDiProxy().setDevelopmentComponent(this, umUser, activity, developmentComponentVendor, developmentComponentName);
		setVersionControlInfoAndNotify(null);
		saveDevelopmentComponentAttributes(developmentComponentVendor, developmentComponentName);
	}
	
	/**
	 * this method saves the development component attributes developmentComponentVendor and 
	 * developmentComponentName
	 * @param developmentComponentVendor the name of the new development component vendor.
	 * @param developmentComponentName the name of the new development component.
	 */
	public void saveDevelopmentComponentAttributes(String developmentComponentVendor, String developmentComponentName) throws NamingException{
		ModificationItem[] modItems = new ModificationItem[2];
		PlAttributeFactory attrFactory = PlFactory.getInstance().getAttributeFactory();
	
		if (developmentComponentName == null) {
			throw new AttributeModificationException("saveDevelopmentComponentAttributes(): developmentComponentName must not be null");
		} 
		else if (developmentComponentName.equals("SystemLocal") || developmentComponentName.equals("SystemLocalGenerated")) {
			//reserved name: the vendor attribute is removed
			modItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentName", PcdAttributeValueType.STRING, true, developmentComponentName));
			// Reserved names carry no vendor, so any stored vendor attribute is removed instead of
			// being replaced.
			modItems[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentVendor", PcdAttributeValueType.STRING, true));		
		} 
		else { 
			//vendor must be not null, name can have any value
			if (developmentComponentVendor == null) {
				throw new AttributeModificationException("saveDevelopmentComponentAttributes(): developmentComponentVendor must not be null if real DC-Name specified.");
			}
			// Both attributes are replaced in one modification call, so name and vendor commit or
			// roll back together.
			modItems[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentName", PcdAttributeValueType.STRING, true, developmentComponentName));
			modItems[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrFactory.createPlAttribute("com.sap.portal.pcd.unit.DevelopmentComponentVendor", PcdAttributeValueType.STRING, true, developmentComponentVendor));
		}
			
		TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
		TransactionHandleWrapper transactionHandle = handleFactory.requireTransactionHandle(getUmUser());
		try {
			try {
				basicUnit.modifyUnitAttributes(transactionHandle.getHandle(), modItems);
			} catch (NamingException ne) {
				transactionHandle.rollback();
				throw ne;
			}
			transactionHandle.commit();
		} finally {
			transactionHandle.leave();
		}	
	}
    
	/**
	 * Return the current UM user
	 * 
	 */
	private Object getUmUser() throws NamingException {
		return this.environment.get(Context.SECURITY_PRINCIPAL);
	}

	public NamingEnumeration<PcdTransportTextData.TextResource> getTextResources(Locale locale) throws NamingException {
	    // The name is resolved with a null transaction handle, unlike the other lookups in this
	    // class.
	    PcdGlTextTransportManager deltaTransMgr = new PcdGlTextTransportManager(basicUnit.getPcdNameInNamespace(null), environment);
	    TransactionHandleFactory handleFactory = TransactionHandleFactory.getInstance();
	    TransactionHandle transactionHandle = handleFactory.getTransactionHandle();
	    PcdTransportTextData textData = deltaTransMgr.getTextData(transactionHandle);
	    return textData.getTextResources(locale);
	}
	
	public boolean isTransportable() {
		return true;
	}

	public void setTransportable(boolean isTransportable) throws NamingException {
		// Transportability cannot be changed; isTransportable always returns true.
		return; // no-op
	}	
}
