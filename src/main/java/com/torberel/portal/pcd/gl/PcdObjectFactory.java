package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.acl.IExternalPermissionHandler;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.event.EventDispatcher;
import com.torberel.portal.pcd.gl.event.IEventDispatcher;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilterManager;
import com.torberel.portal.pcd.gl.version.VersionStorageManager;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.PcdNotificationFilterManager;
import com.torberel.portal.pcd.pl.PlAttributeId;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.ModificationItem;

/**
 * The proxy GL class IPcdObjectFactory controlls the creation of the PCD native objects
 */
public final class PcdObjectFactory implements IPcdObjectFactory {

	/**
	 * The single instance is created eagerly when the class loads and is never replaced.
	 */
	private static PcdObjectFactory INSTANCE = new PcdObjectFactory();
    private List<ExternalPermissionHandler> externalPermissionHanlerList;

	public static PcdObjectFactory getInstance()
       { return INSTANCE; }

	private PcdObjectFactory() {
        externalPermissionHanlerList = new LinkedList<ExternalPermissionHandler>();
    }

    @Deprecated
    public String getAnonymousTransactionUserId() {
        return "com.torberel.portal.pcd.anonymousprincipal";
    }

	@Deprecated
	public IPlTxManager getTxManager() {
		PlFactory factory=PlFactory.getInstance();
		return factory.getPlTxManager();
	}

