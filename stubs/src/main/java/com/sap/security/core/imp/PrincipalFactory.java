/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * The in-memory store behind all factories of UMFactory: users, accounts, groups, roles, service users; tells registered listeners of changes.
 * Built-in groups (data source SUPER_GROUPS_DATASOURCE): EVERYONE holds every user, "Anonymous Users" the anonymous user(s).
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.NoSuchGroupException;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.PrincipalListener;
import com.sap.security.api.UserListener;
import com.sap.security.api.GroupListener;
import com.sap.security.api.RoleListener;
import com.sap.security.api.UMException;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.sap.security.core.logon.imp.AnonymousUser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrincipalFactory implements IPrincipalFactory, IUserFactory, IGroupFactory, IRoleFactory,
        IUserAccountFactory, IServiceUserFactory {
    static final String DATASOURCE = "PRIVATE_DATASOURCE";
    private static final PrincipalFactory INSTANCE = new PrincipalFactory();

    private final Map<String, AbstractWrapper> principals = new LinkedHashMap<String, AbstractWrapper>();
    /** Parent (group or role) ID to the IDs of its direct members. */
    private final Map<String, Set<String>> members = new LinkedHashMap<String, Set<String>>();
    private final Set<String> serviceUsers = new LinkedHashSet<String>();
    /** Listener to its mask, for principal, user, group and role listeners. */
    private final Map<Object, Integer> listeners = new LinkedHashMap<Object, Integer>();
    private final Map<Object, Integer> userListeners = new LinkedHashMap<Object, Integer>();
    private final Map<Object, Integer> groupListeners = new LinkedHashMap<Object, Integer>();
    private final Map<Object, Integer> roleListeners = new LinkedHashMap<Object, Integer>();
    /** The built-in group every user belongs to. */
    static final String EVERYONE = "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE";
    /** The built-in group the anonymous user(s) belong to. */
    static final String ANONYMOUS_USERS = "GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users";

    {
        principals.put(EVERYONE, new Group(this, "SUPER_GROUPS_DATASOURCE", "EVERYONE"));
        principals.put(ANONYMOUS_USERS, new Group(this, "SUPER_GROUPS_DATASOURCE", "Anonymous Users"));
    }

    public static PrincipalFactory getInstance() {
        return INSTANCE;
    }

    String id(String type, String uniqueName) {
        return type + "." + DATASOURCE + "." + uniqueName;
    }

    /** Splits a unique ID into its type, data source and name; a malformed ID is refused. */
    public String[] getPrincipalIdParts(String uniqueId) throws UMException {
        String[] parts = uniqueId == null ? new String[0] : uniqueId.split("\\.", 3);
        if (parts.length != 3) {
            throw new UMException("Not a unique ID: " + uniqueId);
        }
        return parts;
    }

    synchronized void commit(AbstractWrapper principal) {
        boolean added = principals.put(principal.getUniqueID(), principal) == null;
        fire(added ? PrincipalListener.INFORM_ON_OBJECT_ADDED : PrincipalListener.INFORM_ON_OBJECT_EDITED,
            principal.getUniqueID(), null);
    }

    synchronized void assign(String parentId, String memberId, boolean add) {
        Set<String> set = members.get(parentId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            members.put(parentId, set);
        }
        if (add ? set.add(memberId) : set.remove(memberId)) {
            fire(add ? PrincipalListener.INFORM_ON_OBJECT_ASSIGNED : PrincipalListener.INFORM_ON_OBJECT_UNASSIGNED,
                memberId, parentId);
        }
    }

    /** The IDs of the members of a group or role, of the given type (null: all), through nested groups if recursive. */
    synchronized List<String> members(String parentId, String type, boolean recursive) {
        Set<String> result = new LinkedHashSet<String>();
        collect(parentId, recursive, result, true);
        return filter(result, type);
    }

    /** The IDs of the groups or roles a principal belongs to, through its parent groups if recursive. */
    synchronized List<String> parents(String memberId, String type, boolean recursive) {
        Set<String> result = new LinkedHashSet<String>();
        collect(memberId, recursive, result, false);
        return filter(result, type);
    }

    private void collect(String id, boolean recursive, Set<String> result, boolean down) {
        List<String> next = new ArrayList<String>();
        if (down) {
            if (members.containsKey(id)) {
                next.addAll(members.get(id));
            }
            if (id.equals(EVERYONE)) {
                next.addAll(filter(principals.keySet(), "USER"));
            }
            if (id.equals(ANONYMOUS_USERS)) {
                for (String user : filter(principals.keySet(), "USER")) {
                    if (AnonymousUser.getInstance().isAnonymousUser(user)) next.add(user);
                }
            }
        } else {
            if (id.startsWith("USER.")) {
                next.add(EVERYONE);
            }
            if (AnonymousUser.getInstance().isAnonymousUser(id)) {
                next.add(ANONYMOUS_USERS);
            }
            for (Map.Entry<String, Set<String>> entry : members.entrySet()) {
                if (entry.getValue().contains(id)) {
                    next.add(entry.getKey());
                }
            }
        }
        for (String each : next) {
            if (result.add(each) && recursive && each.startsWith("GRUP")) {
                collect(each, true, result, down);
            }
        }
    }

    private static List<String> filter(Set<String> ids, String type) {
        List<String> result = new ArrayList<String>();
        for (String id : ids) {
            if (type == null || id.startsWith(type + ".")) {
                result.add(id);
            }
        }
        return result;
    }

    /** Tells the listeners whose mask asks for it of an event (PrincipalListener's INFORM_ON_* bits) on a principal. */
    private synchronized void fire(int event, String id, String target) {
        try {
            for (Map.Entry<Object, Integer> entry : new LinkedHashMap<Object, Integer>(listeners).entrySet()) {
                PrincipalListener listener = (PrincipalListener) entry.getKey();
                if ((entry.getValue().intValue() & event) == 0) {
                    continue;
                }
                switch (event) {
                    case PrincipalListener.INFORM_ON_OBJECT_ADDED: listener.objectAdded(id); break;
                    case PrincipalListener.INFORM_ON_OBJECT_REMOVED: listener.objectRemoved(id); break;
                    case PrincipalListener.INFORM_ON_OBJECT_EDITED: listener.objectEdited(id); break;
                    case PrincipalListener.INFORM_ON_OBJECT_ASSIGNED: listener.objectAssigned(id, target); break;
                    default: listener.objectUnAssigned(id, target);
                }
            }
            String subject = target == null ? id : target;
            boolean added = event == PrincipalListener.INFORM_ON_OBJECT_ADDED;
            boolean removed = event == PrincipalListener.INFORM_ON_OBJECT_REMOVED;
            boolean assigned = event == PrincipalListener.INFORM_ON_OBJECT_ASSIGNED;
            // the bit of a (un)assignment: user members 4 and 8, group members 16 and 32
            int bit = target == null ? (added ? 1 : removed ? 2 : 0)
                : (id.startsWith("GRUP") ? 16 : 4) * (assigned ? 1 : 2);
            if (subject.startsWith("USER")) {
                for (Map.Entry<Object, Integer> entry : new LinkedHashMap<Object, Integer>(userListeners).entrySet()) {
                    if ((entry.getValue().intValue() & bit) != 0 && target == null) {
                        if (added) ((UserListener) entry.getKey()).userAdded(id);
                        else ((UserListener) entry.getKey()).userRemoved(id);
                    }
                }
            } else if (subject.startsWith("GRUP")) {
                for (Map.Entry<Object, Integer> entry : new LinkedHashMap<Object, Integer>(groupListeners).entrySet()) {
                    GroupListener listener = (GroupListener) entry.getKey();
                    if ((entry.getValue().intValue() & bit) == 0) continue;
                    if (bit == 1) listener.groupAdded(id);
                    else if (bit == 2) listener.groupRemoved(id);
                    else if (bit == 4) listener.userAssigned(target, id);
                    else if (bit == 8) listener.userUnAssigned(target, id);
                    else if (bit == 16) listener.groupAssigned(target, id);
                    else listener.groupUnAssigned(target, id);
                }
            } else if (subject.startsWith("ROLE")) {
                for (Map.Entry<Object, Integer> entry : new LinkedHashMap<Object, Integer>(roleListeners).entrySet()) {
                    RoleListener listener = (RoleListener) entry.getKey();
                    if ((entry.getValue().intValue() & bit) == 0) continue;
                    if (bit == 1) listener.roleAdded(id);
                    else if (bit == 2) listener.roleRemoved(id);
                    else if (bit == 4) listener.userAssigned(target, id);
                    else if (bit == 8) listener.userUnAssigned(target, id);
                    else if (bit == 16) listener.groupAssigned(target, id);
                    else listener.groupUnAssigned(target, id);
                }
            }
        } catch (UMException e) {
            // a listener's failure does not undo the change
        }
    }

    private synchronized AbstractWrapper get(String uniqueId, String type) throws UMException {
        AbstractWrapper principal = principals.get(uniqueId);
        if (principal == null || (type != null && !uniqueId.startsWith(type + "."))) {
            if ("USER".equals(type)) throw new NoSuchUserException("No such user: " + uniqueId);
            if ("GRUP".equals(type)) throw new NoSuchGroupException("No such group: " + uniqueId);
            if ("ROLE".equals(type)) throw new NoSuchRoleException("No such role: " + uniqueId);
            throw new NoSuchPrincipalException("No such principal: " + uniqueId);
        }
        return principal;
    }

    private synchronized void delete(String uniqueId, String type) throws UMException {
        get(uniqueId, type);
        principals.remove(uniqueId);
        members.remove(uniqueId);
        for (Set<String> set : members.values()) {
            set.remove(uniqueId);
        }
        serviceUsers.remove(uniqueId);
        fire(PrincipalListener.INFORM_ON_OBJECT_REMOVED, uniqueId, null);
    }

    private synchronized ISearchResult search(PrincipalSearchFilter filter, String type) {
        List<String> found = new ArrayList<String>();
        for (AbstractWrapper principal : principals.values()) {
            if (principal.getUniqueID().startsWith(type + ".") && filter.matches(principal)) {
                found.add(principal.getUniqueID());
            }
        }
        return new SearchResult(found);
    }

    // principals

    public IPrincipal getPrincipal(String uniqueId) throws UMException {
        return get(uniqueId, null);
    }

    public IPrincipal getPrincipal(String uniqueId, AttributeList attributes) throws UMException {
        // The attribute list is ignored in this stub and the whole stored principal comes back. In
        // UME, the list names the attributes to populate.
        return get(uniqueId, null);
    }

    /** The type's interface name, as callers compare it: IUser, IUserAccount, IGroup or IRole. */
    public String getPrincipalType(String uniqueId) throws UMException {
        String type = getPrincipalIdParts(uniqueId)[0];
        return "USER".equals(type) ? "IUser" : "UACC".equals(type) ? "IUserAccount"
            : "GRUP".equals(type) ? "IGroup" : "ROLE".equals(type) ? "IRole" : type;
    }

    /**
     * notifyAfterPhysicalCommitCompleted is ignored in this stub: listeners are called at once,
     * inside the call that made the change. In UME, the flag chooses whether they are told only
     * after the physical commit.
     */
    public synchronized void registerListener(PrincipalListener listener, int modifier, boolean notifyAfterPhysicalCommitCompleted) {
        register(listeners, listener, modifier);
    }

    public synchronized void unregisterListener(PrincipalListener listener) {
        listeners.remove(listener);
    }

    public synchronized void registerListener(UserListener listener, int modifier) {
        register(userListeners, listener, modifier);
    }

    public synchronized void unregisterListener(UserListener listener) {
        userListeners.remove(listener);
    }

    public synchronized void registerListener(GroupListener listener, int modifier) {
        register(groupListeners, listener, modifier);
    }

    public synchronized void unregisterListener(GroupListener listener) {
        groupListeners.remove(listener);
    }

    public synchronized void registerListener(RoleListener listener, int modifier) {
        register(roleListeners, listener, modifier);
    }

    public synchronized void unregisterListener(RoleListener listener) {
        roleListeners.remove(listener);
    }

    private static void register(Map<Object, Integer> map, Object listener, int modifier) {
        Integer old = map.get(listener);
        map.put(listener, Integer.valueOf(modifier | (old == null ? 0 : old.intValue())));
    }

    // users

    public IUser getUser(String uniqueId) throws UMException {
        return (IUser) get(uniqueId, "USER");
    }

    public IUser getUser(String uniqueId, AttributeList attributes) throws UMException {
        return getUser(uniqueId);
    }

    public IUser getUserByUniqueName(String uniqueName) throws UMException {
        return getUser(id("USER", uniqueName));
    }

    public IUser getUserByLogonID(String logonId) throws UMException {
        return getUserAccountByLogonId(logonId).getAssignedUser();
    }

    public IUserMaint getMutableUser(String uniqueId) throws UMException {
        return (IUserMaint) getUser(uniqueId);
    }

    public IUserMaint newUser(String uniqueName) throws UMException {
        if (principals.containsKey(id("USER", uniqueName))) {
            throw new UMException("User already exists: " + uniqueName);
        }
        return new User(this, uniqueName);
    }

    public void deleteUser(String uniqueId) throws UMException {
        delete(uniqueId, "USER");
    }

    public IUserSearchFilter getUserSearchFilter() {
        return new PrincipalSearchFilter();
    }

    public ISearchResult searchUsers(IUserSearchFilter filter) {
        return search((PrincipalSearchFilter) filter, "USER");
    }

    public synchronized ISearchResult searchUsers(IUserSearchFilter userFilter, IUserAccountSearchFilter accountFilter) throws UMException {
        List<String> found = new ArrayList<String>();
        for (Iterator it = search((PrincipalSearchFilter) accountFilter, "UACC"); it.hasNext();) {
            String user = ((UserAccount) principals.get(it.next())).getAssignedUser().getUniqueID();
            if (((PrincipalSearchFilter) userFilter).matches(principals.get(user))) {
                found.add(user);
            }
        }
        return new SearchResult(found);
    }

    // accounts

    public IUserAccount getUserAccount(String uniqueId, AttributeList attributes) throws UMException {
        return (IUserAccount) get(uniqueId, "UACC");
    }

    public IUserAccount getUserAccount(String uniqueId) throws UMException {
        return (IUserAccount) get(uniqueId, "UACC");
    }

    public IUserAccount getUserAccountByLogonId(String logonId) throws UMException {
        return (IUserAccount) get(id("UACC", logonId), "UACC");
    }

    public synchronized IUserAccount[] getUserAccounts(String uniqueIdOfUser) throws UMException {
        List<IUserAccount> result = new ArrayList<IUserAccount>();
        for (AbstractWrapper principal : principals.values()) {
            if (principal instanceof UserAccount
                && ((UserAccount) principal).getAssignedUser().getUniqueID().equals(uniqueIdOfUser)) {
                result.add((IUserAccount) principal);
            }
        }
        return result.toArray(new IUserAccount[result.size()]);
    }

    public IUserAccount newUserAccount(String logonId) throws UMException {
        if (principals.containsKey(id("UACC", logonId))) {
            throw new UMException("Account already exists: " + logonId);
        }
        return new UserAccount(this, logonId);
    }

    public IUserAccount newUserAccount(String logonId, String uniqueIdOfUser) throws UMException {
        IUserAccount account = newUserAccount(logonId);
        account.setAttribute(AbstractWrapper.NAMESPACE, "assignedUserId", new String[] {uniqueIdOfUser});
        return account;
    }

    public void deleteUserAccount(String uniqueId) throws UMException {
        delete(uniqueId, "UACC");
    }

    public IUserAccountSearchFilter getUserAccountSearchFilter() {
        return new PrincipalSearchFilter();
    }

    public ISearchResult search(IUserAccountSearchFilter filter) {
        return search((PrincipalSearchFilter) filter, "UACC");
    }

    // groups

    public IGroup getGroup(String uniqueId) throws UMException {
        return (IGroup) get(uniqueId, "GRUP");
    }

    public IGroup getGroup(String uniqueId, AttributeList attributes) throws UMException {
        return getGroup(uniqueId);
    }

    public IGroup getGroupByUniqueName(String uniqueName) throws UMException {
        String builtIn = "GRUP.SUPER_GROUPS_DATASOURCE." + uniqueName;
        return getGroup(principals.containsKey(builtIn) ? builtIn : id("GRUP", uniqueName));
    }

    public IGroup getMutableGroup(String uniqueId) throws UMException {
        return getGroup(uniqueId);
    }

    public IGroup newGroup(String uniqueName) throws UMException {
        if (principals.containsKey(id("GRUP", uniqueName))) {
            throw new UMException("Group already exists: " + uniqueName);
        }
        return new Group(this, uniqueName);
    }

    public void deleteGroup(String uniqueId) throws UMException {
        delete(uniqueId, "GRUP");
    }

    public IGroupSearchFilter getGroupSearchFilter() {
        return new PrincipalSearchFilter();
    }

    public ISearchResult searchGroups(IGroupSearchFilter filter) {
        return search((PrincipalSearchFilter) filter, "GRUP");
    }

    // roles

    public IRole getRole(String uniqueId) throws UMException {
        return (IRole) get(uniqueId, "ROLE");
    }

    public IRole getRole(String uniqueId, AttributeList attributes) throws UMException {
        return getRole(uniqueId);
    }

    public IRole getRoleByUniqueName(String uniqueName) throws UMException {
        return getRole(id("ROLE", uniqueName));
    }

    public IRole getMutableRole(String uniqueId) throws UMException {
        return getRole(uniqueId);
    }

    public IRole newRole(String uniqueName) throws UMException {
        if (principals.containsKey(id("ROLE", uniqueName))) {
            throw new UMException("Role already exists: " + uniqueName);
        }
        return new Role(this, uniqueName);
    }

    public void deleteRole(String uniqueId) throws UMException {
        delete(uniqueId, "ROLE");
    }

    public IRoleSearchFilter getRoleSearchFilter() {
        return new PrincipalSearchFilter();
    }

    public ISearchResult searchRoles(IRoleSearchFilter filter) {
        return search((PrincipalSearchFilter) filter, "ROLE");
    }

    // service users: created on first use

    public IUser getServiceUser(String name) throws UMException {
        return getServiceUser(name, false);
    }

    /**
     * checkCaller is ignored in this stub, so no caller check is made as UME does when it is true.
     * A missing service user is created rather than refused.
     */
    public synchronized IUser getServiceUser(String name, boolean checkCaller) throws UMException {
        if (!principals.containsKey(id("USER", name))) {
            createServiceUser(name);
        }
        return getUserByUniqueName(name);
    }

    public synchronized void createServiceUser(String name) throws UMException {
        newUser(name).commit();
        serviceUsers.add(id("USER", name));
    }

    public synchronized boolean isServiceUser(IUser user) {
        return user != null && serviceUsers.contains(user.getUniqueID());
    }
}
