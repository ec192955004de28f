package com.torberel.portal.security.usermanagement;

import com.sap.util.monitor.jarm.IMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * LDAP access through JNDI. The int type argument (0, 1 or 2) selects which filter, root, primary
 * key and attribute map of dataSource are used.
 */
public class UserPersistenceJNDI implements IUserPersistence
{
    private static final Logger logger = new Logger(1, "UserPersistenceJNDI");

    private void updateRoleContextForPrincipal(InitialDirContext roleContext, WPDataBag roleBag, Collection unassignedRoles, String uid, int type) throws CommunicationException, NoInitialContextException, UserManagementException
    {
        SearchControls searchControls = new SearchControls();
        // Scope 2 is SearchControls.SUBTREE_SCOPE; time and count limits come from the adapter
        // configuration.
        searchControls.setSearchScope(2);
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        String filter = null;
        String physicalAttribute = null;
        String roleDN = null;
        String extUid = null;
        if(type == 1)
            extUid = (new StringBuffer()).append("gid:").append(uid).toString();
        else
            extUid = uid;
        if(extUid == null)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" user ").append(uid).append(" not found ").toString(), 0, "updateRoleContext");
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" no roles updated for user/group").append(uid).toString(), 0, "updateRoleContext");
            return;
        }
        // The role member attribute is configurable per data source; "uniquemember" is used when
        // the logical "roles" key is not mapped.
        physicalAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if(physicalAttribute == null)
            physicalAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        try
        {
            filter = buildRoleSearchFilterFromAssignment(roleBag, unassignedRoles, uid, type);
            if(filter == null)
            {
                logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append("no roles to update").toString(), 2, "updateRoleContext");
                return;
            }
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append("role access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(2)).toString(), 2, "readRoleContext");
            String assignedRoles[] = roleBag.getGroupNames();
            HashSet listAssignedRole = new HashSet();
            for(int i = 0; i < assignedRoles.length; i++)
                listAssignedRole.add(assignedRoles[i]);

            // This first pass only finds which assigned roles already exist; whatever is left in
            // listAssignedRole afterwards gets created.
            for(NamingEnumeration answers = roleContext.search("", filter, searchControls); answers.hasMore();)
            {
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                // The role name is the text after the first "=", so "cn=admins" gives "admins".
                // This only matches the bag's names when the result name is a single RDN relative
                // to the search base.
                String roleName = roleDN.substring(roleDN.indexOf("=") + 1);
                if(listAssignedRole.contains(roleName))
                    listAssignedRole.remove(roleName);
            }

            for(Iterator itToCreate = listAssignedRole.iterator(); itToCreate.hasNext();)
            {
                String roleToCreate = (String)itToCreate.next();
                roleDN = createEntry(roleContext, roleToCreate, 2);
                if(roleDN != null)
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Role ").append(roleToCreate).append(" created").toString(), 2, "updateRoleContext");
                else
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Role ").append(roleToCreate).append(" not created").toString(), 0, "updateRoleContext");
            }

            // The search is run a second time so that roles created in the loop above are also
            // updated. Moving this before the creation loop would leave new roles without the
            // member.
            for(NamingEnumeration answers = roleContext.search("", filter, searchControls); answers.hasMore();)
            {
                boolean found = false;
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                String roleName = roleDN.substring(roleDN.indexOf("=") + 1);
                Attribute oneAttribute = sr.getAttributes().get(physicalAttribute);
                String values[] = getAttributeValues(oneAttribute);
                found = false;
                // Entries for which getAttributeValues returns null are not modified.
                if(values != null)
                {
                    for(int i = 0; i < values.length; i++)
                        if(values[i].equalsIgnoreCase(extUid))
                            found = true;

                    BasicAttribute newAttribute = new BasicAttribute(physicalAttribute);
                    int i = 0;
                    // The member list is rebuilt rather than edited. Every other value is kept;
                    // extUid is kept only if this role is not being unassigned.
                    do
                    {
                        if(i >= values.length)
                            break;
                        String currentUserDN = values[i];
                        if(!currentUserDN.equalsIgnoreCase(extUid))
                            newAttribute.add(values[i]);
                        else
                        if(!unassignedRoles.contains(roleName))
                            newAttribute.add(values[i]);
                        i++;
                    } while(true);
                    // extUid is added only when it was absent and the role is not in
                    // unassignedRoles, so it is never stored twice.
                    if(!found)
                        if(!unassignedRoles.contains(roleName))
                            newAttribute.add(extUid);
                    ModificationItem mods[] = new ModificationItem[1];
                    // Mode 2 is DirContext.REPLACE_ATTRIBUTE, so the whole member attribute is
                    // overwritten with newAttribute.
                    mods[0] = new ModificationItem(2, newAttribute);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" updating role dn ").append(roleDN).append(", Attribute: ").append(physicalAttribute).toString(), 2, "updateRoleContext");
                    roleContext.modifyAttributes(roleDN, mods);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" update successful for role dn ").append(roleDN).toString(), 2, "updateRoleContext");
                }
            }

            return;
        }
        catch(NoInitialContextException nice)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(nice).toString(), 0, "updateRoleContext");
            throw nice;
        }
        catch(CommunicationException ce)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(ce).toString(), 0, "updateRoleContext");
            throw ce;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString(), 0, "updateRoleContext");
        }
    }

    private void updateRoleContextForRole(InitialDirContext groupContext, InitialDirContext roleContext, String roleID, Collection assignedUsers, Collection unassignedUsers, Collection assignedGroups, Collection unassignedGroups, String roleDescription)
        throws CommunicationException, NoInitialContextException, UserManagementException
    {
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(2);
        String filter = null;
        String physicalAttribute = null;
        String roleDN = null;
        NamingEnumeration answers = null;
        // Null lists become empty sets so the removeAll and iterator calls below need no null
        // checks.
        if(assignedUsers == null)
            assignedUsers = new HashSet();
        if(assignedGroups == null)
            assignedGroups = new HashSet();
        if(unassignedUsers == null)
            unassignedUsers = new HashSet();
        if(unassignedGroups == null)
            unassignedGroups = new HashSet();
        physicalAttribute = (String)dataSource.getAttributeMap(2).get(LOGICAL_ROLES_ATTRIBUTE);
        if(physicalAttribute == null)
            physicalAttribute = DEFAULT_PHYSICAL_ROLES_ATTRIBUTE;
        try
        {
            filter = buildBasicSearchFilter(roleID, 2);
            if(filter == null)
            {
                logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" no roles to update ").toString(), 2, "updateRoleContext");
                return;
            }
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" role access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(2)).toString(), 2, "readRoleContext");
            // Groups are compared as DNs here, so both group lists are converted before the set
            // arithmetic.
            assignedGroups = convertNamesToDNs(groupContext, assignedGroups, 1);
            unassignedGroups = convertNamesToDNs(groupContext, unassignedGroups, 1);
            answers = roleContext.search("", filter, searchControls);
            // Only the first search hit is updated. If nothing matches, no entry is modified and
            // the method returns normally.
            if(answers.hasMore())
            {
                SearchResult sr = (SearchResult)answers.next();
                roleDN = sr.getName();
                Attribute oneAttribute = sr.getAttributes().get(physicalAttribute);
                String values[] = getAttributeValues(oneAttribute);
                Collection existingValuesList = new HashSet();
                for(int i = 0; i < values.length; i++)
                    existingValuesList.add(values[i]);

                // Set arithmetic on member values. Example: existing {a,b}, assign {b,c}, unassign
                // {a,c}. Assign shrinks to {c}, unassign to {a}, and the result is {b,c}. The
                // caller's collections are modified in place.
                assignedUsers.removeAll(existingValuesList);
                assignedGroups.removeAll(existingValuesList);
                unassignedUsers.removeAll(assignedUsers);
                unassignedGroups.removeAll(assignedGroups);
                Iterator itAssignedUsers = assignedUsers.iterator();
                while(itAssignedUsers.hasNext()) 
                    existingValuesList.add(itAssignedUsers.next());
                Iterator itAssignedGroups = assignedGroups.iterator();
                while(itAssignedGroups.hasNext()) 
                    existingValuesList.add(itAssignedGroups.next());
                existingValuesList.removeAll(unassignedUsers);
                existingValuesList.removeAll(unassignedGroups);
                BasicAttribute newAttribute = new BasicAttribute(physicalAttribute);
                for(Iterator itExistingValuesList = existingValuesList.iterator(); itExistingValuesList.hasNext(); newAttribute.add((String)itExistingValuesList.next()));
                // Adding null makes size() 1, so a replace is still sent when every member has
                // been removed.
                if(newAttribute.size() == 0)
                    newAttribute.add(null);
                int count = 0;
                if(newAttribute.size() > 0)
                    count = 1;
                if(roleDescription != null)
                    count++;
                int addCount = 0;
                if(count > 0)
                {
                    // The array length must equal the number of slots filled below: the member
                    // replace first, then the description at index addCount.
                    ModificationItem mods[] = new ModificationItem[count];
                    if(newAttribute.size() > 0)
                    {
                        mods[addCount] = new ModificationItem(2, newAttribute);
                        addCount++;
                    }
                    if(roleDescription != null)
                    {
                        String physicalDescriptionAttribute = (String)dataSource.getAttributeMap(2).get("description");
                        BasicAttribute descriptionAttribute = new BasicAttribute(physicalDescriptionAttribute);
                        descriptionAttribute.add(roleDescription);
                        mods[addCount] = new ModificationItem(2, descriptionAttribute);
                        logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Updating role dn ").append(roleDN).append(" Attribute: ").append(physicalAttribute).toString(), 2, "updateRoleContext");
                    }
                    roleContext.modifyAttributes(roleDN, mods);
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Update successful for role dn ").append(roleDN).toString(), 2, "updateRoleContext");
                }
            }
            try
            {
                answers.close();
            }
            catch(NamingException ne)
            {
                logger.log(ne.toString(), 0, "");
            }
            return;
        }
        catch(NoInitialContextException nice)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" NoInitialContext Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(nice).toString(), 0, "updateRoleContext");
            throw nice;
        }
        catch(CommunicationException ce)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Communication Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(ce).toString(), 0, "updateRoleContext");
            throw ce;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString(), 0, "updateRoleContext");
            throw new UserManagementException((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception when updating role entry ").append(roleDN).append(" System Msg: ").append(e).toString());
        }
    }

    private String readContext(InitialDirContext dirContext, 
                               IUMPrincipalEx principal, 
                               WPDataBag nsBag, 
                               String uid, 
                               int type) 
        throws UserManagementException, CommunicationException, NoInitialContextException
    {
        
          try 
          {
            Hashtable env = dirContext.getEnvironment();
            StringBuffer sb = new StringBuffer();
            sb.append(name).append(" :environment for used context\n");
            Object path = env.get("java.naming.provider.url");
            if (null != path && path instanceof String) {
                sb.append("ldap url = ").append((String)path).append("\n");
            }
            sb.append("id is :").append(uid).append("\n");
            sb.append("type is :").append(type).append("\n");
            sb.append("dirContext : ").append(dirContext.getClass()).append("\n");
            logger.log(sb.toString(), 2, "readContext");
          } 
          catch(Exception e) 
          {
	    System.err.println(name +        " can't get context environment " + e);
          }        

        String uniqueID = null;        
        SearchControls searchControls = new SearchControls();
        searchControls.setTimeLimit(getSearchTimeLimit());
        searchControls.setCountLimit(getSearchSizeLimit());
        searchControls.setSearchScope(2);
        String filter = null;
        String dataStoreId = null;
        IMonitor monitor = TaskMonitor.getRequestMonitor(null, PortalLoginHandler.JARM_PREFIX);
        monitor.startComponent("EP:UM:readContext");
        try
        {	    
            filter = buildBasicSearchFilter(uid, type);
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" attribute access filter is ").append(filter).append(" baseDN is ").append(dataSource.getRoot(type)).toString(), 2, "readcontext");
            NamingEnumeration answers = null;
            Attributes attrs = null;
            if(type == 1)
            {
                if(dataSource.getServerType(0) == "MS-ADS" && uid != null)
                {
                    uid = escBackSlash(uid);
                }
                // For type 1 the uid is treated as a DN and read directly with getAttributes
                // instead of a search; only the description attribute is requested.
                Name relativeGroupDN = trimDN(uid, dataSource.getRoot(type));
                String returnAttr = "";
                if(dataSource.getAttributeMap(type) != null)
                {
                    returnAttr = (String)dataSource.getAttributeMap(type).get("description");
                }
                attrs = dirContext.getAttributes(relativeGroupDN, new String[] {
                    returnAttr
                });
            } else
            {
                if(type == 0 && dataSource.getAttributeMap(type) != null)
                {
                    Collection physicalAttributes = dataSource.getAttributeMap(type).values();
                   // One extra slot makes sure the primary key is always requested even when it is
                   // not mapped; getOrdinalUid needs it after the read.
                   String retAttributes[] = new String[physicalAttributes.size() + 1];
                    int i = 0;
                    for(Iterator itPhysicalAttributes = physicalAttributes.iterator(); itPhysicalAttributes.hasNext();)
                    {
                        retAttributes[i++] = (String)itPhysicalAttributes.next();
                    }
                    retAttributes[i] = dataSource.getPrimaryKey(0);

                    searchControls.setReturningAttributes(retAttributes);
                    if(logger.isInfo())
                    {
                        StringBuffer buf = new StringBuffer();
                        for(int j = 0; j < retAttributes.length; j++)
                            buf.append("\"").append(retAttributes[j]).append("\" ");

                        logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" returning ").append(retAttributes.length).append(" attributes are: ").append(buf.toString()).toString(), 2, "readcontext");
                    }
                }
                if(type == 2)
                {
                    String returnAttr = "";
                    if(dataSource.getAttributeMap(type) != null)
                    {
                        returnAttr = (String)dataSource.getAttributeMap(type).get("description");
                    }
                    searchControls.setReturningAttributes(new String[] {
                        returnAttr
                    });
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" returning attributes of role are: \"").append(returnAttr).append("\"").toString(), 2, "readcontext");
                }
                answers = dirContext.search("", filter, searchControls);
                
                try
                {
                    // Only the first hit is read; further matches are ignored.
                    if(answers.hasMore())
                    {
                        SearchResult sr = (SearchResult)answers.next();
                        String _root = dataSource.getRoot(type);
                        // Search results are named relative to the search base, so the root is
                        // appended to form the full DN. With an empty root no comma is added.
                        // Example: "cn=ann" with root "o=x" gives "cn=ann,o=x".
                        if(!_root.equalsIgnoreCase(""))
                            _root = (new StringBuffer()).append(",").append(_root).toString();
                        String currentDN = (new StringBuffer()).append(removeSC(sr.getName())).append(_root).toString();
                        if(principal instanceof WPUser)
                            ((IUser)principal).setTransientAttribute("ldap.distinguished_name", currentDN);
                        if(type == 0 && checkUserExternal(currentDN) && (principal instanceof WPUser))
                            ((IUserEx)principal).setExternal(true);
                        attrs = sr.getAttributes();
                    }
                }
                catch(PartialResultException prEx)
                {
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" Some unrecognized referrals .  System Msg: ").append(prEx).toString(), 2, "readContext");
                }
            }
            setDataBag(nsBag, attrs, ns_default, type);
            if(type == 0) {
                dataStoreId = getOrdinalUid(uid, attrs, type);
            }            
            // Only type 0 yields a data store id; other types always return null.
            return dataStoreId;
        }
        catch(NoInitialContextException nice)
        {
            String logMessage = (new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI NoInitialContext Exception in  reading Context. System Msg: ").append(nice).toString();
            logger.log(logMessage, 0, "readContext");
            throw nice;
        }
        catch(CommunicationException e)
        {
            String logMessage = (new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Communication Exception in  reading Context. System Msg: ").append(e).toString();
            logger.log(logMessage, 0, "readContext");
            throw e;
        }
        catch(NamingException e)
        {
            logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" JNDI Exception in search, search filter: ").append(filter).append(" System Msg: ").append(e).toString(), 0, "readContext");
            throw new UserManagementException("Error in search for " + uid);
        }
        finally
        {
            monitor.endComponent("EP:UM:readContext");
            monitor.endRequest("EP:UM");
        }
        
    }    
    
    /**
     * Picks the primary-key value at index uidCardinality and falls back to the first value when
     * the index is out of range. Example: values ["a","b"] with uidCardinality 1 give "b", and
     * with 2 give "a". Returns null when attrs is null or the key attribute is absent, and also
     * when a naming error occurs or the attribute has no values.
     */
    String getOrdinalUid(String uid, Attributes attrs, int type) 
    {
        String newValue = null;
        if (attrs != null) {
            Attribute oneAttribute = attrs.get(dataSource.getPrimaryKey(type));
            if (oneAttribute != null) 
            {
                try 
                {
                    String[] valueArray = getAttributeValues(oneAttribute);
                   if (uidCardinality < valueArray.length) 
                   {
                       newValue = valueArray[uidCardinality];
                       logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" switch Uid from ").append(uid).append(" to ").append(newValue).toString(), 2, "getOrdinalUid");
                   } 
                   else 
                   {
                       if (valueArray.length > 0) 
                       {
                           newValue = valueArray[0];
                       }                           
                       logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" uidcardinality ").append(uidCardinality).append(" exceeds size limit ").append(valueArray.length).toString(), 1, "getOrdinalUid");                   }
                } 
                catch (NamingException e) 
                {
                    logger.log((new StringBuffer()).append("ADAPTER: ").append(name).append(" NamingException getOrdinalUid ").append(uid).append(" System Msg: ").append(e).toString(), 0, "getOrdinalUid");  
                }
            }
        }    
        return newValue;
    }
    
    public String buildBasicSearchFilter(String uid, int type)
    {
        String givenFilter = dataSource.getSearchFilter(type);
        StringBuffer condition = new StringBuffer();
        String supplKey = dataSource.getSupplementaryPrimaryKey(type);
        // No uid condition is built for type 1 or for a null uid, so the returned filter is the
        // configured one rebuilt unchanged.
        if(uid != null && type != 1)
        {
            if(supplKey != null && !supplKey.equalsIgnoreCase(""))
            {
                String value = escForSearchFilter(uid);
                String pk = dataSource.getPrimaryKey(type);
                String currentKey = null;
                // With supplementary keys the uid may match any key. Example: primary key "uid"
                // and supplementary "mail,uid" give "(|(uid=v)(mail=v))"; a key equal to the
                // primary key, ignoring case, is skipped.
                condition.append((new StringBuffer()).append("(|(").append(pk).append("=").append(value).append(")").toString());
                for(StringTokenizer strt = new StringTokenizer(supplKey, ",", false); strt.hasMoreTokens(); )
                {
                    currentKey = strt.nextToken();
                    if(!pk.equalsIgnoreCase(currentKey))
                        condition.append((new StringBuffer()).append("(").append(currentKey).append("=").append(value).append(")").toString());
                }

                condition.append(")");
            } else
            {
                condition.append((new StringBuffer()).append("(").append(dataSource.getPrimaryKey(type)).append("=").append(escForSearchFilter(uid)).append(")").toString());
            }
        }
        // the uid condition is placed inside the outermost parentheses of the configured filter
        int insertIndex = givenFilter.lastIndexOf(")");
        // The configured filter must end in two closing parentheses: everything from the character
        // before the last ")" is cut off, then ")" + condition + ")" are appended. Example:
        // "(&(objectclass=person))" with condition "(uid=ann)" gives
        // "(&(objectclass=person)(uid=ann))". If the last ")" is at index 0 or missing, substring
        // throws.
        String staticPart = givenFilter.substring(0, insertIndex - 1);
        String returnFilter = (new StringBuffer()).append(staticPart).append(")").append(condition.toString()).append(")").toString();
        return returnFilter;
    }

    protected String name = null;
    protected static String LOGICAL_ROLES_ATTRIBUTE = "roles";
    protected static String DEFAULT_PHYSICAL_ROLES_ATTRIBUTE = "uniquemember";
    private Hashtable env[] = new Hashtable[3];
    protected String ns_default = null;
    protected IDataSource dataSource = null;
    /**
     * Index into the primary-key values chosen by getOrdinalUid; 0 selects the first value.
     */
    private int uidCardinality = 0;
}