    public IPcdContext getInitialContext(Hashtable anEnvironment)  throws NamingException
    {
        // The caller's table is cloned so the provider key set and the entries removed below never
        // change the caller's environment; a null environment gets a fresh empty table instead.
        Hashtable environment = (anEnvironment == null) ? null : (Hashtable)anEnvironment.clone();
        IPcdContext pcdCtx = null;

        if (environment == null)
        {
            environment = new Hashtable();
        }

        environment.put (Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");

        // this data shall not be passed to the PCD Gl. We must copy it after
        // calling the PCD Gl getInitialContext in order to add it again to the
        // environment.
        Object requestedInterface = environment.remove ("com.sap.portal.pcd.gl.RequestedInterface");
        // These entries are taken out before the initial context is built and added back to the
        // resulting context afterwards, so only the returned context carries them.
        Object applObjFactories = environment.remove ("com.torberel.portal.pcd.gl.application_object_factories");
        Object objectFactories = environment.remove ("java.naming.factory.object");
        Object requestedAspect = environment.remove("com.sap.portal.jndi.requested_aspect");



        try {
            // The JNDI proxy is tried first, and its root context is reached with an empty-name
            // lookup; any NamingException from it falls back to a direct PcdInitialContextFactory
            // built from the same reduced environment.
            pcdCtx = (IPcdContext)Pcd.getInstance().getJndiProxy().getInitialContext (environment).lookup ("");
        }
        catch (NamingException ex) 
        {
            // use the regular flow
            pcdCtx = (IPcdContext)new PcdInitialContextFactory().getInitialContext (environment);
        }


        // Each removed entry is put back only when the caller supplied it, so absent keys stay
        // absent instead of being stored as null.
        if (requestedInterface != null)
            pcdCtx.addToEnvironment ("com.sap.portal.pcd.gl.RequestedInterface", requestedInterface);
        if (applObjFactories != null)
            pcdCtx.addToEnvironment ("com.torberel.portal.pcd.gl.application_object_factories", applObjFactories);
        if (objectFactories != null)
            pcdCtx.addToEnvironment ("java.naming.factory.object", objectFactories);
        if(requestedAspect != null)
            pcdCtx.addToEnvironment("com.sap.portal.jndi.requested_aspect", requestedAspect);

        return pcdCtx;
    }

    public String getUrlSchemePrefix()
    {
        return "pcd:";
    }

   /**
    * Create an Attribute
    */
   public IPcdAttribute createPcdAttribute
	                       (PcdAttributeValueType valueType,
                             String localAttrId)
   {
      return PlFactory.getInstance().getAttributeFactory().createPlAttribute(localAttrId,valueType,false);
   }

   public IPcdAttribute createPcdAttribute
	                       (PcdAttributeValueType valueType,
                             String localAttrId,
                             boolean isOrdered)
   {
      return PlFactory.getInstance().getAttributeFactory().createPlAttribute(localAttrId,valueType,isOrdered,false);
   }

   /**
    * Create an IPcdAttributes Object
    */
   public IPcdAttributes createPcdAttributes()
   {
      return new PlAttributes();
   }

   /**
    * get the maximum length of text having the TEXT type
    * @return maximum String length
    */
   public int getMaxLengthTextType()
   {
      // This is a fixed limit and does not depend on the persistence layer.
      return 16;
   }

   /**
    * get the maximum length of atomic names in the PCD
    * @return maximum integer length
    */
   public int getMaxLengthAtomicName() {
      // Atomic names and attribute ids share the same fixed limit of 105.
      return 105;
   }
   
   /**
    * get the maximum length of the global name of an attribute.
    * @return maximum integer length.
    */
   public int getMaxLengthAttributeId() {
      return 105;
   }

   /**
    * Convert an URL name into a short name
    * @param longName the URL name e.g "pcd:nav/master123"
    * @return converted short name
    * @exception IllegalArgumentException if the provided URL is invalid (has no scheme)
    */
    public String convertUrlToShortName(String longName) throws IllegalArgumentException
    {
        // A colon at index 0 or no colon at all counts as having no scheme; "pcd:nav/master123"
        // passes, while ":x" and "nav" throw.
        if (longName.indexOf(":") <= 0) {
            throw new IllegalArgumentException("Need to provide a URL with scheme");
        }
        PlFactory plFactory = Pcd.getInstance().getPlFactory();
        return plFactory.convertNameToShortName(longName, true);
    }


    /**
     * Convert a short name into the URL name
     * @param shortName a short name created by convertUrlToShortName()
     * @return corresponding URL or null if not found
    */
    public String convertShortNameToUrl(String shortName)
    {
        PlFactory plFactory = Pcd.getInstance().getPlFactory();
        String url = plFactory.convertShortNameToName(shortName);
        // A converted value without a scheme separator after its first character is treated as not
        // found, so callers get null rather than a bare name.
        if (url != null && url.indexOf(":") > 0)
        {
            return url;
        }
        return null;
    }

    /**
     * Replaces +, / and = with %, _, and ~
     * @return escaped shortname
     */
    public String escapeShortName(String shortName)
    {
        // The character codes are '+', '/' and '='; a name with none of them is returned unchanged
        // with no copy made.
        if (shortName.indexOf(43) == -1 && 
            shortName.indexOf(47) == -1 &&
            shortName.indexOf(61) == -1) 
        {
            return shortName;
        }
        // The mapping is one to one, so the length never changes; "a+b/c=" becomes "a%b_c~".
        char[] shortNameChars = shortName.toCharArray();
        for (int i = 0; i < shortNameChars.length; i++)
        {
            switch (shortNameChars[i]) 
            {
                case '+': shortNameChars[i] = '%'; break;
                case '/': shortNameChars[i] = '_'; break;
                case '=': shortNameChars[i] = '~'; break;
            }
        }
        return new String(shortNameChars);
    }

    /**
     * Replaces %, _, and ~ with +, / and =
     * @return unescaped shortname
     */
    public String unescapeShortName(String escapedShortName)
    {
        // The character codes are '%', '_' and '~', the exact inverse of escapeShortName; a name
        // with none of them is returned unchanged.
        if (escapedShortName.indexOf(37) == -1 && 
            escapedShortName.indexOf(95) == -1 &&
            escapedShortName.indexOf(126) == -1) 
        {
            return escapedShortName;
        }
        // A '%', '_' or '~' already present in the input before escaping is also turned back, so
        // the round trip restores only names that held none of those characters.
        char[] shortNameChars = escapedShortName.toCharArray();
        for (int i = 0; i < shortNameChars.length; i++)
        {
            switch (shortNameChars[i]) 
            {
                case '%': shortNameChars[i] = '+'; break;
                case '_': shortNameChars[i] = '/'; break;
                case '~': shortNameChars[i] = '='; break;
            }
        }
        return new String(shortNameChars);
    }

    /**
     * Returns whether a long string is stored in the persistence as a long string.
     * 
     * @return true if long string 
    */
    public boolean storesLongString(String longStr)
    {
        return Pcd.getInstance().getPlFactory().getShortStringConverter().storesLongString(longStr);
    }

   /**
    * get the default locale if a locale cannot be derived from anywhere
    * @return default locale
    */
   public Locale getDefaultLocale()
   {
      PlFactory plFactory = Pcd.getInstance().getPlFactory();

      return plFactory.getDefaultLocale();
   }

   /**
    * @return true if only the texts of the original locale are read
    */
   public boolean originalLocaleTextsOnly()
   {
      PlFactory plFactory = Pcd.getInstance().getPlFactory();

      return plFactory.originalTextsOnly(); 
   }

   /**
    * @return true if persistence requires a security principal
    */ 
   public boolean securityPrincipalRequired()
   {
      // may not store without security principal if ACL support is on.
      return Pcd.getInstance().getAclFactory() != null;
   }

    /**
     * Publishes changes of content, structure and permissions if necessary.
     */
    public void publishChanges()
    {
        
        com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine.getInstance().publishChanges();
    }

    /**
     * Remove object from cache and propagate change to cluster.
     */
    public void removeObjectFromCacheClusterWide(String nameInNamespace) throws NamingException
    {
        XfsNotificationEngine.getInstance().removeObjectFromCacheClusterWide(nameInNamespace);
    }

    public IEventDispatcher getEventDispatcher()
    {
        return EventDispatcher.getInstance();
    }

    public void removeObjectFromCache(String name) throws NamingException
    {
        XfsFactory.getInstance().removeObjectFromCacheAndNotify(name);
    }

    /**
     * Removes and replaces all attributes by specified ones. 
     */
    private void modifyAllAttributes(PcdGlObject glObject, Attributes attrs, 
            TransactionHandle transactionHandle)
    {
        // Technical attributes are skipped in both passes, so they are neither removed nor
        // replaced.
        PlFactory plFactory = PlFactory.getInstance();
        try 
        {
            ArrayList<Attribute> deleteList = new ArrayList<Attribute>();
            Attributes contextAttrs = glObject.getAttributes(transactionHandle);
            Attribute attr;
            for (Enumeration<String> locEnum = contextAttrs.getIDs(); locEnum.hasMoreElements();) 
            {
                String id = locEnum.nextElement();
                if (plFactory.isTechnicalAttributeId(id)) continue;
                attr = attrs.get(id);
                if (attr == null) 
                {
                    // The removal item uses a cleared clone, so the whole attribute is removed by
                    // id and the object's own attribute set is not emptied in place.
                    Attribute delAttr = (Attribute)contextAttrs.get(id).clone();
                    delAttr.clear();
                    deleteList.add(delAttr);
                }
            }
            ArrayList<Attribute> replaceList = new ArrayList<Attribute>();
            for (Enumeration<String> locEnum = attrs.getIDs(); locEnum.hasMoreElements();) 
            {
                String id = locEnum.nextElement();
                if (plFactory.isTechnicalAttributeId(id)) continue;
                attr = attrs.get(id);
                replaceList.add(attr);
            }
            int deleteSize = deleteList.size();
            int replaceSize = replaceList.size();
            // All removals come before all replacements in one modifyAttributes call, so the
            // object ends up with exactly the non-technical attributes in attrs.
            ModificationItem[] mods = new ModificationItem[deleteSize + replaceSize];

            int modsCount = 0;
            for (int i = 0; i < deleteSize; i++) 
            {
                mods[modsCount++] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, 
                        deleteList.get(i));
            }
            for (int i = 0; i < replaceSize; i++) 
            {
                mods[modsCount++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
                        replaceList.get(i));
            }
            glObject.modifyAttributes(mods, transactionHandle);
        }
        catch (NamingException e) 
        {
            // The cause of the NamingException is not passed on; only the message reaches the
            // caller.
            throw new PcdRuntimeException("unexpected naming exception when " +
                    "modifying attribute");
        }
    }

