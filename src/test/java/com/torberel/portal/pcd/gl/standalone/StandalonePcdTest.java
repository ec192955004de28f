/*
 * Runs the PCD on its standalone start against an in-memory H2 database and checks its jobs: typed
 * attributes, restart, rule checks, searches, delta links, units and personalization, ACLs,
 * events, indexing messages over an in-JVM ActiveMQ broker, tool mains and health checks. start
 * runs once: it fills settings, starts the PCD, keeps the utils and root context, and registers
 * the object class test.Page that tests give to objects that must be units. Every test shares the
 * one database and root, so each creates objects under its own top-level name. The restart test
 * replaces root for the tests that run after it.
 */
package com.torberel.portal.pcd.gl.standalone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.portal.pcd.gl.IAcl;
import com.torberel.portal.pcd.gl.IAclHandle;
import com.torberel.portal.pcd.gl.IDeltaLink;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdInternalUtils;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdInitialContextFactory;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.InvalidDeltaLinkTargetException;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.event.ObjectChangePcdListener;
import com.torberel.portal.pcd.gl.event.PcdEvent;
import com.torberel.portal.pcd.gl.healthchecks.HealthChecks;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.pers.IPersAdmin;
import com.torberel.portal.pcd.gl.xfs.IBasicObserver;
import com.torberel.portal.pcd.gl.xfs.XfsContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlUtilities;
import com.torberel.portal.pcd.pl.attrpool.AttributePoolAdministration;
import com.torberel.portal.pcd.pl.search.ExpressionFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the PCD, run on the standalone start over an H2 database.
 */
public class StandalonePcdTest {

  /**
   * In-JVM broker reached through the vm transport, keeping messages in memory and without JMX.
   * The PCD and the test consumers meet on it by using this same URL.
   */
  private static final String BROKER = "vm://pcdtest?broker.persistent=false&broker.useJmx=false";

  /**
   * Kept so the restart test can start the PCD again on the same database and broker.
   */
  private static Properties settings;

  private static Init init;

  private static IPcdUtils utils;

  /**
   * Root context of the running PCD. The restart test replaces it with the restarted instance's
   * root.
   */
  private static IPcdContext root;

  @BeforeClass
  public static void start() throws Exception {
    settings = new Properties();
    settings.setProperty(Init.JDBC_DRIVER, "org.h2.Driver");
    // DB_CLOSE_DELAY=-1 keeps this in-memory database for the JVM's life, so its data survives the
    // PCD shutdown in the restart test. INIT creates the lock and PCD tables with two scripts; the
    // escaped semicolon keeps both inside INIT.
    settings.setProperty(Init.JDBC_URL, "jdbc:h2:mem:pcdtest;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'"
                                        + "\\;RUNSCRIPT FROM 'classpath:com/torberel/portal/pcd/pl/ep_pcd_h2.sql'");
    settings.setProperty(Init.DATABASE_USER, "sa");
    // The broker URL and indexed search are set only when JMS 2.0 is present. Without it, the
    // indexing tests fail at their jms2 assertion instead.
    if (jms2()) {
      settings.setProperty(Init.JMS_BROKER_URL, BROKER);
      settings.setProperty("indexed.search.active", "true");
    }
    init = Init.getInstance();
    init.init(settings);
    init.initPlFactory();
    utils = PcdAccess.getPcdUtils();
    root = init.getInitialPcdContext(null);
    IPcdAttributes page = utils.createPcdAttributes();
    page.put("com.sap.portal.pcd.gl.ObjectFactory", "__IPcdContext__");
    page.put("com.sap.portal.pcd.gl.StateFactory", "__IPcdContext__");
    page.put("com.sap.portal.pcd.gl.JavaClass", "com.torberel.portal.pcd.gl.PcdGlContext");
    page.put("com.sap.portal.pcd.gl.JavaInterface", "com.torberel.portal.pcd.gl.IPcdContext");
    // Registers test.Page with factories that build its objects as PCD contexts. Tests set it as
    // ObjectClass on objects that must be units, such as delta link targets.
    utils.recreateSchemaEntry("test.Page", page, Pcd.getInstance().getServiceUser());
  }

