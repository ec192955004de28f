/*
 * Starts an application server on an in-memory H2 database named transport-source and fills it
 * with two PCD objects, the first carrying an ACL entry for user alice. It then writes the export
 * files that the tests read, stops that server and starts a second one on an empty
 * transport-target database. The tests import those files into the target and check what arrives
 * there. Before each test, emptyTarget deletes everything under portal_content, so the tests share
 * only the server and the files on disk. Every helper looks up the PCD engine service through JNDI
 * on each call and passes options that run synchronously as the service user.
 */
package com.torberel.portal.transport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.engine.boot.ApplicationServer;
import com.torberel.portal.pcd.gl.IAcl;
import com.torberel.portal.pcd.gl.IAclHandle;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdAccess;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.gl.transport.PcdGlImportTransportHandlerFactory;
import com.torberel.portal.pcd.gl.transport.PcdTransportTextData;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ObjectAlreadyLockedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transport application's jobs, from the PCD service's start (pcd-server.properties, H2 in
 * memory): content is exported from one database and imported into another, empty one.
 */
public class TransportProcessorTest {

    /**
     * Relative to the working directory. The export files live here, and start also puts the
     * share, temp and report directories under it.
     */
    private static final String DIR = "transport";

    /**
     * Holds whichever server is running. That is the source server during
     * exportFromTheFirstDatabase and the target server for all tests after it; stop shuts down the
     * target server.
     */
    private static ApplicationServer server;

    /** Packages written by the first database: with ACLs, without, of a transport package, sorted. */
    private static File withAcls = new File(DIR, "with-acls.epa");
    private static File dataOnly = new File(DIR, "data-only.epa");
    private static File ofPackage = new File(DIR, "package.epa");
    private static File sorted = new File(DIR, "sorted.epa");
    /**
     * A single-object file written by the basic transport rather than by the processor. The tests
     * import it object by object, and they also show that importPackage refuses it.
     */
    private static File single = new File(DIR, "obj1.ept");

    private static ITransportStatus exportStatus;

