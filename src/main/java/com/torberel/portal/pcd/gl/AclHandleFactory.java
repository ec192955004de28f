package com.torberel.portal.pcd.gl;

import com.torberel.portal.acl.IAclFactory;
import com.torberel.portal.acl.IAclManager;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.softcache.ISoftCache;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * A AclHandleFactory creates <code>AclHandle</code>s. It is used by the
 * Pcd Service only.
 * @see AclHandle
 * @see IAclEntry
 * */
public class AclHandleFactory {
	private static String MESSAGE_ACLHANDLE_REMOVED = "Pcd.AclHandleRemoved";
	private static String CACHE_APPLICATION_ID_ACL = "acl_handles";
    /**
     * Single shared instance; aclHandleCache stays null until init() runs, so every cache-using
     * method throws NullPointerException before init() or after shutdown().
     */
    private static final AclHandleFactory INSTANCE = new AclHandleFactory();
    /**
     * usual factory method to get the single instance of the factory
     */
    public static AclHandleFactory getInstance() {
        return INSTANCE;
    }

    private ISoftCache aclHandleCache;

    private IAclManager serviceAclManager = null;
    
    private AclHandleFactory() {
    }

    /**
     * factory method to get AclHandles. This method is part of the internal Pcd API
     * and used in the context of the PcdService only
     */    
    public synchronized AclHandle getAclHandle(String idForAclHandle, PcdPersObject acledObject) {
        // Synchronized so two callers asking for the same id cannot each create and cache a
        // separate AclHandle; the first one created wins and later callers get it back.
        AclHandle aclHandle = (AclHandle) aclHandleCache.get(idForAclHandle);
        if (aclHandle == null) {
            aclHandle = new AclHandle(idForAclHandle, acledObject); 
            aclHandleCache.put(idForAclHandle, aclHandle);
        }
        return aclHandle;
    }

    /**
     * get the AclHandle for the given <code>aclId</code>. This method is part of the internal Pcd API
     * and used in the context of the PcdService only
     */    
    public AclHandle getAclHandle(String aclId) {
        // Only reads the cache and never creates; returns null when the handle was never cached or
        // has been evicted or removed.
        return (AclHandle)aclHandleCache.get(aclId);
    }

    /**
     * remove an AclHandle from this factory. This method is part of the internal Pcd API
     * and used in the context of the PcdService only
     */    
    public void removeAclHandle(String aclId) {
        aclHandleCache.remove(aclId);
        // The removal is announced under the fixed message "Pcd.AclHandleRemoved" with type 0,
        // while createNotification below always uses type 1 with a caller-chosen message.
        aclHandleCache.createNotification(0, aclId, MESSAGE_ACLHANDLE_REMOVED);
    }
    
    public void createNotification(String aclId, String message) {
        aclHandleCache.createNotification(1, aclId, message);
    }

    public IAclManager getAclManager() {
        // Lazily resolved and cached once found; if the ACL factory is not yet available, null is
        // returned and the lookup is retried on the next call.
        if (serviceAclManager == null) {
            IAclFactory aclFac = Pcd.getInstance().getAclFactory();
            if (aclFac != null)
                serviceAclManager = aclFac.getAclManager();
        }
        return serviceAclManager;
    }
    
    public void init() {
        aclHandleCache = Pcd.getInstance().getCacheAdmin().getNewSoftCachesInstance(CACHE_APPLICATION_ID_ACL).getCache("AclHandles", true);
    }
    
    public void shutdown() {
        aclHandleCache = null;
    }    
    
    protected boolean hasPermission(String permTestPath, Object user, String permission, String runtimePermission)  throws NamingException {
        String path = permTestPath;
        String fullPermTestPath = permTestPath;
        // Both forms are kept: the bare path builds the PCD name, and the "pcd:"-prefixed form is
        // the id source. Example: "a/b" gives path "a/b" and full path "pcd:a/b".
        if( path.startsWith("pcd:")) {
            path = path.substring("pcd:".length());
        } else {
            fullPermTestPath = "pcd:" + permTestPath;
        }
          
        IPcdName name = Pcd.getInstance().getPcdUtils().getPcdNameFactory().createPcdName(path);
        String fullRuntimePermTestPath = runtimePermission;
        // A null runtime permission stays null; it is only read later for the Pcd.Use check.
        if (fullRuntimePermTestPath != null  && !fullRuntimePermTestPath.startsWith("pcd:")) {
            fullRuntimePermTestPath = "pcd:" + runtimePermission;
        }
        boolean ret = hasPermissionInt(name, fullPermTestPath, user, permission, fullRuntimePermTestPath);
          
        if (Pcd.getInstance().getTrace().levelIsActive(4, Pcd.getInstance().getAclLocation())) {
            if (ret == true)
                Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAclLocation(), "HasPermission check authenticated permission:" + permission+" for PCD path"+fullPermTestPath);
                else
                Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAclLocation(), "HasPermission check failed on permission:" + permission+" for PCD path"+fullPermTestPath);
        } 
        
        return ret;  
    }
      
    /**
     * Walks up the name one component per call until a cached handle or a stored ACL decides, and
     * denies at the root. The ACL manager is obtained through getAclManager().
     */
    private boolean hasPermissionInt(Name name, String permTestPath, Object user, String permission, String runtimePermissionPath) throws com.torberel.portal.acl.AclImplementationException {
        if( name.isEmpty() ) {
            Pcd.getInstance().getTrace().message(3, Pcd.getInstance().getAclLocation(), "HasPermission check failed - reached PCD root");
            return false;
        } 

        PlFactory plf = Pcd.getInstance().getPlFactory();
        String aclId = plf.convertNameToShortName(permTestPath, false);
        AclHandle aclHandle = (AclHandle) aclHandleCache.get(aclId);
        
        if( aclHandle != null) {
            // A cached handle decides alone, without consulting the ACL manager or any parent.
            return aclHandle.isAllowed(user, permission);
        } else {
            // Permission Pcd.Use is checked only against the internal ACL of the
            // runtime permission path, without walking up the hierarchy.
            if(permission.equals("Pcd.Use")) {
                aclId = plf.convertNameToShortName(runtimePermissionPath, false);
                // Pcd.Use looks up the "<id>.Internal" ACL of the runtime path; a missing internal
                // ACL denies instead of falling back to a parent.
                com.torberel.portal.acl.IAcl intACL = getAclManager().getAcl(createInternalAclId(aclId));
                if( intACL != null) {
                    if(intACL.isAllowed(user, permission)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {           
                com.torberel.portal.acl.IAcl acl = getAclManager().getAcl(aclId);
                if( acl != null) {
                    if(acl.isAllowed(user, permission)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Drops the last component, e.g. "a/b/c" becomes "a/b", and recomputes the
                    // "pcd:" path from it for the next lookup.
                    name = name.getPrefix(name.size() - 1);
                    return hasPermissionInt(name, "pcd:" + name.toString(), user, permission, runtimePermissionPath);
                }
            }
        }
    }
     
    private String createInternalAclId(String anObjectId) {
        return new StringBuffer(500).append(anObjectId).append(".Internal").toString();
    }
}
