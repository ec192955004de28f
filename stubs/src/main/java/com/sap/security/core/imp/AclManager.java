/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * Access control lists kept in memory. A principal is allowed a permission when an entry for it, or for a group or role it belongs to, grants that permission or one that contains it, and no such entry denies it; owners are allowed all.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.acl.IAcl;
import com.sap.security.api.acl.IAclEntry;
import com.sap.security.api.acl.IAclManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AclManager implements IAclManager {
    private final Map<String, Acl> acls = new HashMap<String, Acl>();
    /** Permission to the permissions it contains. */
    private final Map<String, Set<String>> permissions = new HashMap<String, Set<String>>();

    public synchronized IAcl createAcl(IPrincipal caller, String objectId) throws UMException {
        if (acls.containsKey(objectId)) {
            throw new UMException("ACL exists: " + objectId);
        }
        Acl acl = new Acl(objectId);
        acl.owners.add(caller.getUniqueID());
        acls.put(objectId, acl);
        return acl;
    }

    public synchronized IAcl getAcl(String objectId) {
        return acls.get(objectId);
    }

    public synchronized IAcl[] getAcls(String[] objectIds) {
        IAcl[] result = new IAcl[objectIds.length];
        for (int i = 0; i < objectIds.length; i++) {
            result[i] = acls.get(objectIds[i]);
        }
        return result;
    }

    public synchronized boolean removeAcl(IPrincipal caller, String objectId) throws UMException {
        Acl acl = acls.get(objectId);
        if (acl == null) {
            return false;
        }
        acl.checkOwner(caller);
        return acls.remove(objectId) != null;
    }

    public boolean removeAcl(IPrincipal caller, IAcl acl) throws UMException {
        return removeAcl(caller, acl.getObjectId());
    }

    public synchronized boolean removeAcls(IPrincipal caller, String[] objectIds) throws UMException {
        boolean removed = true;
        for (String objectId : objectIds) {
            removed &= removeAcl(caller, objectId);
        }
        return removed;
    }

    public synchronized boolean addPermission(String permission, List containedPermissions) {
        if (permissions.containsKey(permission)) {
            return false;
        }
        Set<String> contained = new LinkedHashSet<String>();
        if (containedPermissions != null) {
            for (Object each : containedPermissions) {
                contained.add((String) each);
            }
        }
        permissions.put(permission, contained);
        return true;
    }

    public synchronized boolean addPermissionMember(String permission, String member) throws UMException {
        Set<String> contained = permissions.get(permission);
        if (contained == null) {
            throw new UMException("No such permission: " + permission);
        }
        return contained.add(member);
    }

    public synchronized boolean removePermission(String permission) {
        return permissions.remove(permission) != null;
    }

    /**
     * The objectType argument is ignored and every defined permission is returned, whereas UME
     * lists the permissions of the given object type.
     */
    public synchronized List getPermissions(String objectType) {
        return new ArrayList<String>(permissions.keySet());
    }

    public synchronized boolean isAllowed(String objectId, IPrincipal principal, String permission) throws UMException {
        Acl acl = acls.get(objectId);
        return acl != null && acl.isAllowed(principal, permission);
    }

    public synchronized boolean isAllowed(String[] objectIds, IPrincipal principal, String permission) throws UMException {
        for (String objectId : objectIds) {
            if (!isAllowed(objectId, principal, permission)) {
                return false;
            }
        }
        return true;
    }

    public void logAclInfo(String objectId, String objectName, String comment) {
        com.sap.tc.logging.Location.getLocation("com.sap.security.core.acl")
            .infoT("ACL " + objectId + " (" + objectName + "): " + comment + " " + acls.get(objectId));
    }

    /** Whether a granted permission is the wanted one or contains it. */
    private synchronized boolean contains(String granted, String wanted, Set<String> seen) {
        if (granted.equals(wanted)) {
            return true;
        }
        Set<String> contained = permissions.get(granted);
        if (contained != null && seen.add(granted)) {
            for (String each : contained) {
                if (contains(each, wanted, seen)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The principal's own ID and those of the groups and roles it belongs to. */
    private static Set<String> identities(IPrincipal principal) {
        Set<String> ids = new LinkedHashSet<String>();
        ids.add(principal.getUniqueID());
        java.util.Iterator groups = principal instanceof IUser ? ((IUser) principal).getParentGroups(true)
            : principal instanceof IGroup ? ((IGroup) principal).getParentGroups(true) : null;
        java.util.Iterator roles = principal instanceof IUser ? ((IUser) principal).getRoles(true)
            : principal instanceof IGroup ? ((IGroup) principal).getRoles(true) : null;
        while (groups != null && groups.hasNext()) ids.add((String) groups.next());
        while (roles != null && roles.hasNext()) ids.add((String) roles.next());
        return ids;
    }

    class Acl implements IAcl {
        final String objectId;
        final List<String> owners = new ArrayList<String>();
        final List<IAclEntry> entries = new ArrayList<IAclEntry>();

        Acl(String objectId) {
            this.objectId = objectId;
        }

        void checkOwner(IPrincipal caller) throws UMException {
            if (!isOwner(caller)) {
                throw new UMException(caller.getUniqueID() + " does not own the ACL of " + objectId);
            }
        }

        public String getObjectId() {
            return objectId;
        }

        public boolean addOwner(IPrincipal caller, IPrincipal owner) throws UMException {
            synchronized (AclManager.this) {
                checkOwner(caller);
                return !owners.contains(owner.getUniqueID()) && owners.add(owner.getUniqueID());
            }
        }

        public boolean removeOwner(IPrincipal caller, IPrincipal owner) throws UMException {
            synchronized (AclManager.this) {
                checkOwner(caller);
                return owners.remove(owner.getUniqueID());
            }
        }

        public boolean isOwner(IPrincipal principal) {
            synchronized (AclManager.this) {
                for (String id : identities(principal)) {
                    if (owners.contains(id)) {
                        return true;
                    }
                }
                return false;
            }
        }

        public List getOwners() {
            synchronized (AclManager.this) {
                return new ArrayList<String>(owners);
            }
        }

        public IAclEntry createAclEntry(IPrincipal caller, final IPrincipal principal, final String permission,
                final boolean inherited) throws UMException {
            synchronized (AclManager.this) {
                checkOwner(caller);
                IAclEntry entry = new IAclEntry() {
                    public IPrincipal getPrincipal() { return principal; }
                    public String getPermission() { return permission; }
                    public boolean isAllowed(String wanted) {
                        return contains(permission, wanted, new LinkedHashSet<String>());
                    }
                    public boolean isInherited() { return inherited; }
                    public String toString() { return principal.getUniqueID() + " may " + permission; }
                };
                entries.add(entry);
                return entry;
            }
        }

        public boolean removeAclEntry(IPrincipal caller, IAclEntry entry) throws UMException {
            synchronized (AclManager.this) {
                checkOwner(caller);
                return entries.remove(entry);
            }
        }

        public void resetAcl(IPrincipal caller) throws UMException {
            synchronized (AclManager.this) {
                checkOwner(caller);
                entries.clear();
            }
        }

        public List getAclEntries() {
            synchronized (AclManager.this) {
                return new ArrayList<IAclEntry>(entries);
            }
        }

        public List getAclEntries(IPrincipal principal) {
            synchronized (AclManager.this) {
                List<IAclEntry> result = new ArrayList<IAclEntry>();
                for (IAclEntry entry : entries) {
                    if (entry.getPrincipal().getUniqueID().equals(principal.getUniqueID())) {
                        result.add(entry);
                    }
                }
                return result;
            }
        }

        public boolean isAllowed(IPrincipal principal, String permission) throws UMException {
            synchronized (AclManager.this) {
                if (isOwner(principal)) {
                    return true;
                }
                Set<String> ids = identities(principal);
                boolean granted = false;
                for (IAclEntry entry : entries) {
                    if (!ids.contains(entry.getPrincipal().getUniqueID())) {
                        continue;
                    }
                    if (entry.isAllowed(permission)) {
                        granted = true;
                    } else if (contains(entry.getPermission(), permission, new LinkedHashSet<String>())) {
                        return false;
                    }
                }
                return granted;
            }
        }

        public boolean hasPermission(IPrincipal principal, String permission) throws UMException {
            return isAllowed(principal, permission);
        }

        public IAcl prepare() {
            return this;
        }

        public void commit() {
        }

        public String toString() {
            return "owners " + owners + ", entries " + entries;
        }
    }
}