    @BeforeClass
    public static void exportFromTheFirstDatabase() throws Exception {
        server = start("transport-source");
        IPcdUtils utils = PcdAccess.getPcdUtils();
        IPcdContext root = root();
        // The parent must exist before obj1 and obj2 can be created under it.
        root.createSubcontext("portal_content", null);
        // Builds obj1 and obj2 with color blue1/blue2 and titles "Title 1"/"Titel 1" and "Title
        // 2"/"Titel 2". The tests read these exact values back in the target.
        for (int i = 1; i <= 2; i++) {
            IPcdAttributes attrs = utils.createPcdAttributes();
            IPcdAttribute color = utils.createPcdAttribute(PcdAttributeValueType.STRING, "color");
            color.add("blue" + i);
            attrs.put(color);
            IPcdAttribute title = utils.createPcdAttribute(PcdAttributeValueType.TEXT, "title");
            // A TEXT attribute keeps one value per locale. The tests read the German one to see
            // which text reached an object.
            title.set(Locale.ENGLISH, "Title " + i);
            title.set(Locale.GERMAN, "Titel " + i);
            attrs.put(title);
            root.createSubcontext("portal_content/obj" + i, attrs);
        }
        IPortalPrincipalFactory principals = Pcd.getInstance().getPrincipalFactory();
        principals.createPrincipal(PortalPrincipalType.USER, "alice");
        // The service user both owns the ACL and is the principal that options() runs as.
        Object service = Pcd.getInstance().getServiceUser();
        IAclHandle handle = ((IPcdContext) root.lookup("portal_content/obj1")).getAclHandle();
        // Reuses obj1's own ACL if it has one and otherwise creates one owned by the service user.
        // Either way, alice gets a single Pcd.Read entry, which is why imports with ACLs expect
        // exactly 1 entry.
        IAcl acl = handle.getOwnAcl() == null ? handle.createAcl(service) : handle.getOwnAcl();
        acl.createAclEntry(service, principals.getPrincipal(PortalPrincipalType.USER, "alice").getUmObject(), "Pcd.Read");

        // data_and_acl makes the export carry ACLs. The same table goes to createExportObject and
        // to exportList, and the null last argument means no transport package.
        Hashtable options = options();
        options.put("com.sap.portal.transport.transport_mode", "data_and_acl");
        exportStatus = processor().exportList(objects(options, "obj1", "obj2"), withAcls.getAbsolutePath(), options, null);
        options = options();
        // A fresh table with no transport_mode, so this file carries data only; importing it
        // leaves obj1 without an own ACL.
        processor().exportList(objects(options, "obj1", "obj2"), dataOnly.getAbsolutePath(), options, null);

        // A transport package: a PCD object whose attributes in the transport namespace are the options
        // of the objects exported for it.
        IPcdAttributes packageAttrs = utils.createPcdAttributes();
        packageAttrs.put("com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.transport.TransportPackage");
        packageAttrs.put(utils.createPcdAttribute(PcdAttributeValueType.STRING, "com.sap.portal.transport.transport_mode"));
        packageAttrs.get("com.sap.portal.transport.transport_mode").add("data_and_acl");
        root.createSubcontext("portal_content/package", packageAttrs);
        options = options();
        // This export object is built by hand rather than with createExportObject. Its options
        // name no transport_mode, so the data_and_acl later found in package.epa can only come
        // from the package object's attribute.
        List plain = new ArrayList();
        plain.add(new ITransportObject() {
            public String getObjectUrl() {
                return "pcd:portal_content/obj1";
            }

            // Only the URL and the state are given; the type and display names are null.
            public byte getState() {
                return UNDEFINED;
            }

            public String getObjectType() {
                return null;
            }

            public String getDisplayName(Locale locale) {
                return null;
            }
        });
        // The last argument is the package URL. The file records it as the package_url property.
        processor().exportList(plain, ofPackage.getAbsolutePath(), options, "pcd:portal_content/package");

        // obj2 gets the lower sort number, so the package lists it first.
        ((IExtendedTransportProcessor) processor()).registerTransportSortNumberHandler("reverse", new ITransportSortNumberHandler() {
            public int getSortNumber(IExportObject anObject) {
                return anObject.getObjectUrl().endsWith("obj1") ? 2 : 1;
            }
        });
        options = options();
        options.put("com.sap.portal.transport.transport_order", "reverse");
        processor().exportList(objects(options, "obj1", "obj2"), sorted.getAbsolutePath(), options, null);

        admin().getBasicTransport();
        ((ITransport) admin().getBasicTransport()).exportObject("pcd:portal_content/obj1", options(), single.getAbsolutePath());
        // The source server is stopped before the target server starts on a differently named
        // in-memory database. The export files in DIR stay behind for the tests.
        server.stop();

        // This single target server serves every test, so state such as the import lock must be
        // reset by the test that changes it.
        server = start("transport-target");
    }

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Before
    public void emptyTarget() throws Exception {
        try {
            // Collections.list copies the children before any is destroyed, so deleting does not
            // disturb the enumeration.
            for (Object child : Collections.list(root().list("portal_content"))) {
                root().destroySubcontext("portal_content/" + ((NameClassPair) child).getName());
            }
        } catch (NameNotFoundException e) {
            // nothing imported yet
        }
    }

    private static ApplicationServer start(String database) throws Exception {
        // Both servers load the same settings file and differ only in the database name and these
        // overrides.
        Properties settings = ApplicationServer.loadSettings("pcd-server.properties");
        // Swaps the file path for an in-memory H2 database. For example, "./target/pcd/pcd;"
        // becomes "mem:transport-target;DB_CLOSE_DELAY=-1;". DB_CLOSE_DELAY=-1 keeps the H2
        // database alive while the JVM runs, not just while a connection is open. If the path text
        // is absent, replace changes nothing.
        settings.setProperty("server.jdbc.url", settings.getProperty("server.jdbc.url").replace("./target/pcd/pcd;", "mem:" + database + ";DB_CLOSE_DELAY=-1;"));
        settings.setProperty("Pcd.Share", DIR + "/share");
        settings.setProperty("Pcd.Temp", DIR + "/temp");
        settings.setProperty("Pcd.TransportApplication.ProcessReportDir", DIR + "/reports");
        ApplicationServer applicationServer = new ApplicationServer(settings);
        applicationServer.start();
        return applicationServer;
    }