    public DirContext recreateSubcontext(IPcdContext context, String name, Attributes anAttrs)
            throws NamingException
    {
        // we have to do this, since the objects are defined in an application
        //jar going to be loaded by another class loader., so we need to convert them into
        //the application class loader again. 
        PlAttributes attrs = PcdGlObject.convertAttributes(anAttrs);

        // all methods called within this method must use only the ones of the gl which operate
        // with the same transaction as the original caller, to have the semantics to roll back
        // within the same TA
        PcdProxyContext childContext = null;
        // A failed lookup just means the child is treated as missing and the create branch runs.
        try
        {
            childContext = (PcdProxyContext) context.lookup(name);
        }
        catch (NamingException ignored) {}

        // reuse the transaction of the caller. important to roll back in create branch!
        TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance()
                        .requireTransactionHandle(((PcdProxyContext)context).getUmUser());
        // Every path through the block below ends in leave(), and a NamingException rolls back
        // before it is thrown again, so no partial change is committed.
        TransactionHandle transactionHandle = handleWrapper.getHandle();
        try
        {
            try
            {
                if (childContext != null)
                {
                    // A folder with the specified name already exist. Do not try to create the folder!
                    // Simply modify the attributes to be the same as the attributes of this manager,
                    // and then return the folder.
                    Attributes AttrsFolder = childContext.getAttributes(transactionHandle);
                    // Attributes are rewritten only when they differ in non-technical values, or
                    // when the stored set is not PlAttributes and so cannot be compared.
                    if (!(AttrsFolder instanceof PlAttributes)
                        || !((PlAttributes)AttrsFolder).equalsNonTechnicalAttrs(attrs))
                    {
                        modifyAllAttributes(childContext, attrs, transactionHandle);
                    }
                }
                else
                {
                    // No folder with the specified name exists. Create the folder and 
                    // create the managed attributes.
                    try
                    {
                        childContext = (PcdProxyContext)context.createSubcontext(name, attrs);
                    }
                    catch (NamingException e)
                    {
                        // Since creation failed, try to look for the context again. Another
                        // process might have created it in the time between the lookup() above
                        // and the createSubcontext().
                        childContext = (PcdProxyContext)context.lookup(name);
            
                        // A folder with the specified name already exist. Do not try to create 
                        // the folder! Simply modify the attributes to be the same as the 
                        // attributes of this manager, and then return the folder.
                        modifyAllAttributes(childContext, attrs, transactionHandle);
                    }
                }
            }
            catch (NamingException e) 
            {
                handleWrapper.rollback();
                throw e;
            }
            handleWrapper.commit();
        }
        finally
        {
            handleWrapper.leave();
        }

        return childContext;
    }