  /** ActiveMQ 5.18 sends with JMS 2.0's Message.setJMSDeliveryTime; a JMS 1.1 jar first on the class path lacks it. */
  private static boolean jms2() {
    try {
      // getMethod throws NoSuchMethodException when the Message interface that was loaded lacks
      // the JMS 2.0 method.
      javax.jms.Message.class.getMethod("setJMSDeliveryTime", long.class);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  /**
   * Builds one typed attribute. TEXT gets an English value and a German one with " (de)" appended,
   * so "text" also gives "text (de)". Every other type gets the value added as its single value.
   */
  private static IPcdAttribute attribute(PcdAttributeValueType type, String id, Object value) {
    IPcdAttribute attribute = utils.createPcdAttribute(type, id);
    if (type == PcdAttributeValueType.TEXT) {
      attribute.set(Locale.ENGLISH, (String) value);
      attribute.set(Locale.GERMAN, value + " (de)");
    } else {
      attribute.add(value);
    }
    return attribute;
  }

  /**
   * Attributes of a test object: the string attribute s, plus ObjectClass only when objectClass is
   * not null.
   */
  private static IPcdAttributes attributes(String objectClass, String s) {
    IPcdAttributes attributes = utils.createPcdAttributes();
    attributes.put(attribute(PcdAttributeValueType.STRING, "s", s));
    if (objectClass != null) {
      attributes.put("com.sap.portal.pcd.gl.ObjectClass", objectClass);
    }
    return attributes;
  }

  /**
   * Names of list results, sorted so assertions do not depend on the order the PCD returns them
   * in.
   */
  private static List<String> names(List<?> pairs) {
    List<String> names = new ArrayList<String>();
    for (Object pair : pairs) {
      names.add(((NameClassPair) pair).getName());
    }
    Collections.sort(names);
    return names;
  }

  /**
   * Creates the principal on first use. A NamingException from createPrincipal is taken to mean it
   * exists already, and the lookup below finds it either way. Returns the user's UM object, the
   * form used in ACL entries and JNDI environments.
   */
  private static Object user(String name) throws NamingException {
    IPortalPrincipalFactory principals = Pcd.getInstance().getPrincipalFactory();
    try {
      principals.createPrincipal(PortalPrincipalType.USER, name);
    } catch (NamingException e) {
      // created by an earlier test
    }
    return principals.getPrincipal(PortalPrincipalType.USER, name).getUmObject();
  }

  /**
   * The service user, owner of the root, grants the permissions on the object.
   */
  private static void grant(String name, Object principal, String... permissions) throws NamingException {
    Object service = Pcd.getInstance().getServiceUser();
    IAclHandle handle = ((IPcdContext) root.lookup(name)).getAclHandle();
    // Adds entries to the object's own ACL when it has one and creates it otherwise, so a second
    // grant on the same object reuses the first ACL.
    IAcl acl = handle.getOwnAcl() == null ? handle.createAcl(service) : handle.getOwnAcl();
    for (String permission : permissions) {
      acl.createAclEntry(service, principal, permission);
    }
  }

  /**
   * A new context for the principal in env. Tests build one per check, so each check runs against
   * the current ACL state.
   */
  private static DirContext contextOf(Hashtable env) throws NamingException {
    return (DirContext) new PcdInitialContextFactory().getInitialContext(env);
  }

  @Test
  public void anAttributeNameWithASlashAndADashKeepsItsName() throws Exception {
    IPcdAttributes attrs = utils.createPcdAttributes();
    attrs.put(attribute(PcdAttributeValueType.STRING, "my.app/title-label", "value"));
    root.createSubcontext("named", attrs);
    // The slash and dash stay part of the attribute name; the value is found under the full name.
    assertEquals("value", root.getAttributes("named").get("my.app/title-label").get());
  }

  @Test
  public void anAttributeRemovedAndReplacedInOneChangeKeepsItsNewValue() throws Exception {
    root.createSubcontext("replaced", attributes(null, "old"));
    // Both items in one call touch s: the empty removal comes first and the replacement second,
    // and the stored value is the replacement's "new".
    root.modifyAttributes("replaced", new ModificationItem[] {
      new ModificationItem(DirContext.REMOVE_ATTRIBUTE, utils.createPcdAttribute(PcdAttributeValueType.STRING, "s")),
      new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute(PcdAttributeValueType.STRING, "s", "new")) });
    assertEquals("new", root.getAttributes("replaced").get("s").get());
  }

  @Test
  public void aCountLimitCapsASearchOnHierarchyAttributesInTheTreeAndInTheDatabase() throws Exception {
    root.createSubcontext("limited", null);
    for (String name : new String[] { "a", "b", "c", "d" }) {
      root.createSubcontext("limited/" + name, null);
    }
    // Scopes 1 and 3 over four children with a count limit of 2: iteration must yield exactly 2
    // results and then throw SizeLimitExceededException. Ending without the exception fails the
    // test.
    for (int scope : new int[] { 1, 3 }) {
      PcdSearchControls controls = new PcdSearchControls();
      controls.setSearchScope(scope);
      controls.setCountLimit(2);
      NamingEnumeration<?> results = root.search("limited", "(com.sap.portal.pcd.gl.ObjectClass=*)", controls);
      int found = 0;
      try {
        while (results.hasMore()) {
          results.next();
          found++;
        }
        fail("scope " + scope + ": " + found + " results and no size limit exception");
      } catch (SizeLimitExceededException e) {
        assertEquals("scope " + scope, 2, found);
      }
    }
  }

  @Test
  public void objectsOfEachValueTypeSurviveARestartAfterAFailedConnectAndChanges() throws Exception {
    IPcdAttributes attrs = utils.createPcdAttributes();
    attrs.put(attribute(PcdAttributeValueType.STRING, "string", "value"));
    attrs.put(attribute(PcdAttributeValueType.TEXT, "text", "text"));
    attrs.put(attribute(PcdAttributeValueType.BOOLEAN, "boolean", Boolean.TRUE));
    attrs.put(attribute(PcdAttributeValueType.INTEGER, "int", Integer.valueOf(42)));
    attrs.put(attribute(PcdAttributeValueType.DOUBLE, "double", Double.valueOf(2.5)));
    // 1000000000000 ms after the epoch, compared by Date equality after the restart.
    attrs.put(attribute(PcdAttributeValueType.DATE, "date", new Date(1000000000000L)));
    attrs.put(attribute(PcdAttributeValueType.BINARY_STREAM, "binary", new byte[] { 1, 2, 3 }));
    root.createSubcontext("crud", null);
    root.createSubcontext("crud/object", attrs);

    // Stops the PCD. The in-memory data stays because the database is kept open for the JVM's
    // life.
    Pcd.getInstance().shutdown();
    try {
      // A fresh in-memory database has no lock tables, so starting on it must fail with a
      // RuntimeException caused by an SQLException.
      init.initPlFactory("org.h2.Driver", "jdbc:h2:mem:nolocktables", "sa", "");
      fail("the database has no lock tables");
    } catch (RuntimeException e) {
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SQLException);
    }
    // Starts again on the original settings, so the objects created above are read back from the
    // same database.
    init.init(settings);
    init.initPlFactory();
    IPcdContext restarted = init.getInitialPcdContext(null);
    Attributes read = restarted.getAttributes("crud/object");
    assertEquals("value", read.get("string").get());
    assertEquals("text (de)", ((IPcdAttribute) read.get("text")).get(Locale.GERMAN));
    assertEquals(Boolean.TRUE, read.get("boolean").get());
    assertEquals(Integer.valueOf(42), read.get("int").get());
    assertEquals(Double.valueOf(2.5), read.get("double").get());
    assertEquals(new Date(1000000000000L), read.get("date").get());
    InputStream binary = (InputStream) read.get("binary").get();
    // The binary value comes back as a stream; its first three bytes are read and compared.
    assertArrayEquals(new byte[] { 1, 2, 3 }, new byte[] { (byte) binary.read(), (byte) binary.read(), (byte) binary.read() });

    restarted.modifyAttributes("crud/object", new ModificationItem[] {
      new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute(PcdAttributeValueType.STRING, "string", "changed")),
      new ModificationItem(DirContext.REMOVE_ATTRIBUTE, utils.createPcdAttribute(PcdAttributeValueType.INTEGER, "int")) });
    restarted.rename("crud/object", "crud/renamed");
    // After this copy, a rename into target and the destroy below, crud holds renamed and target,
    // and target is empty again.
    restarted.copy("crud/renamed", "crud/copy", true);
    restarted.createSubcontext("crud/target", null);
    restarted.rename("crud/copy", "crud/target/moved");
    assertEquals("changed", restarted.getAttributes("crud/target/moved").get("string").get());
    assertNull(restarted.getAttributes("crud/renamed").get("int"));
    restarted.destroySubcontext("crud/target/moved");
    // The sorted names are [renamed, target]; the first must be renamed.
    assertEquals(Collections.singletonList("renamed"), names(Collections.list(restarted.list("crud"))).subList(0, 1));
    assertTrue(Collections.list(restarted.list("crud/target")).isEmpty());
    // Tests that run after this one use a context of the restarted PCD.
    root = restarted;
  }

  @Test
  public void changesThatBreakARuleAreRefused() throws Exception {
    root.createSubcontext("rules", null);
    try {
      // A second object with the same name is refused with NameAlreadyBoundException.
      root.createSubcontext("rules", null);
      fail("a second object of the same name");
    } catch (NameAlreadyBoundException e) {
      // expected
    }
    try {
      // rules has no test.Page class, so it is no unit and cannot be a delta link target.
      root.createDeltaLink("rules-link", null, "rules");
      fail("a delta link to an object that is no unit");
    } catch (InvalidDeltaLinkTargetException e) {
      // expected
    }
    PcdSearchControls controls = new PcdSearchControls();
    // 8 is outside the scopes the search accepts; the filter test below uses 0 to 5.
    controls.setSearchScope(8);
    try {
      root.search("rules", "(s=*)", controls);
      fail("an unknown search scope");
    } catch (InvalidSearchControlsException e) {
      // expected
    }
    // Turns on write protection with a message that the exception's message must start with. The
    // finally turns it off, so later tests can write.
    PlUtilities.getInstance().updateNzdmInfo(true, "maintenance");
    try {
      root.createSubcontext("rules/protected", null);
      fail("a change while the PCD is write protected");
    } catch (WriteProtectException e) {
      assertTrue(e.getMessage().startsWith("maintenance"));
    } finally {
      PlUtilities.getInstance().updateNzdmInfo(false, "");
    }
    // None of the refused changes left a child under rules.
    assertTrue(Collections.list(root.list("rules")).isEmpty());
  }

  @Test
  public void searchesWithAFilterInEachScope() throws Exception {
    root.createSubcontext("search", null);
    root.createSubcontext("search/hit", attributes(null, "hit"));
    root.createSubcontext("search/miss", attributes(null, "miss"));
    root.createSubcontext("search/sub", null);
    root.createSubcontext("search/sub/deep", attributes(null, "hit"));
    root.createSubcontext("search/unit", attributes("test.Page", "hit"));
    // Expected sorted names per scope, where hit, sub/deep and unit have s=hit. Scope 0 finds
    // nothing, since search itself has no s. Scope 1 finds the direct children hit and unit,
    // scopes 2 and 3 add sub/deep, scope 4 gives only the unit, and scope 5 gives only the
    // non-units hit and sub/deep.
    String[] expected = { "[]", "[hit, unit]", "[hit, sub/deep, unit]", "[hit, sub/deep, unit]", "[unit]", "[hit, sub/deep]" };
    for (int scope = 0; scope < expected.length; scope++) {
      PcdSearchControls controls = new PcdSearchControls();
      controls.setSearchScope(scope);
      List<String> found = new ArrayList<String>();
      for (Object result : Collections.list(root.search("search", "(s=hit)", controls))) {
        found.add(((SearchResult) result).getName());
      }
      Collections.sort(found);
      assertEquals("scope " + scope, expected[scope], found.toString());
    }
  }

  @Test
  public void aFilterArgumentWithParenthesesIsSearchedAsOneValue() throws Exception {
    root.createSubcontext("byArgument", null);
    root.createSubcontext("byArgument/emea", attributes(null, "Sales (EMEA)"));
    root.createSubcontext("byArgument/other", attributes(null, "Sales"));
    PcdSearchControls controls = new PcdSearchControls();
    controls.setSearchScope(1);
    List<String> found = new ArrayList<String>();
    // The {0} placeholder takes the argument as one value, so its parentheses are not read as
    // filter syntax. Only emea matches; other's plain "Sales" does not.
    for (Object result : Collections.list(root.search("byArgument", "(s={0})", new Object[] { "Sales (EMEA)" }, controls))) {
      found.add(((SearchResult) result).getName());
    }
    assertEquals(Collections.singletonList("emea"), found);
  }

  @Test
  public void aDeltaLinkInheritsFromItsSourceAndKeepsItsOwnChanges() throws Exception {
    IPcdAttributes source = attributes("test.Page", "source");
    source.put(attribute(PcdAttributeValueType.INTEGER, "n", Integer.valueOf(1)));
    root.createSubcontext("source", source);
    root.createSubcontext("source/child", null);
    IDeltaLink link = root.createDeltaLink("link", null, "source");
    assertEquals("source", link.getTargetAsString());
    // Before any change, the link shows the source's attribute s and its child.
    assertEquals("source", root.getAttributes("link").get("s").get());
    assertEquals(Collections.singletonList("child"), names(Collections.list(root.list("link"))));

    // Sets s on the link only. Afterwards n is changed on the source alone, from 1 to 2.
    root.modifyAttributes("link", DirContext.REPLACE_ATTRIBUTE, attributes(null, "own"));
    root.modifyAttributes("source", new ModificationItem[] {
      new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute(PcdAttributeValueType.INTEGER, "n", Integer.valueOf(2))) });
    // Read through a new initial context: the link keeps its own s yet shows the source's new n of
    // 2.
    Attributes seen = init.getInitialPcdContext(null).getAttributes("link");
    assertEquals("own", seen.get("s").get());
    assertEquals(Integer.valueOf(2), seen.get("n").get());
    // Only s is recorded as modified on the link; n is still inherited.
    assertEquals("[s]", java.util.Arrays.toString(root.getDlModificationState("link").getModifiedAttributes()));
  }

  @Test
  public void unitsShortNamesPersonalizationAndUserContexts() throws Exception {
    root.createSubcontext("units", null);
    root.createSubcontext("units/page", attributes("test.Page", "shared"));
    root.createSubcontext("units/page/inner", null);
    // inner lies inside units/page, the test.Page object above it, which is its unit. units itself
    // has no class and is no unit root.
    assertEquals("units/page", root.getUnit("units/page/inner").getNameInNamespace());
    assertTrue(root.isPartOfUnit("units/page/inner"));
    assertFalse(root.isRootOfUnit("units"));

    Object alice = user("alice");
    grant("units", alice, "Pcd.Read", "Pcd.WriteAttributes", "Pcd.Use");
    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, alice);
    env.put("com.torberel.portal.pcd.gl.personalization_principal", alice);
    // With the same user as personalization principal, the change is stored as that user's copy.
    // The user reads the personalised value while root still reads "shared".
    contextOf(env).modifyAttributes("units/page", DirContext.REPLACE_ATTRIBUTE, attributes(null, "alice's"));
    assertEquals("alice's", contextOf(env).getAttributes("units/page").get("s").get());
    assertEquals("shared", root.getAttributes("units/page").get("s").get());

    Hashtable urls = new Hashtable();
    urls.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
    urls.put(Context.URL_PKG_PREFIXES, "com.torberel.jndi.providers");
    // URL_PKG_PREFIXES lets JNDI find the URL context factories for schemes such as pcd:,
    // pcdshort:, ucd:, ucdroot: and pcdpers: under this package prefix.
    InitialContext ic = new InitialContext(urls);

    // The short name is made from the PCD URL and escaped before it is put after pcdshort:, and it
    // leads to the same object as the pcd: URL.
    String shortName = utils.escapeShortName(utils.convertUrlToShortName("pcd:units/page"));
    assertEquals("shared", ((DirContext) ic.lookup("pcdshort:" + shortName)).getAttributes("").get("s").get());
    assertEquals("shared", ((DirContext) ic.lookup("pcd:units/page")).getAttributes("").get("s").get());

    urls.put(Context.SECURITY_PRINCIPAL, alice);
    // ucd: is the current principal's own user context; an object created there is listed alone.
    DirContext ucd = (DirContext) new InitialContext(urls).lookup("ucd:");
    ucd.createSubcontext("notes", attributes(null, "note"));
    assertEquals(Collections.singletonList("notes"), names(Collections.list(ucd.list(""))));
    // The service user finds one entry under ucdroot:.
    assertEquals(1, Collections.list(((Context) ic.lookup("ucdroot:")).list("")).size());

    // the pcdpers: root's ACL names the built-in group Everyone
    Object everyone = null;
    try {
      everyone = Pcd.getInstance().getEveryoneGroup();
    } catch (NamingException e) {
      // "No such group"
    }
    // Marks the test skipped when no Everyone group exists; the assertions above have already
    // passed by then.
    Assume.assumeNotNull(everyone);
    urls.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
    ic = new InitialContext(urls);
    String aliceId = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(alice).getUmId();
    // The user's UM ID is the one listed as personalising units/page, and pcdpers: under that ID
    // lists the objects that user personalised.
    assertEquals(Collections.singletonList(aliceId), ((IPersAdmin) ic.lookup("pcdpers:")).getPersonalizingPrincipalIds("units/page", null));
    assertEquals(Collections.singletonList("units/page"), names(Collections.list(((Context) ic.lookup("pcdpers:" + aliceId)).list(""))));
  }

  @Test
  public void anAclGrantsReadingToOneUserAndDeniesTheOthers() throws Exception {
    root.createSubcontext("secured", attributes(null, "secret"));
    Object alice = user("alice");
    Object bob = user("bob");
    // Only reading is granted on secured.
    grant("secured", alice, "Pcd.Read");

    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, alice);
    DirContext asAlice = contextOf(env);
    assertEquals("secret", asAlice.getAttributes("secured").get("s").get());
    try {
      // Read alone does not allow writing, so the modify throws PermissionControlException.
      asAlice.modifyAttributes("secured", DirContext.REPLACE_ATTRIBUTE, attributes(null, "changed"));
      fail();
    } catch (PermissionControlException e) {
      // reading does not allow writing
    }
    // The second user has no ACL entry and is refused even reading.
    env.put(Context.SECURITY_PRINCIPAL, bob);
    try {
      contextOf(env).getAttributes("secured");
      fail();
    } catch (PermissionControlException e) {
      // bob has no entry
    }
  }

  @Test
  public void listenersObserversAndASecondContextSeeAChange() throws Exception {
    root.createSubcontext("watched", attributes("test.Page", "old"));
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    ((IPcdInternalUtils) utils).getEventDispatcher().addListener(new CompositeName("watched"), "test.Page", new ObjectChangePcdListener() {
      public void objectChanged(PcdEvent event) {
        events.add(event.getNameInNamespace());
      }

      public void childListResorted(PcdEvent event) {
      }

      public void dlTargetChanged(PcdEvent event) {
      }

      public void unitReimported(PcdEvent event) {
      }
    });
    final List<ObservableEvent> observed = new ArrayList<ObservableEvent>();
    IPcdContext watched = (IPcdContext) root.lookup("watched");
    watched.register(new IObserver() {
      public void observe(ObservableEvent event) {
        observed.add(event);
      }
    });
    // A context from its own initial context, separate from root, used to check that other
    // contexts see the change.
    DirContext second = (DirContext) init.getInitialPcdContext(null).lookup("watched");
    assertEquals("old", second.getAttributes("").get("s").get());

    root.modifyAttributes("watched", DirContext.REPLACE_ATTRIBUTE, attributes(null, "new"));
    // The second context sees the new value without a new lookup, and the observer already holds
    // UPDATE when the modify returns.
    assertEquals("new", second.getAttributes("").get("s").get());
    assertTrue(observed.contains(ObservableEvent.UPDATE));
    // Waits at most 100 × 50 ms = 5 s for the listener's event and stops as soon as one arrives.
    for (int i = 0; i < 100 && events.isEmpty(); i++) {
      Thread.sleep(50);
    }
    // Exactly one event, for watched.
    assertEquals(Collections.singletonList("watched"), events);
  }

  @Test
  public void anObserverRegisteredAtAPartInsideAUnitJoinsTheUnitsObservers() throws Exception {
    root.createSubcontext("observedUnit", attributes("test.Page", "page"));
    root.createSubcontext("observedUnit/inner", null);
    XfsContext unit = (XfsContext) XfsFactory.getInstance().getXfsObjectCached(new PcdName("observedUnit"), XfsFactory.DATA);
    IBasicObserver observer = new IBasicObserver() {
      public void observe(TransactionHandle handle, NotifItems items) {
      }
    };
    // Registers the observer at the inner part, which must add it to the observers of its unit
    // observedUnit.
    unit.getUnitInternalChild(null, new PcdName("inner")).registerBasicObserver(observer);
    assertTrue(unit.getBasicObservers().contains(observer));
  }

  @Test
  public void aChangeSendsAnIndexingMessage() throws Exception {
    // assertTrue makes missing JMS 2.0 a failure carrying this message, not a skip.
    assertTrue("ActiveMQ 5.18 needs JMS 2.0: jakarta.jms:jakarta.jms-api:2.0.3 instead of javax.jms:jms-api:1.1 in the pom", jms2());
    javax.jms.Connection connection = brokerConnection();
    try {
      MessageConsumer consumer = indexingQueue(connection);
      root.createSubcontext("indexed", attributes("test.Page", "old"));
      // Drains the messages the creation sent, waiting up to 100 ms for each, so the next receive
      // gets the modification's message.
      while (consumer.receive(100) != null) {
        // the creation
      }
      root.modifyAttributes("indexed", DirContext.REPLACE_ATTRIBUTE, attributes(null, "new"));
      ObjectMessage message = (ObjectMessage) consumer.receive(5000);
      HashMap<String, Byte> expected = new HashMap<String, Byte>();
      expected.put("pcd:indexed", Byte.valueOf((byte) 1));
      // The message body is a map from the changed object's PCD URL to a byte value, compared as a
      // whole.
      assertEquals(expected, message.getObject());
    } finally {
      connection.close();
    }
  }

  @Test
  public void theMainsOfTheToolsRunAsIntended() throws Exception {
    // Keeps the real System.out; the finally restores it even when a main throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush is on, so everything printed is in the buffer when the text is read.
    System.setOut(new PrintStream(printed, true));
    try {
      ExpressionFactory.main(new String[0]);
      com.torberel.portal.pcd.gl.util.AbstractLeanHashMap.main(new String[0]);
      com.torberel.portal.pcd.gl.admin.AdminTraceabilityConfiguration.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    String text = printed.toString();
    assertTrue(text.contains("fully reduced case-insensitive exp:(com.sap.portal.pcd.gl.AtomicName:com.sap.portal.pcd.gl.compareStrengthPrimary:=*ADMIN*)"));
    assertTrue(text.contains("GET Test-1 = Test-1 - OK"));
    assertTrue(text.contains("\".*\\.sap\\.porta.?\" <-> \"com.sap.portal\" true"));
    assertTrue(text.contains("\".*\\.sap\\.porta.?\" <-> \"com.sap.portals\" false"));
  }

  @Test
  public void healthChecksCountWhatIsOrphanedAndThePoolReportsItsState() throws Exception {
    Connection connection = PlFactory.getInstance().getNonJtaConnection();
    try {
      // Writes a unit attribute row directly over JDBC, bypassing the PCD, so that it belongs to
      // no object.
      PreparedStatement stmt = connection.prepareStatement("INSERT INTO EP_UNIT_ATTRS3 (ID, ATTR_NAME_NUM, ATTR_VAL_TYPE, INT_VALUE) VALUES (?, ?, 2, 1)");
      // A 20-byte value filled with one repeated byte, used as both ID and ATTR_NAME_NUM. The row
      // stays in the shared database for the rest of the run.
      byte[] noObject = new byte[20];
      Arrays.fill(noObject, (byte) 0x5A);
      stmt.setBytes(1, noObject);
      stmt.setBytes(2, noObject);
      stmt.executeUpdate();
      // Commits before closing, so the row is visible to the health checks below.
      connection.commit();
    } finally {
      connection.close();
    }
    HealthChecks healthChecks = new HealthChecks();
    healthChecks.init(Pcd.getInstance().getTrace());
    // Exactly the inserted row is counted as a unit attribute without an object. With no
    // parentless objects, that check answers DB_OK.
    assertEquals(1L, healthChecks.getCountObjectlessUnitAttributes());
    assertEquals(HealthChecks.DB_OK, healthChecks.getCountParentlessObjects());
    Serializable[][] pool = new AttributePoolAdministration(Pcd.getInstance().getTrace()).getPoolState();
    // The first cell of the pool state table is the Implementation label.
    assertEquals("Implementation", pool[0][0]);
  }

  @Test
  public void aRevokedPermissionIsDeniedAtTheNextCheck() throws Exception {
    root.createSubcontext("revoked", attributes(null, "secret"));
    Object carol = user("carol");
    Object service = Pcd.getInstance().getServiceUser();
    // The object is new and has no own ACL yet, so one is created here.
    IAcl acl = ((IPcdContext) root.lookup("revoked")).getAclHandle().createAcl(service);
    com.torberel.portal.pcd.gl.IAclEntry reading = acl.createAclEntry(service, carol, "Pcd.Read");

    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, carol);
    assertEquals("secret", contextOf(env).getAttributes("revoked").get("s").get());
    // removeAclEntry answers true for the removed entry. The next fresh context must then deny
    // reading.
    assertTrue(acl.removeAclEntry(service, reading));
    try {
      contextOf(env).getAttributes("revoked");
      fail("carol's reading right was removed");
    } catch (PermissionControlException e) {
      // revoked
    }
  }

  @Test
  public void anIndexingMessageKeepsASiblingThatSharesTheNamesStart() throws Exception {
    assertTrue("ActiveMQ 5.18 needs JMS 2.0", jms2());
    javax.jms.Connection connection = brokerConnection();
    try {
      MessageConsumer consumer = indexingQueue(connection);
      // Both creations run in one transaction of the service user and are committed together, so
      // they reach the queue in one indexing message. leave in the finally releases the handle
      // whether or not commit succeeds.
      com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper tx =
          com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory.getInstance().requireTransactionHandle(Pcd.getInstance().getServiceUser());
      try {
        root.createSubcontext("prefix", attributes("test.Page", "a"));
        root.createSubcontext("prefix-b", attributes("test.Page", "b"));
        tx.commit();
      } finally {
        tx.leave();
      }
      ObjectMessage message = (ObjectMessage) consumer.receive(5000);
      HashMap<?, ?> urls = (HashMap<?, ?>) message.getObject();
      // "prefix" is the start of "prefix-b", and both keys must be in the map.
      assertTrue(String.valueOf(urls), urls.containsKey("pcd:prefix"));
      assertTrue(String.valueOf(urls), urls.containsKey("pcd:prefix-b"));
    } finally {
      connection.close();
    }
  }
  private static javax.jms.Connection brokerConnection() throws Exception {
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(BROKER);
    // ActiveMQ deserialises ObjectMessage bodies only from trusted packages. java.util and
    // java.lang cover the HashMap, String and Byte of the indexing message.
    factory.setTrustedPackages(java.util.Arrays.asList("java.util", "java.lang"));
    return factory.createConnection();
  }

  /** Starts the connection and answers a consumer of the indexing queue, emptied of earlier messages. */
  private static MessageConsumer indexingQueue(javax.jms.Connection connection) throws Exception {
    // A JMS connection delivers nothing to its consumers until it is started.
    connection.start();
    Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    MessageConsumer consumer = session.createConsumer(session.createQueue("PcmIndexingChangeListenerQueue"));
    // Drains older messages with 100 ms waits; the loop ends at the first wait that returns
    // nothing.
    while (consumer.receive(100) != null) {
      // messages of the other tests
    }
    return consumer;
  }
}