    private static IAccessToAdminFunctions admin() throws NamingException {
        // A fresh lookup on each call, so after the restart the helpers reach the target server's
        // service.
        return (IAccessToAdminFunctions) new InitialContext().lookup(IAccessToAdminFunctions.PCD_ENGINE_SERVICE);
    }

    private static TransportProcessorImpl processor() throws NamingException {
        // Cast to the implementation so the tests can call setNoImportLock, isImportLocked and
        // numberOfImportsRunning, and can cast on to IExtendedTransportProcessor.
        return (TransportProcessorImpl) admin().getTransportProcessor();
    }

    private static IPcdContext root() throws NamingException {
        // Looking up the empty name gives the root context, opened with the service user from
        // options().
        return (IPcdContext) TransportProcessorUtils.getInitialPcdContext(options()).lookup("");
    }

    /** Synchronous run as the service user. */
    private static Hashtable options() throws NamingException {
        // A new table on each call, so tests can remove or add keys without affecting each other.
        // The threaded test drops EXECUTIONMODE, and the anonymous test drops SECURITY_PRINCIPAL.
        Hashtable options = new Hashtable();
        options.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
        options.put("EXECUTIONMODE", "SYNC_EXECUTIONMODE");
        return options;
    }

    /**
     * Builds one export object per name under portal_content, passing the same options the later
     * exportList call receives. The second argument is null.
     */
    private static List objects(Hashtable options, String... names) throws NamingException {
        List list = new ArrayList();
        for (String name : names) {
            list.add(processor().createExportObject("pcd:portal_content/" + name, null, options));
        }
        return list;
    }

    /**
     * Keeps the list's order, because packageListsItsObjectsInTransportOrder compares the result
     * as a string.
     */
    private static List<String> urls(List objects) {
        List<String> urls = new ArrayList<String>();
        for (Object object : objects) {
            urls.add(((ITransportObject) object).getObjectUrl());
        }
        return urls;
    }

    /**
     * Returns the first value of the color attribute. importListImportsOnlyTheChosenObjects relies
     * on the NameNotFoundException raised for an object that was not imported.
     */
    private static String color(String name) throws NamingException {
        return (String) root().getAttributes("portal_content/" + name).get("color").get();
    }

    private static IAcl acl(String name) throws NamingException {
        // Null means the object has no ACL of its own, which is how the data-only import is
        // recognised.
        return ((IPcdContext) root().lookup("portal_content/" + name)).getAclHandle().getOwnAcl();
    }

    @Test
    public void exportedPackageOpensAndImportsIntoAnEmptyDatabaseWithOrWithoutAcls() throws Exception {
        // The result of the @BeforeClass export, with no failed objects.
        assertEquals(ITransportStatus.StatusCode.FINISHED, exportStatus.getStatusCode());
        assertEquals(0, exportStatus.getErrorObjectsCount());
        // Opening only reads the package's object list and properties; nothing is imported.
        IPackageFile packageFile = processor().openPackageFile(withAcls.getAbsolutePath(), new Hashtable());
        assertEquals(2, packageFile.getObjectList().size());
        assertTrue(urls(packageFile.getObjectList()).contains("pcd:portal_content/obj2"));
        // The export's transport_mode option is stored among the package properties.
        assertEquals("data_and_acl", packageFile.getProperties().get("com.sap.portal.transport.transport_mode"));

        ITransportStatus status = processor().importPackage(withAcls.getAbsolutePath(), options());
        assertEquals(ITransportStatus.StatusCode.FINISHED, status.getStatusCode());
        assertEquals(0, status.getErrorObjectsCount());
        Attributes obj1 = root().getAttributes("portal_content/obj1");
        assertEquals("blue1", obj1.get("color").get());
        assertEquals("Titel 1", ((IPcdAttribute) obj1.get("title")).get(Locale.GERMAN));
        assertEquals("blue2", color("obj2"));
        // One entry: alice's Pcd.Read, carried over from the source.
        assertEquals(1, acl("obj1").getAclEntries().size());

        // Empties the target again so the data-only file is imported into an empty database within
        // the same test.
        emptyTarget();
        processor().importPackage(dataOnly.getAbsolutePath(), options());
        assertEquals("blue1", color("obj1"));
        // The data-only package creates no own ACL on obj1.
        assertNull(acl("obj1"));
    }