    public DirContext recreateSchemaEntry(String name, Attributes attrs, 
            Object securityPrincipal) throws NamingException
    {
        IPcdContext context = PcdSchemaManager.getInstance().getSchema();
        if (securityPrincipal != null) 
        {
            // The principal is added to the environment of the shared schema context returned by
            // PcdSchemaManager.
            context.addToEnvironment(Context.SECURITY_PRINCIPAL, securityPrincipal);
        }

        // An ObjectClass attribute that is missing or holds another value is replaced on a clone,
        // so the caller's Attributes are left unchanged.
        if (attrs.get("com.sap.portal.pcd.gl.ObjectClass") == null 
             || !attrs.get("com.sap.portal.pcd.gl.ObjectClass").equals("com.sap.portal.pcd.gl.ObjectClass")) 
        {
            attrs = (Attributes) attrs.clone();
            attrs.put("com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.pcd.gl.ObjectClass");
        }

        return recreateSubcontext(context, name, attrs);
    }

    public ILockHandle getLockHandle(String nameInNamespace)
    {
        return new LockHandle(nameInNamespace);
    }



   /**
    * gets the WriteProtectInfo for this persistence object
    */
   public WriteProtectInfo getWriteProtectInfo()
	{
      PlFactory plFactory = Pcd.getInstance().getPlFactory();
      return plFactory.getWriteProtectInfo();
   }

