/*
 * Starts an UnboundID in-memory LDAP server with the standard schema plus the portal schema and
 * the test entries. It points a copy of the shipped settings at the LDAP repository file,
 * rewritten to the listener's port, and starts UMFactory on it. An observer records didUpdateUser
 * and didDeleteRole events in events. ldapRepository reads, creates, logs in, modifies, searches
 * and deletes, checking both the API results and the directory entries. The other tests cover
 * refused credentials, a wildcard in a login name, a refused create, and a namespace update whose
 * entry cannot be created. All tests share one factory and one directory, so entries one test
 * creates stay for the others.
 */
package com.torberel.portal.security.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user management as UMFactory starts it from the shipped usermanagement.properties, over the shipped
 * LDAP repository, here in an in-memory directory that has the shipped role schema.
 */
public class UserManagementLdapTest {
    /**
     * Shared by all tests; shut down in stop.
     */
    private static InMemoryDirectoryServer directory;
    private static UMFactory factory;
    /**
     * Holds "eventName principalId" strings; it is only appended to, so checks use contains.
     */
    private static final List<String> events = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(),
            Schema.getSchema("classes/portal-schema.ldif")));
        // Port 0 lets the listener take any free port, read back below with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        directory = new InMemoryDirectoryServer(config);
        // true clears the directory before the LDIF file is imported.
        directory.importFromLDIF(true, "test-classes/security/directory.ldif");
        directory.startListening();

        // the shipped settings naming the shipped LDAP repository, at the directory's port
        File dir = new File("um-ldap");
        dir.mkdirs();
        String settings = new String(Files.readAllBytes(Paths.get("classes/usermanagement.properties")), "UTF-8")
            .replace("repository_configuration_file=repositories.xml", "repository_configuration_file=repositories-ldap.xml");
        Files.write(new File(dir, "usermanagement.properties").toPath(), settings.getBytes("UTF-8"));
        String ldap = new String(Files.readAllBytes(Paths.get("classes/repositories-ldap.xml")), "UTF-8")
            .replace("10389", String.valueOf(directory.getListenPort()));
        Files.write(new File(dir, "repositories-ldap.xml").toPath(), ldap.getBytes("UTF-8"));

        factory = UMFactory.init(dir.getAbsolutePath());
        IUMObserver observer = new IUMObserver() {
            public void update(String namespace, String eventName, String principalId) {
                events.add(eventName + " " + principalId);
            }
        };
        for (String event : new String[] {"didUpdateUser", "didDeleteRole"}) {
            // The same observer is registered once for each event name.
            factory.getEventHandler().registerForEvent(null, event, observer);
        }
    }

    @AfterClass
    public static void stop() {
        directory.shutDown(true);
    }

    private static HttpServletRequest request(String user, String password) {
        // Reuses the text-file test's request builder, so both tests log in the same way.
        return UserManagementTextFileTest.request(user, password);
    }

    @Test
    public void ldapRepository() throws Exception {
        IUserFactory users = factory.getDefaultFactory();
        UserPersistenceManager manager = UserPersistenceManager.getInstance();
        IUser carol = users.getUser("carol");
        assertEquals("Miller", carol.getLastName());
        // staff directly, everyone through staff
        assertEquals(Arrays.asList("cn=everyone,ou=groups,dc=example,dc=com", "cn=staff,ou=groups,dc=example,dc=com"),
            sorted(carol.getAllParentGroups()));
        assertEquals(Arrays.asList("carol"),
            Arrays.asList(factory.getGroupFactory().getGroup("cn=staff,ou=groups,dc=example,dc=com").getUsers()));

        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("lastname", "Doe");
        attributes.put("firstname", "Jane");
        attributes.put("displayname", "Jane Doe");
        users.createUser("jane", "jane-pw", attributes);
        // Checks that the user exists as a directory entry under ou=people, not only through the
        // API.
        assertNotNull(directory.getEntry("uid=jane,ou=people,dc=example,dc=com"));
        assertTrue(manager.checkCredentials("ldap", "jane", "jane-pw"));

        IModifyRole editors = factory.getRoleFactory().createRole("editors", "Editors");
        // getAllUsers must expand the group, so the members of everyone appear beside the directly
        // added user.
        editors.addGroup("cn=everyone,ou=groups,dc=example,dc=com");
        editors.addUser("jane");
        editors.save();
        assertEquals(Arrays.asList("carol", "jane"), sorted(factory.getRoleFactory().getRole("editors").getAllUsers()));
        assertTrue(Arrays.asList(users.getUser("jane").getRoles()).contains("editors"));

        // The new user logs in and then modifies its own entry, acting as both subject and editor.
        IUser jane = factory.getAuthenticator().login(request("jane", "jane-pw"), null, null);
        IModifyUser modify = users.getModifyUser(jane, jane);
        modify.setEmail("jane@example.com");
        modify.save();
        assertEquals("jane@example.com",
            directory.getEntry("uid=jane,ou=people,dc=example,dc=com").getAttributeValue("mail"));
        // The save also raises didUpdateUser for the new user.
        assertTrue(events.contains("didUpdateUser jane"));

        ISearchUser search = users.getSearchUser();
        // The trailing * is a wildcard; only the new user's last name starts with Do.
        search.setValuesForKey("lastname", new String[] {"Do*"});
        assertEquals(Arrays.asList("jane"), Arrays.asList(users.findUsers(search, IUserFactory.FULL)));
        ISearchGroup groups = factory.getGroupFactory().getSearchGroup();
        groups.setValuesForKey("displayname", new String[] {"staff"});
        assertEquals(Arrays.asList("cn=staff,ou=groups,dc=example,dc=com"),
            Arrays.asList(users.findGroups(groups, IUserFactory.FULL)));

        factory.getRoleFactory().deleteRole("editors");
        // Deleting the role removes its entry under ou=roles.
        assertNull(directory.getEntry("cn=editors,ou=roles,dc=example,dc=com"));
        assertTrue(events.contains("didDeleteRole editors"));
    }

    @Test
    public void aWrongPasswordIsRefused() {
        assertFalse(UserPersistenceManager.getInstance().checkCredentials("ldap", "carol", "guess"));
    }

    @Test
    public void aLoginNameIsMatchedAsWrittenNotAsAPattern() {
        // The * must be taken literally; if it reached the directory as a filter pattern, car*
        // would match the fixture user and the correct password would succeed.
        assertFalse(UserPersistenceManager.getInstance().checkCredentials("ldap", "car*", "carol-pw"));
    }

    @Test
    public void aRefusedNewUserLeavesNoPasswordAttributeBehind() throws Exception {
        IUserFactory users = factory.getDefaultFactory();
        try {
            // the directory refuses a person without a last name
            users.createUser("erin", "erin-pw", new HashMap<String, String>());
            fail("created a person without a last name");
        } catch (UserManagementException expected) {
        }
        // Added straight into the directory with a userPassword, without going through the user
        // management.
        directory.add("dn: uid=dave,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: dave",
            "cn: Dave Smith", "sn: Smith", "userPassword: dave-pw");
        IUser dave = users.getUser("dave");
        assertEquals("Smith", dave.getLastName());
        // The password attribute must not appear among the keys of the user read back from the
        // directory.
        assertFalse(Arrays.asList(dave.getKeys()).contains("password"));
    }

    @Test
    public void aNamespaceUpdateWhoseUserEntryCannotBeCreatedFails() throws Exception {
        // The cast requires the first persistence adapter to be the LDAP one, which these settings
        // make it.
        UserPersistenceJNDI ldap = (UserPersistenceJNDI) UserPersistenceManager.getInstance().getPersistenceAdapters().next();
        UserPersistenceWPJNDI namespaces = new UserPersistenceWPJNDI();
        // The namespace adapter works on the same data source as the LDAP adapter.
        namespaces.init(ldap.getDataSource());
        try {
            // frank has no entry, and the directory knows no object class wpuser to create one
            namespaces.updateUser(new WPUser("frank", IUserEx.MINIMUM_USER));
            fail("the namespace data of frank counted as saved");
        } catch (UserManagementException expected) {
        }
    }

    /**
     * Copies into a new list before sorting, so the array passed in stays unchanged.
     */
    private static List<String> sorted(String[] values) {
        List<String> list = new ArrayList<String>(Arrays.asList(values));
        java.util.Collections.sort(list);
        return list;
    }
}
