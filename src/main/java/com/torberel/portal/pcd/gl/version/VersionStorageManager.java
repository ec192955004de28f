package com.torberel.portal.pcd.gl.version;

import com.sap.portal.pcd.cr.exceptions.VersionStorageException;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ObjectNotFoundException;
import com.torberel.portal.transport.TransportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * 
 * this class is used to store and retreive old versions of PCD objects
 *
 * when an object is deleted or edited, an earlier state of this object may be saved in a different folder.
 * these objects may be listed, retreived and restored .
 *
 */
public class VersionStorageManager {
    
    /**
     * Path relative to the PCD root; the folder is created on first use if it is missing.
     */
    private static final String VERSIONS_FOLDER_LOCATION = "application_data/com.sap.portal.pcd.gl.version";
    
    /**
     * Cached after the first lookup and never reset, so the folder is resolved only once for the
     * singleton.
     */
    private IPcdContext versionsFolderContext;
    
    private static final VersionStorageManager INSTANCE = new VersionStorageManager(); 
    
    public static VersionStorageManager getInstance() {
        return INSTANCE;
    }
    
    //prevent instantiation from outside the class
    private VersionStorageManager() {
    }
    
    /**
     * destroys the stored version of the specified object in the versions folder
     * @param name
     * @throws NamingException
     */
    public void deleteObjectVersion(String name) throws NamingException {
        getVersionsFolder().destroySubcontext(getObjectKey(name));
    }
    
    /**
     * deletes all objects in the versions folder
     */
    
    public void deleteAll() throws NamingException {
        // The name is converted with getObjectKey before destroying, so callers pass the original
        // PCD name.
        NamingEnumeration ne = getVersionsFolder().list("");
        while (ne.hasMore()) {
            // Destroys the children while the enumeration over them is still open.
            getVersionsFolder().destroySubcontext(((NameClassPair)ne.next()).getName());
        }
    }
            
    /**
     * 
     * @param name folder name of the object for which a stored version is returned
     * @return the stored version or null if none exists
     * @throws NamingException
     */

    public PcdStoredObject getStoredVersion(String name) throws NamingException {
        
        try {
            // Only NameNotFoundException maps to null; all other lookup errors propagate to the
            // caller.
            IPcdContext context = (IPcdContext)getVersionsFolder().lookup(getObjectKey(name));
            return new PcdStoredObject(context);
        
        } catch (NameNotFoundException e) {
            return null;
        }
    }
    
    /**
     * 
     * @return a list with all stored object versions
     * @throws NamingException
     */
    public List<PcdStoredObject> getStoredVersions() throws NamingException {
        
        List<PcdStoredObject> result = new ArrayList<PcdStoredObject>();
        NamingEnumeration<Binding> ne = getVersionsFolder().listBindings("");
        
        while (ne.hasMore()) {
            IPcdContext ctx = (IPcdContext)ne.next().getObject();
            result.add(new PcdStoredObject(ctx));
            
        }
        return result;
    }
    
    /**
     * 
     * @param ownerId id of the user that is the owner of the stored object.
     * @return a list with all stored versions for objects of the given owner
     */
    