   public IPcdAttribute createPcdAttribute
	                       (PcdAttributeValueType valueType, 
                             IPcdAttributeId attrId,
                             boolean isOrdered)
   {
      return PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrId,valueType,isOrdered,false);
   }

   public IPcdAttribute createPcdAttribute
	                       (PcdAttributeValueType valueType, 
                             IPcdAttributeId attrId)
   {
      return PlFactory.getInstance().getAttributeFactory().createPlAttribute(attrId,valueType,false);
   }

   public IPcdAttributeId createPcdAttributeId(String[] attributeNameElements)
   {
      return new PlAttributeId(attributeNameElements);
   }

   public IPcdNameFactory getPcdNameFactory()
   {
      return PcdNameFactory.getInstance();
   }

   public boolean matches(String objAtomicName, String objObjectClass, String objDeltalinkTarget,
                              IPcdAttributes objAttributes, IPcdAttributes objUnitAttributes,
                              IPcdAttributes matchingAttributes,
                              String filterExpression, java.util.Locale locale)
          throws javax.naming.NamingException
   {
      // Object attributes are always converted, while unit and matching attributes are passed on
      // as null when absent.
      return SearchUtils.matches(objAtomicName, objObjectClass, objDeltalinkTarget, 
                                    PcdGlObject.convertAttributes(objAttributes), 
                                    objUnitAttributes == null ? null : PcdGlObject.convertAttributes(objUnitAttributes), 
                                    matchingAttributes == null ? null : PcdGlObject.convertAttributes(matchingAttributes), 
                                 PlFactory.getInstance().getExpression(filterExpression, locale), locale);
   }
   
	public IPcdNotificationFilterManager getFilterManager()
	{
		return PcdNotificationFilterManager.getInstance();
	}

	public VersionStorageManager getVersionStorage()
	{
		return VersionStorageManager.getInstance();
	}
	
	/**
	 * encodes a principalId to be used in a atomicNodeName
	 * 
	 * @param principalId principalId + "@"+ Realm
	 * @return encoded principalId
	 */
	public String encodePrincipalId(String principalId)
	{
		return PcdPersObjectFactory.encodePrincipalId(principalId);
	}

    /**
     * Both register and unregister are synchronized, but the lookup below iterates the list
     * without that lock.
     */
    @Override
    public synchronized void registerExternalPermissionHandler(Name subtree,
            IExternalPermissionHandler permissionHandler) {
        // Duplicates are not checked, so the same subtree can be registered more than once.
        externalPermissionHanlerList.add(new ExternalPermissionHandler(subtree, permissionHandler));
    }

    @Override
    public synchronized void unregisterExternalPermissionHandler(Name subtree,
            IExternalPermissionHandler permissionHandler) {
        // Every entry for the subtree is removed whatever its handler; the permissionHandler
        // argument is not compared.
        Iterator<ExternalPermissionHandler> it = externalPermissionHanlerList.iterator();
        while(it.hasNext()) {
            ExternalPermissionHandler elem = it.next();
            if(elem.getSubtreeName().equals(subtree)) {
                it.remove();
            }
        }
    }

    @Override
    public IExternalPermissionHandler getExternalPermissionHandler(Name contextName) {
        // The first registered entry whose subtree is a prefix of the name wins, so a broader
        // subtree registered earlier hides a narrower one registered later.
        for(ExternalPermissionHandler handler : externalPermissionHanlerList) {
            if(contextName.startsWith(handler.getSubtreeName())) {
                return handler.getPermissionHandler();
            }
        }
        return null;
    }

    @Override
    public boolean hasPermission(String path, Object user, String permission,
                                 String runtimePermissionPath) throws NamingException {
        // A null path, user or permission is rejected before the empty checks run; an empty user
        // is not checked.
        if(path == null || user == null || permission == null){
            throw new IllegalArgumentException("Entering null values to permission check is prohibited");
        } else if (path.isEmpty() || permission.isEmpty()){
            throw new IllegalArgumentException("Entering empty values to permission check is prohibited");
        }
        // Only "Pcd.Use" needs a runtime permission path; for other permissions it may be null or
        // empty.
        if(permission.equals("Pcd.Use") && 
                (runtimePermissionPath == null || runtimePermissionPath.isEmpty())){
            throw new IllegalArgumentException("Checking runtime permissions require runtime permission path");
        }
        return AclHandleFactory.getInstance().hasPermission(path, user, permission, runtimePermissionPath);
    }
    
    public boolean isADbSearch(String jndiFilterExpr, Object[] filterArgs, Locale locale)
                throws InvalidSearchFilterException
    {
        IExpression expression = SearchUtils.getSearchFilterExpression(jndiFilterExpr, filterArgs, locale);
        // The pl-layer SearchUtils is named in full because it differs from the SearchUtils used
        // in matches.
        return com.torberel.portal.pcd.pl.search.SearchUtils.isADbSearch(null, expression);
    }
}