    @Test
    public void overwriteBehaviourDecidesOverAnObjectThatExists() throws Exception {
        // Imports obj1 and then sets its color to red, so the object that now exists differs from
        // the one in the package.
        processor().importPackage(dataOnly.getAbsolutePath(), options());
        root().modifyAttributes("portal_content/obj1", new ModificationItem[] {
            new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("color", "red")) });
        Hashtable options = options();
        // With NO_OVERWRITE the existing red obj1 is kept. The test expects state 2 for the first
        // item of the first details list.
        options.put("KEY_OVERWRITE_BEHAVIOUR", "NO_OVERWRITE");
        ITransportStatus status = processor().importPackage(dataOnly.getAbsolutePath(), options);
        assertEquals("red", color("obj1"));
        assertEquals(2, ((ITransportStatusItem) status.getStatusDetails(0).get(0)).getState());
        // The same table is reused with FORCE, which replaces red with the package's blue1.
        options.put("KEY_OVERWRITE_BEHAVIOUR", "FORCE");
        processor().importPackage(dataOnly.getAbsolutePath(), options);
        assertEquals("blue1", color("obj1"));
    }

    @Test
    public void importListImportsOnlyTheChosenObjects() throws Exception {
        List chosen = new ArrayList();
        // The chosen objects must come from the package's own list, since importList matches
        // against that file's objects. Only the one ending in obj2 is kept.
        for (Object object : processor().openPackageFile(dataOnly.getAbsolutePath(), new Hashtable()).getObjectList()) {
            if (((ITransportObject) object).getObjectUrl().endsWith("obj2")) {
                chosen.add(object);
            }
        }
        processor().importList(dataOnly.getAbsolutePath(), chosen, options());
        assertEquals("blue2", color("obj2"));
        // obj1 was never chosen, so color throws NameNotFoundException.
        try {
            color("obj1");
            fail("obj1 was not chosen");
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void threadedImportReportsItsStatusAndWritesItsReport() throws Exception {
        Hashtable options = options();
        // Without EXECUTIONMODE the import runs in its own thread, and the returned status may not
        // be finished yet.
        options.remove("EXECUTIONMODE");
        ITransportStatus status = processor().importPackage(dataOnly.getAbsolutePath(), options);
        String id = status.getId();
        // Polls by id up to 200 times at 50 ms, roughly 10 seconds, until the status reports
        // FINISHED.
        for (int i = 0; i < 200 && !ITransportStatus.StatusCode.FINISHED.equals(status.getStatusCode()); i++) {
            Thread.sleep(50);
            status = processor().getTransportStatus(id);
        }
        assertEquals(ITransportStatus.StatusCode.FINISHED, status.getStatusCode());
        assertEquals("blue2", color("obj2"));

        // The process id is the part after the last '/'; an id with no '/' gives lastIndexOf -1
        // and so the whole id. The report path follows the ProcessReportDir set in start, for
        // example transport/reports/Import/<today>/<processId>.xml.
        String processId = id.substring(id.lastIndexOf('/') + 1);
        File report = new File(DIR, "reports/Import/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "/" + processId + ".xml");
        // The report may appear after the status turns FINISHED, so the test waits up to about 5
        // seconds for it.
        for (int i = 0; i < 100 && !report.isFile(); i++) {
            Thread.sleep(50);
        }
        assertTrue(report + " written", report.isFile());
        ITransportStatus bound = null;
        // The status is also bound in the PCD under its id. The lookup is retried every 50 ms
        // while it throws NameNotFoundException.
        for (int i = 0; i < 100 && bound == null; i++) {
            try {
                bound = (ITransportStatus) TransportProcessorUtils.getInitialPcdContext(options()).lookup(id);
            } catch (NameNotFoundException notYet) {
                Thread.sleep(50);
            }
        }
        assertEquals(ITransportStatus.StatusCode.FINISHED, bound.getStatusCode());
        // data-only.epa holds two objects, obj1 and obj2.
        assertEquals(2, bound.getTotalObjectsCount());
    }

    @Test
    public void importIsRefusedWhileImportsAreLocked() throws Exception {
        // The lock is reset in finally because the server is shared, and a lock left behind would
        // make later tests' imports fail.
        processor().setNoImportLock(true);
        try {
            processor().importPackage(dataOnly.getAbsolutePath(), options());
            fail("an import while imports are locked");
        } catch (TransportApplicationException expected) {
        } finally {
            processor().setNoImportLock(false);
        }
        // After the reset the lock is off, and the same import then succeeds.
        assertFalse(processor().isImportLocked());
        processor().importPackage(dataOnly.getAbsolutePath(), options());
        assertEquals("blue1", color("obj1"));
    }

    @Test
    public void runsWithoutAPrincipalOrWithoutAPackageDescriptorAreRefused() throws Exception {
        Hashtable anonymous = options();
        // Without a principal the import is refused rather than run anonymously.
        anonymous.remove(Context.SECURITY_PRINCIPAL);
        try {
            processor().importPackage(dataOnly.getAbsolutePath(), anonymous);
            fail("an import without a user");
        } catch (TransportApplicationException expected) {
        }
        try {
            // An .ept single-object file is refused by importPackage, which expects a package
            // descriptor.
            processor().importPackage(single.getAbsolutePath(), options());
            fail("an .ept file has no PACKAGE-INF/package.xml");
        } catch (TransportApplicationException expected) {
        }
        // Neither refused run remains counted as running.
        assertEquals(0, processor().numberOfImportsRunning());
    }

    /** Then the component's translated texts, deployed to the text container, reach the object's text attribute. */
    @Test
    public void deploymentOfAnArchiveImportsItAsTheServiceUser() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Deploys the package through the server's command interface and collects the command
        // output in out. The test takes an output starting with "Deployed" as success and then
        // finds the data and alice's ACL entry in the target.
        server.execute("DEPLOY pcd " + withAcls.getAbsolutePath() + " content sap.com", new PrintStream(out, true));
        assertTrue(out.toString(), out.toString().startsWith("Deployed"));
        assertEquals("blue1", color("obj1"));
        assertEquals(1, acl("obj1").getAclEntries().size());

        // The file name holds the object path and the locale suffix _de. mkdirs is needed because
        // the texts directory does not exist before this test.
        File german = new File(DIR, "texts/portal_content/obj1_de.properties");
        german.getParentFile().mkdirs();
        Properties texts = new Properties();
        texts.setProperty(PcdTransportTextData.generateTextResourceKey("//title"), "Titel aus dem Textcontainer");
        FileOutputStream file = new FileOutputStream(german);
        texts.store(file, null);
        file.close();
        // The same out stream is reused, and this deployment's output is not checked; only the
        // resulting title is.
        server.execute("DEPLOY texts " + new File(DIR, "texts").getAbsolutePath() + " content sap.com", new PrintStream(out, true));
        // The German title now comes from the text container, no longer the "Titel 1" that the
        // package carried.
        assertEquals("Titel aus dem Textcontainer", ((IPcdAttribute) root().getAttributes("portal_content/obj1").get("title")).get(Locale.GERMAN));
    }

    @Test
    public void exportOfATransportPackageTakesItsOptions() throws Exception {
        IPackageFile packageFile = processor().openPackageFile(ofPackage.getAbsolutePath(), new Hashtable());
        // Set from the package URL given as exportList's last argument in @BeforeClass.
        assertEquals("pcd:portal_content/package", packageFile.getProperties().get("com.sap.portal.transport.app.package_url"));
        assertEquals("data_and_acl", packageFile.getProperties().get("com.sap.portal.transport.transport_mode"));
        processor().importPackage(ofPackage.getAbsolutePath(), options());
        // The export options had no transport_mode, so this ACL entry shows the mode was taken
        // from the package object.
        assertEquals(1, acl("obj1").getAclEntries().size());
    }

    @Test
    public void packageListsItsObjectsInTransportOrder() throws Exception {
        List objects = processor().openPackageFile(sorted.getAbsolutePath(), new Hashtable()).getObjectList();
        assertEquals("[pcd:portal_content/obj2, pcd:portal_content/obj1]", urls(objects).toString());
    }

    @Test
    public void singleObjectTransportThroughTheContentDirectoryHandlers() throws Exception {
        ITransport transport = (ITransport) admin().getBasicTransport();
        // Imports obj1 from the .ept file through the basic transport rather than the processor.
        transport.importObject(single.getAbsolutePath(), options(), true);
        assertEquals("blue1", color("obj1"));

        // The lock handler comes from the import handler factory, looked up by its id with a null
        // second argument.
        ILockHandler locks = (ILockHandler) PcdGlImportTransportHandlerFactory.getInstance().getTransportHandler(ILockHandler.TRANSPORTHANDLER_ID, null);
        // alice takes the lock on obj1 in session s1.
        locks.setLock("pcd:portal_content/obj1", "alice", "s1", "test");
        try {
            // A second user in another session is refused while alice holds the lock, and the
            // exception names the holder.
            locks.setLock("pcd:portal_content/obj1", "bob", "s2", "test");
            fail("the object is locked by alice");
        } catch (ObjectAlreadyLockedException expected) {
            assertEquals("alice", expected.getUserId());
        }
        // Once alice releases it, bob can take the lock. bob then releases it, so no lock is left
        // for other tests.
        locks.releaseLock("pcd:portal_content/obj1", "alice", "s1");
        locks.setLock("pcd:portal_content/obj1", "bob", "s2", "test");
        locks.releaseLock("pcd:portal_content/obj1", "bob", "s2");
    }

    @Test
    public void textOnlyImportGoesToTheObjectTheModifierNames() throws Exception {
        // Imports obj1 and obj2 first, so obj2 exists with the German title "Titel 2" before the
        // texts arrive.
        processor().importPackage(dataOnly.getAbsolutePath(), options());
        ITransport transport = (ITransport) admin().getBasicTransport();
        Hashtable options = options();
        options.put("com.sap.portal.transport.transport_mode", "textonly");
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        transport.exportObject("pcd:portal_content/obj1", options, texts);
        // The textonly export of obj1 is kept in memory and imported straight back. The modifier
        // renames context names containing obj1 to obj2, so obj1's texts land on obj2 and its
        // German title becomes "Titel 1".
        transport.importObject(new ByteArrayInputStream(texts.toByteArray()), options, true, new IImportModifier() {
            public String updateContextName(String name) {
                return name.replace("obj1", "obj2");
            }
            public String updateDeltaLinkTargetName(String name, String source) {
                return name;
            }
            public String updateLinkRefTargetName(String name, String target) {
                return name;
            }
            public String updateRelationTargetName(String name, String url) {
                return name;
            }
            public String updateRelationSourceName(String name, String url) {
                return name;
            }
            public List<ModificationItem>[] updateAttributes(Attributes[] attributes, String parent, String name) {
                // Link and relation names pass through unchanged, and null here asks for no
                // attribute changes.
                return null;
            }
        });
        assertEquals("Titel 1", ((IPcdAttribute) root().getAttributes("portal_content/obj2").get("title")).get(Locale.GERMAN));
    }

    @Test
    public void utilsMainPrintsTheAtomicNamesOfItsSampleUrls() {
        // Captures main's output, then restores System.out in finally so that later output is not
        // lost even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            TransportProcessorUtils.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // A URL with a query and a URL with trailing slashes are both expected to give the atomic
        // name PCD.
        assertTrue(out.toString().contains("URL=\"pcd:absolute/url/test/for/PCD?param=xyz\"\t\t\tatomic name=\"PCD\""));
        assertTrue(out.toString().contains("URL=\"absolute/url/test/for/PCD//\"\t\t\tatomic name=\"PCD\""));
    }
}
