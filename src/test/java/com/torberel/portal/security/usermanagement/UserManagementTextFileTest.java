/*
 * Starts UMFactory on a copy of the shipped settings, repositories file and users.txt in um-text,
 * with a second user appended, and records didUpdateUser events. request builds a login request
 * from two dynamic proxies: one answers the form fields, the other is an in-memory session, and
 * several tests wrap them. textFileRepository walks through lookup, login, a change written back
 * to users.txt, search and back-end user mapping. The other tests cover wrong passwords, logger
 * levels, search result keys, repository checks, a malformed repository file, who may change whom,
 * and moving a login to a new session. All tests share the factory and its files, so users created
 * or changed in one test persist for later ones.
 */
package com.torberel.portal.security.usermanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.security.toolkit.login.Credentials;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user management as UMFactory starts it from the shipped usermanagement.properties, over the
 * shipped text-file repository.
 */
public class UserManagementTextFileTest {
    private static UMFactory factory;
    /**
     * Only appended to by the observer, so checks use contains.
     */
    private static final List<String> events = new ArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // the shipped settings and text file, with a second user
        File dir = new File("um-text");
        dir.mkdirs();
        for (String name : new String[] {"usermanagement.properties", "repositories.xml", "users.txt"}) {
            Files.copy(Paths.get("classes", name), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Appends a second user as <id>.<attribute>=value lines; APPEND keeps the shipped entries
        // in place.
        Files.write(new File(dir, "users.txt").toPath(), "bob.id=bob\nbob.password=bob-pw\nbob.lastname=Baker\n".getBytes("UTF-8"),
            java.nio.file.StandardOpenOption.APPEND);
        factory = UMFactory.init(dir.getAbsolutePath());
        factory.getEventHandler().registerForEvent(null, "didUpdateUser", new IUMObserver() {
            public void update(String namespace, String eventName, String principalId) {
                events.add(eventName + " " + principalId);
            }
        });
    }

    /** A request of a session that logs in with the user and password. */
    static HttpServletRequest request(String user, String password) {
        // Answers getParameter for the login form fields j_username and j_password; any other name
        // yields null.
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("j_username", user);
        parameters.put("j_password", password);
        final Map<Object, Object> attributes = new HashMap<Object, Object>();
        // Session proxy over a plain map: setAttribute and getAttribute become put and get,
        // invalidate clears the map, and any other method is answered as a removal keyed by its
        // first argument.
        final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class[] {HttpSession.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("setAttribute")) return attributes.put(args[0], args[1]);
                    if (method.getName().equals("getAttribute")) return attributes.get(args[0]);
                    if (method.getName().equals("invalidate")) { attributes.clear(); return null; }
                    return attributes.remove(args[0]);
                }
            });
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // getParameter reads the map, and every other method, getSession in any form
                    // included, returns the same session. Repeated logins through one request
                    // therefore share one attribute map.
                    return method.getName().equals("getParameter") ? parameters.get(args[0]) : session;
                }
            });
    }

    @Test
    public void textFileRepository() throws Exception {
        IUserFactory users = factory.getDefaultFactory();
        IUser admin = users.getUser("admin");
        assertEquals("Administrator", admin.getLastName());
        assertTrue(admin.isInGroup("administrators"));
        assertTrue(Arrays.asList(admin.getRoles()).contains("portal_admin"));
        assertTrue(Arrays.asList(factory.getRoleFactory().getRole("portal_admin").getAllUsers()).contains("admin"));

        // A request, despite the name. getLoggedInUser on this same request then finds admin
        // because both calls reach the same session proxy.
        HttpServletRequest session = request("admin", "admin");
        IUser me = factory.getAuthenticator().login(session, null, null);
        assertEquals("admin", factory.getAuthenticator().getLoggedInUser(session, null, null).getId());
        // The admin changes its own record while logged in as itself.
        IModifyUser modify = users.getModifyUser(admin, me);
        modify.setEmail("admin@example.com");
        modify.save();
        assertEquals("admin@example.com", users.getUser("admin").getEmail()[0]);
        assertTrue(events.contains("didUpdateUser admin"));
        // The change is written through to the copied users.txt as an id.attribute line.
        assertTrue(new String(Files.readAllBytes(Paths.get("um-text/users.txt")), "UTF-8").contains("admin.email=admin@example.com"));

        ISearchUser search = users.getSearchUser();
        search.setValuesForKey("lastname", new String[] {"Admin*"});
        assertEquals(Arrays.asList("admin"), Arrays.asList(users.findUsers(search, IUserFactory.FULL)));

        // user mapping: the user's logon data for a back-end system
        AbstractBackendConnection backend = new AbstractBackendConnection() {
            public String getRemoteApplication() {
                return "erp";
            }

            public Credentials getRequiredData() {
                return new Credentials(new Credentials.Element[] {new Credentials.Element("user", "erp_user", "User", "text", null)});
            }
        };
        HashMap<String, String> logonData = new HashMap<String, String>();
        logonData.put("erp_user", "ADMIN01");
        // This overload takes the user id instead of the IUser.
        modify = users.getModifyUser("admin", me);
        modify.getMappingInfoModifier().saveLogonData(backend, logonData);
        // enrich must report success and put the saved value into the connection's logonData
        // field.
        assertTrue(users.getUser("admin").getMappingInfo().enrich(backend));
        assertEquals("ADMIN01", backend.logonData.get("erp_user"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // Checked both at the persistence level for the textfile alias and through the
        // authenticator, where a wrong password throws.
        assertFalse(UserPersistenceManager.getInstance().checkCredentials("textfile", "bob", "guess"));
        try {
            factory.getAuthenticator().login(request("admin", "guess"), null, null);
            fail("logged in with a wrong password");
        } catch (UserManagementException expected) {
        }
    }

    @Test
    public void thePortalLoggersDebugLevelIsSeenAfterItsInfoLevel() {
        // The bridge reports every level as enabled. The Logger below is made with the warning
        // level, yet isInfo and isDebug must follow the bridge rather than that level.
        Logger.setLogger(new ILoggerBridgeUMPortal() {
            public void log(String msg, int priority, String method) {
            }

            public boolean isDebug() {
                return true;
            }

            public boolean isError() {
                return true;
            }

            public boolean isWarning() {
                return true;
            }

            public boolean isInfo() {
                return true;
            }
        });
        try {
            Logger logger = new Logger(Logger.MSG_WARN, "UserManagementTextFileTest");
            assertTrue(logger.isInfo());
            assertTrue(logger.isDebug());
        } finally {
            // Reset in finally so later tests do not log through this bridge.
            Logger.setLogger(null);
        }
    }

    @Test
    public void aFoundGroupReportsItsResultKeys() throws Exception {
        // Uses the GroupFactory singleton directly; the cast gives access to
        // setReturningAttributes and getResultKeys.
        SearchGroup50_Impl search = (SearchGroup50_Impl) GroupFactory.getInstance().getSearchGroup();
        search.setReturningAttributes(new String[] {"displayid"});
        // The id EVERYONE must find the group returned as everybody, and asking for displayid must
        // list uniquename as its result key.
        search.setId("EVERYONE");
        String[] found = GroupFactory.getInstance().findGroups(search, 0);
        assertArrayEquals(new String[] {"everybody"}, found);
        assertArrayEquals(new String[] {"uniquename"}, search.getResultKeys(found[0]));
    }

    @Test
    public void aFoundUserOrGroupWithoutReturningAttributesHasNoResultKeys() throws Exception {
        IUserFactory users = UserFactory.getInstance();
        // Creates the user with no attributes; only the id is needed for the search below.
        users.createUser("carol", "carol-pw", new HashMap());
        SearchUser50_Impl search = (SearchUser50_Impl) users.getSearchUser();
        search.setId("carol");
        String[] found = users.findUsers(search, 0);
        assertArrayEquals(new String[] {"carol"}, found);
        // No returning attributes were set, so both this user search and the group search below
        // report empty result keys.
        assertArrayEquals(new String[0], search.getResultKeys(found[0]));
        SearchGroup50_Impl groups = (SearchGroup50_Impl) GroupFactory.getInstance().getSearchGroup();
        groups.setId("EVERYONE");
        assertArrayEquals(new String[0], groups.getResultKeys(GroupFactory.getInstance().findGroups(groups, 0)[0]));
    }

    @Test
    public void theLoadedTextFileRepositoryChecksAsWorking() {
        IRepository textfile = ((WPRepositories) factory.getRepositories()).getRepository("textfile");
        // The loaded repository must check as working at both level 0 and level 2.
        assertTrue(textfile.checkRepository(0));
        assertTrue(textfile.checkRepository(2));
    }

    @Test
    public void aMalformedRepositoryFileFailsTheConfiguration() throws Exception {
        File file = new File("um-text", "malformed.xml");
        // The elements are never closed, so the XML cannot be parsed and init must throw.
        Files.write(file.toPath(), "<repositories><repository alias=\"textfile\">".getBytes("UTF-8"));
        try {
            new Configuration().init(file.getPath(), null);
            fail("a malformed repository file was read as one without data sources");
        } catch (UserManagementException expected) {
        }
    }

    @Test
    public void onlyAnAdministratorChangesAnotherUser() throws Exception {
        IUserFactory users = factory.getDefaultFactory();
        IUser bob = factory.getAuthenticator().login(request("bob", "bob-pw"), null, null);
        // A user who is not an administrator gets null for another user's modifier but gets one
        // for itself, while an admin gets one for the other user.
        assertNull(users.getModifyUser("admin", bob));
        assertNotNull(users.getModifyUser("bob", bob));
        IUser admin = factory.getAuthenticator().login(request("admin", "admin"), null, null);
        assertNotNull(users.getModifyUser("bob", admin));
    }

    @Test
    public void loginMovesTheUserToANewSession() throws Exception {
        // the session the client had before logging in; once it is invalidated, the container opens another
        final HttpServletRequest before = request("bob", "bob-pw");
        final HttpServletRequest renewed = request("bob", "bob-pw");
        // Set when the old session is invalidated; from then on the request hands out the renewed
        // request's session.
        final boolean[] invalidated = {false};
        // Forwards every call to the session of before, recording invalidate first.
        final HttpSession old = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class[] {HttpSession.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                    if (method.getName().equals("invalidate")) invalidated[0] = true;
                    return method.invoke(before.getSession(false), args);
                }
            });
        HttpServletRequest login = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                    // Before invalidation getSession returns old whatever its arguments;
                    // afterwards it returns the session of renewed, so login's own calls decide
                    // which session receives the user.
                    if (method.getName().equals("getSession")) return invalidated[0] ? renewed.getSession(true) : old;
                    // All other calls, getParameter among them, go to before.
                    return method.invoke(before, args);
                }
            });
        factory.getAuthenticator().login(login, null, null);
        // The user must be gone from the session used before login and present only in the renewed
        // one.
        assertNull(factory.getAuthenticator().getLoggedInUser(before, null, null));
        assertEquals("bob", factory.getAuthenticator().getLoggedInUser(renewed, null, null).getId());
    }
}