    public List<PcdStoredObject> getStoredVersionsByOwner(String ownerId) {
        //TODO: figure out how these attributes are retreived efficiently.
        //possibly use directory search?
        return null;
    }
    
      
    
    
    /**
     * restores the version of the specified object in the repository
     * 
     * if the current state of the object is to be saved for later use, the caller has to call storeObjectVersion before calling this method
     * @param name
     * @throws NamingException
     */
    public void restoreObjectVersion(String name) throws NamingException {
        
        PcdStoredObject storedObj = getStoredVersion(name);
        if (storedObj == null) {
            throw new VersionStorageException("VersionStorageManager#restoreObjectVersion failed: no stored version found for " + name);
        }
        
        
        // Joins the current transaction of the service user, or starts one; the restore and the
        // version deletion then commit together.
        TransactionHandleWrapper txHandle = TransactionHandleFactory.getInstance().requireTransactionHandle(getServiceUser());
        // parameter to mark that the tx is to be run during version-restore.
        txHandle.getHandle().addParameter("com.sap.portal.pcd.cr.disableRecording", "true");
        
        try {
            InputStream serializedObjectStream = storedObj.getStoredObjectAsStream();
            if (serializedObjectStream == null) {
                try {
                    //no state was stored, so the object did not exist before and has to be deleted.
                    Object lookupResult = getPcdRoot().lookupLink(name); // lookupLink does not follow a link at the end of the name
                    if (lookupResult instanceof IPcdContext) {
                        //maybe it is a context. check if it is a GlContext and if it has children left
                        IPcdContext origObject = (IPcdContext)lookupResult;
                        // A GlContext that still has children is emptied of its own properties
                        // instead of being destroyed, so the remaining children stay in place.
                        if ("com.sap.portal.pcd.gl.GlContext".equals(origObject.getAttributes("").get("com.sap.portal.pcd.gl.ObjectClass").get()) && origObject.listSize("") > 0) {
                            // the object is a context and there are children left. it may only have custom properties, so these are removed, so the object will be empty
                            removeCustomProperties(origObject);
                        } else {
                            // The true argument is passed through to destroySubcontext as given;
                            // its effect is defined there.
                            getPcdRoot().destroySubcontext(name, true);
                        }
                    } else {
                        // lookupLink keeps a link at the end of the name from resolving to its
                        // target, so the link itself is unbound.
                        getPcdRoot().unbind(name);
                    }
                } catch (NameNotFoundException e) {
                    //nothing has to be done in this case, the object should not exist, it does not exist
                    ITrace trace = Pcd.getInstance().getTrace();
                    trace.warning(trace.getLocation("Gl.Version"),
                            "restoreObjectVersion called for created object, but the object no longer exists. object id: " + name);
                }
            } else {
                ITransport transport = Pcd.getInstance().getBasicTransport();
                Hashtable<String,Object> importOptions = new Hashtable<String,Object>(1);
                importOptions.put(Context.SECURITY_PRINCIPAL, getServiceUser());
                // Import runs as the service user, with the true flag, to recreate the state saved
                // by storeObjectVersion.
                transport.importObject(serializedObjectStream, importOptions, true);
            }
            
            // The version is deleted only after a successful restore, so it cannot be applied
            // twice.
            deleteObjectVersion(name);
            txHandle.commit();
        
        } catch (TransportException e) {
            // Only TransportException rolls back; a NamingException leaves the transaction to
            // leave() without commit.
            txHandle.rollback();
            throw new VersionStorageException("saveObjectVersion failed: error while exporting current state of " + name, e);
        } finally {
            txHandle.leave();
        }
    
    }
    
    private void removeCustomProperties(IPcdContext context) throws NamingException {
        IPcdAttributes attrs = (IPcdAttributes)context.getAttributes("");
        // ObjectClass and DeltaLinkState are taken out of the set first, so those two attributes
        // survive the removal.
        attrs.remove("com.sap.portal.pcd.gl.ObjectClass");
        attrs.remove("com.sap.portal.pcd.gl.DeltaLinkState");
        NamingEnumeration<Attribute> ne = attrs.getAll();
        while (ne.hasMore()) {
            Attribute currAttr = ne.next();
            // Clearing the values makes REMOVE_ATTRIBUTE delete each attribute completely rather
            // than single values.
            currAttr.clear();
        }
        context.modifyAttributes("", DirContext.REMOVE_ATTRIBUTE, attrs);
    }
    
    
    
    /**
     * store the current state of the specified object by using the according PCD (ie. folder, template, property, etc.) export mechanism
     * @param name name of the object in the PCD
     * @param owner id of the user who is to be the owner of the object
     * @throws NamingException in case of errors while exporting the object
     */
    public void storeObjectVersion(String name, String owner) throws NamingException {
 
        Hashtable<String,Object> exportOptions = new Hashtable<String,Object>(1);
        exportOptions.put(Context.SECURITY_PRINCIPAL, getServiceUser());

        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The export runs in its own new transaction, separate from any transaction the caller
        // holds.
        TransactionHandleWrapper txHandle = TransactionHandleFactory.getInstance().requireNewTransactionHandle();

        try {
            ITransport transport = Pcd.getInstance().getBasicTransport();
            transport.exportObject(name, exportOptions, os);
            txHandle.commit();
        } catch (ObjectNotFoundException e) {
            // A missing object is recorded as a version without a stream; restoring it later
            // deletes whatever was created under that name.
            os = null;
            txHandle.commit();
        } catch (TransportException e) {
            txHandle.rollback();
            throw new VersionStorageException("saveObjectVersion failed: error while exporting current state of " + name, e);
        } finally {
            txHandle.leave();
        }
        // Binding happens after the export transaction has ended, so it does not take part in that
        // transaction.
        IPcdAttributes attrsToBind = createVersionAttributes(name, owner, os);
        
        
        String objectKey = getObjectKey(name);
        IPcdContext versionsFolder = getVersionsFolder();
        try {
            versionsFolder.createSubcontext(objectKey, attrsToBind);
        } catch (NameAlreadyBoundException e) {
            // NameAlreadyBoundException indicates that a version of this object allready exists. 
            // therefore, we delete it and proceed as if nothing happened
            ITrace trace = Pcd.getInstance().getTrace();
            trace.severe(trace.getLocation("Gl.Version"),
                    "VersionStorageManager#storeObjectVersion - object " + name + " allready exists in the stored versions repository. overwriting.", e);
            // An existing version is replaced, so only the latest state per object is kept.
            versionsFolder.destroySubcontext(objectKey);//delete existing stored version
            versionsFolder.createSubcontext(objectKey, attrsToBind); //store new version of the object
        }
    }
    
