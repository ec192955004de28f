/*
 * Registers the PCD permission hierarchy with an ACL factory, sets up root ACLs for the PCD and
 * personalization namespaces, and then activates ACL checking. Leaf permissions are registered
 * first and composite permissions that list them afterwards; then Pcd.Administrate is added to the
 * factory's owner permission. Under the service user, each root ACL is reused or created and the
 * everyone group is given an entry. initAclFactory must run before getAclFactory returns a factory
 * or getUpdatedPermissionName maps anything, and ACL failures are logged rather than thrown, so
 * activation still happens.
 */
package com.sap.tc.pcd.proxies;

import com.torberel.portal.acl.IAclFactory;
import com.torberel.portal.pcd.gl.Acl;
import com.torberel.portal.pcd.gl.IAclHandle;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdProtectable;
import com.torberel.portal.pcd.gl.admin.IPcdFactoryLoader;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class PcdFactoryLoader implements IPcdFactoryLoader {

    protected static final String PCD_PERMISSION_MODIFY_ATTRIBUTES = "PcdInternal.ModifyAttributes";
    protected static final String PCD_PERMISSION_GRANT_PERMISSIONS = "PcdInternal.GrantPermissions";
    /**
     * Pcd.Delete and Pcd.Create below each include their own internal permission.
     */
    protected static final String PCD_PERMISSION_DELETE_INTERNAL = "PcdInternal.Delete";
    protected static final String PCD_PERMISSION_CREATE_INTERNAL = "PcdInternal.Create";
    private static final String PCD_PERMISSION_ADMIN = "Pcd.Administrate";
    /**
     * Null until initAclFactory is called.
     */
    private IAclFactory aclFactory;
    /**
     * Maps deprecated permission names to their replacements and is rebuilt at the end of
     * initAclFactory.
     */
    private HashMap permissionMap = new HashMap();

    public IAclFactory getAclFactory() {
        return aclFactory;
    }


    public void initAclFactory(IAclFactory factory) {
        aclFactory = factory;
        // Read first because it is needed both for the owner's member list and for permissionMap.
        String ownerPermissionName = aclFactory.getOwnerPermissionName();

        // Register internal permissions needed for the implementation
        aclFactory.registerPermission(PCD_PERMISSION_GRANT_PERMISSIONS, null);
        aclFactory.registerPermission(PCD_PERMISSION_MODIFY_ATTRIBUTES, null);
        aclFactory.registerPermission(PCD_PERMISSION_DELETE_INTERNAL, null); // Implied by Pcd.Delete
        aclFactory.registerPermission(PCD_PERMISSION_CREATE_INTERNAL, null); // Implied by Pcd.Create

        // Basic permissions
        aclFactory.registerPermission("Pcd.ReadAttributes", null);
        aclFactory.registerPermission("Pcd.Lookup", null);
        aclFactory.registerPermission("Pcd.Use", null);

        java.util.Vector includedPermissions = new java.util.Vector();
        includedPermissions.add(PCD_PERMISSION_CREATE_INTERNAL);
        includedPermissions.add("Pcd.Lookup");
        // Member lists name permissions registered above; Pcd.Create lists the internal create
        // permission and Pcd.Lookup.
        aclFactory.registerPermission("Pcd.Create", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add(PCD_PERMISSION_DELETE_INTERNAL);
        includedPermissions.add("Pcd.Lookup");
        aclFactory.registerPermission("Pcd.Delete", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add(PCD_PERMISSION_MODIFY_ATTRIBUTES);
        includedPermissions.add("Pcd.ReadAttributes");
        aclFactory.registerPermission("Pcd.WriteAttributes", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Lookup");
        includedPermissions.add("Pcd.ReadAttributes");
        aclFactory.registerPermission("Pcd.Read", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Delete");
        includedPermissions.add("Pcd.Create");
        includedPermissions.add("Pcd.WriteAttributes");
        includedPermissions.add("Pcd.Read");
        // Pcd.Write's members in turn list internal create and delete, modify attributes, lookup
        // and read attributes, but neither Pcd.Use nor the internal grant permission.
        aclFactory.registerPermission("Pcd.Write", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add(PCD_PERMISSION_GRANT_PERMISSIONS);
        includedPermissions.add("Pcd.Write");
        aclFactory.registerPermission("Pcd.Grant", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Grant");
        // Chain: Pcd.Administrate lists Pcd.Grant, which lists Pcd.Write plus the internal grant
        // permission.
        aclFactory.registerPermission(PCD_PERMISSION_ADMIN, includedPermissions);

        // The owner permission includes the administrate permission
        includedPermissions = new java.util.Vector();
        includedPermissions.add(PCD_PERMISSION_ADMIN);
        // Adds a member to the existing owner permission instead of registering it anew.
        aclFactory.addPermissionMembers(ownerPermissionName, includedPermissions);

        // Composite permissions created from other permissions
        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Create");
        includedPermissions.add("Pcd.Read");
        includedPermissions.add("Pcd.WriteAttributes");
        aclFactory.registerPermission("Pcd.ReadWrite", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Create");
        includedPermissions.add("Pcd.Lookup");
        aclFactory.registerPermission("Pcd.StructureWrite", includedPermissions);

        includedPermissions = new java.util.Vector();
        includedPermissions.add("Pcd.Write");
        // Pcd.FullControl lists only Pcd.Write, not Pcd.Grant.
        aclFactory.registerPermission("Pcd.FullControl", includedPermissions);

        try {
            Object systemUser = null;
            systemUser = Pcd.getInstance().getServiceUser();
            // Without a service user no ACLs are created, but the permission map and activation
            // below still run.
            if (systemUser == null) {
                ITrace trace = Pcd.getInstance().getTrace();
                trace.severe(trace.getLocation("Gl.Admin"), "Could not get system user.");
            } // non-null system user
            else {
                Hashtable env = new Hashtable();
                env.put(javax.naming.Context.SECURITY_PRINCIPAL, systemUser);
                // The context is opened as the service user so the root ACL can be read or created
                // with that principal.
                IPcdContext pcdContext = Pcd.getInstance().getPcdObjectFactory().getInitialContext(env);
                IAclHandle aclHandle = pcdContext.getAclHandle();
                Acl acl = (Acl) aclHandle.getOwnAcl();
                // An existing root ACL is reused; otherwise a new one is created with the service
                // user.
                if (acl == null) {
                    acl = (Acl) aclHandle.createAcl(systemUser);
                }
                // Fetched here so the personalization block below has the group even when the root
                // ACL is null.
                Object everyoneGroup = Pcd.getInstance().getEveryoneGroup();

                if (acl != null) {
                    aclHandle.getAclForPermissionCheck();
                    try {
                        try {
                            everyoneGroup = Pcd.getInstance().getEveryoneGroup();
                            // Grants the everyone group Pcd.Use on the root, with both boolean
                            // flags passed as given.
                            acl.createAclEntry(systemUser, everyoneGroup, "Pcd.Use", true, false);
                        } catch (NamingException ex1) {
                            ITrace trace = Pcd.getInstance().getTrace();
                            trace.severe(trace.getLocation("Gl.Admin"), "Could not create initial ACEs. Exception: ", ex1);
                            // The rethrow is caught just below, so the failure is logged twice and
                            // initialization continues.
                            throw ex1;
                        }
                    } catch (NamingException ex) {
                        ITrace trace = Pcd.getInstance().getTrace();
                        trace.severe(trace.getLocation("Gl.Admin"), "Could not create initial ACEs. Exception: ", ex);
                    }
                } else {
                    ITrace trace = Pcd.getInstance().getTrace();
                    trace.severe(trace.getLocation("Gl.Admin"), "Could not create root ACL");
                }

                // A lookup failure jumps to the outer catch, which skips the rest of this block
                // but not the map setup and activation.
                IPcdProtectable persRootContext = (IPcdProtectable) new InitialContext(env).lookup("pcdpers:");
                aclHandle = persRootContext.getAclHandle();
                acl = (Acl) aclHandle.getOwnAcl();
                if (acl == null) {
                    acl = (Acl) aclHandle.createAcl(systemUser);
                }
                if (acl != null) {
                    aclHandle.getAclForPermissionCheck();
                    try {
                        // The personalization root grants the everyone group the literal
                        // permission name owner, not ownerPermissionName.
                        acl.createAclEntry(systemUser, everyoneGroup, "owner", true, false);
                    } catch (NamingException ex) {
                        ITrace trace = Pcd.getInstance().getTrace();
                        trace.severe(trace.getLocation("Gl.Admin"), "Could not create initial ACEs. Exception: ", ex);
                    }
                } else {
                    ITrace trace = Pcd.getInstance().getTrace();
                    trace.severe(trace.getLocation("Gl.Admin"), "Could not create root ACL for personalization");
                }
            }
        } catch (NamingException ex) {
            ITrace trace = Pcd.getInstance().getTrace();
            trace.severe(trace.getLocation("Gl.Admin"), "Could create initial ACLs.", ex);
        }

        permissionMap = new HashMap();
        // A request for Pcd.Administrate is redirected to the owner permission; any other name
        // maps to null.
        permissionMap.put(PCD_PERMISSION_ADMIN, ownerPermissionName);

        // Runs whether or not ACL creation succeeded.
        Pcd.getInstance().activateAcls();
    }


    /**
     * Returns null for any name not in permissionMap, including every name before initAclFactory
     * has run.
     */
    public String getUpdatedPermissionName(String deprecatedPermission) {
        return (String)permissionMap.get(deprecatedPermission);
    }
}