    /**
     * The owner and original location are always set; the binary stream only when an export
     * exists.
     */
    private IPcdAttributes createVersionAttributes(String name, Object ownerId, ByteArrayOutputStream serializedObject) {
        
        IPcdAttributes pcdAttrs = PcdObjectFactory.getInstance().createPcdAttributes();
        
        //add the owner
        pcdAttrs.put(PcdStoredObject.ATTR_OWNER_ID, ownerId);
        
        //add the original location
        pcdAttrs.put(PcdStoredObject.ATTR_ORIGINAL_LOCATION, name);
        
        if (serializedObject != null) {
            IPcdAttribute binaryAttribute = PcdObjectFactory.getInstance().createPcdAttribute(PcdAttributeValueType.BINARY_STREAM,PcdStoredObject.ATTR_SERIALIZED_OBJECT);
            // Stores a copy of the exported bytes, wrapped as a fresh stream.
            ByteArrayInputStream is = new ByteArrayInputStream(serializedObject.toByteArray());
            binaryAttribute.add(0, is);
            pcdAttrs.put(binaryAttribute);
        }
        
        return pcdAttrs;
        
    }
    
    /**
     * creates the PCD root context
     */
    private IPcdContext getPcdRoot() throws NamingException {
        
        Hashtable<String,Object> env = new Hashtable<String,Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        env.put(Context.SECURITY_PRINCIPAL, getServiceUser());
        // Requests the persistency aspect of the PCD context.
        env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
        InitialContext initCtx = new InitialContext(env);
        
        return (IPcdContext)initCtx.lookup("");
    }
    
    /**
     * returns the versions-repository folder , and creates it if it is not found 
     * @return the versions folder context
     * @throws NamingException
     */
    private IPcdContext getVersionsFolder() throws NamingException {
        // There is no synchronisation, so concurrent first calls may each look up or create the
        // folder.
        if (versionsFolderContext == null) {
            try {
                versionsFolderContext = (IPcdContext)getPcdRoot().lookup(VERSIONS_FOLDER_LOCATION);
            
            } catch(NameNotFoundException e) {
                createVersionsFolder();
                // Retries the lookup after creating the folder; if the lookup keeps failing this
                // would recurse without end.
                return getVersionsFolder();
            }
        }
        
        return versionsFolderContext;
    }
    
    private void createVersionsFolder() throws NamingException {
        // "application_data" belongs to the initial content of an installed portal; a fresh
        // database has none, and createSubcontext makes only the last level
        String base = VERSIONS_FOLDER_LOCATION.substring(0, VERSIONS_FOLDER_LOCATION.indexOf('/'));
        try {
            getPcdRoot().lookup(base);
        } catch (NameNotFoundException e) {
            getPcdRoot().createSubcontext(base, PcdObjectFactory.getInstance().createPcdAttributes());
        }
        IPcdAttributes attrs = PcdObjectFactory.getInstance().createPcdAttributes();
        getPcdRoot().createSubcontext(VERSIONS_FOLDER_LOCATION, attrs);
    }
    
    /**
     * 
     * converts the specified folder Name to the key under which the object is or should be in the versions folder.
     * the resulting key does not contain illegal characters.
     * @param name
     * @return the key in the versions folder
     */
    public String getObjectKey(String name) {
        
        //the PL factory converts the name to a short name, the remaining illegal chars are replaced
        String result = Pcd.getInstance().getPlFactory().convertNameToShortName(name, false);
        // After the short-name conversion, '+', '/' and '=' are replaced by '(', ')' and '~'. For
        // example "a/b=c" becomes "a)b~c" if the conversion leaves it unchanged.
        result = result.replace('+', '(');
        result = result.replace('/', ')');
        result = result.replace('=', '~');
        
        return result;
    }
    
    public void setOwner(String objectName, String ownerId) throws NamingException {
    	IPcdContext objCtx = (IPcdContext) getVersionsFolder().lookup(getObjectKey(objectName));
    	IPcdAttributes attrs = (IPcdAttributes)objCtx.getAttributes("");
    	 // Assumes the version has an owner attribute; without one this throws a
    	 // NullPointerException.
    	 IPcdAttribute ownerIdAttr = (IPcdAttribute)attrs.get(PcdStoredObject.ATTR_OWNER_ID);
    	 ownerIdAttr.clear();
    	 ownerIdAttr.add(ownerId);
    	 objCtx.modifyAttributes("",new ModificationItem[] {new ModificationItem(DirContext.REPLACE_ATTRIBUTE, ownerIdAttr)});
    }
    
    /**
     * Falls back to the configured system user name when the PCD reports no service user.
     */
    private Object getServiceUser() throws NamingException{
    	Object serviceUser =  Pcd.getInstance().getServiceUser();
    	if(serviceUser == null){
    		return GlConfiguration.getInstance().getSystemUserName();
    	}
    	return serviceUser;
    }
    
}
