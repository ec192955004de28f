/*
 * Starts a standalone PCD on an in-memory H2 database once for every case and fills it with a
 * small content tree, a lock and a raw parent-less row. Each console line then goes through
 * InputParser and CommandExecutor while System.out is captured. Commands that write to the file
 * logger are wrapped in logger on and logger off, and their log file is read back.
 * consistencycheck writes CSV result files under logs, which removeinconsistencies then consumes.
 * The StandAloneTests overview checks run directly against the same database, so a change one case
 * makes is visible to the others.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sap.portal.locks.LockManagerFactory;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.PcdSchemaManager;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.standalone.Init;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Properties;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The console's commands as MainConsole runs them (InputParser, CommandExecutor), on a PCD in H2 that holds a folder,
 * a role and an iView unit, a delta link from the role to the iView, a second link to that link, a link whose target
 * was removed, a lock and one parent-less object.
 */
public class MainConsoleTest {

    /**
     * This is the attribute that sets an object's class on each created subcontext.
     */
    private static final String CLASS = "com.sap.portal.pcd.gl.ObjectClass";

    @BeforeClass
    public static void startPcdWithContent() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Properties props = new Properties();
        props.setProperty("Pcd.Pl.JdbcDriver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // INIT runs the lock-table script and then the PCD script, and the escaped semicolon
        // separates the two RUNSCRIPT commands inside the URL.
        props.setProperty("Pcd.Pl.JdbcUrl", "jdbc:h2:mem:admintools;DB_CLOSE_DELAY=-1;INIT="
                + "RUNSCRIPT FROM 'classpath:com/sap/portal/locks/ep_locks_h2.sql'\\;"
                + "RUNSCRIPT FROM 'classpath:com/torberel/portal/pcd/pl/ep_pcd_h2.sql'");
        props.setProperty("Pcd.Pl.DatabaseUser", "sa");
        // init takes the properties first and initPlFactory follows; both must run before any PCD
        // context or pooled connection is requested below.
        Init.getInstance().init(props);
        Init.getInstance().initPlFactory();

        // Each of the two unit classes gets a schema entry copying whichever of the GlContext
        // factory and Java class attributes exist, so these classes are set up with the same
        // factories and classes as plain folders.
        Attributes glContext = PcdSchemaManager.getInstance().getSchema().getAttributes("com.sap.portal.pcd.gl.GlContext");
        for (String unitClass : new String[] {"com.torberel.portal.role", "com.torberel.portal.iview"}) {
            BasicAttributes entry = new BasicAttributes();
            for (String id : new String[] {"com.sap.portal.pcd.gl.ObjectFactory", "com.sap.portal.pcd.gl.StateFactory",
                                           "com.sap.portal.pcd.gl.JavaClass", "com.sap.portal.pcd.gl.JavaInterface"}) {
                if (glContext.get(id) != null) {
                    entry.put(id, glContext.get(id).get());
                }
            }
            PcdObjectFactory.getInstance().recreateSchemaEntry(unitClass, entry, Pcd.getInstance().getServiceUser());
        }
        IPcdContext root = Init.getInstance().getInitialPcdContext(null);
        root.addToEnvironment("java.naming.factory.object", "__IPcdContext__");
        root.createSubcontext("portal_content", new BasicAttributes(CLASS, "com.sap.portal.pcd.gl.GlContext"));
        root.createSubcontext("portal_content/demo", new BasicAttributes(CLASS, "com.sap.portal.pcd.gl.GlContext"));
        root.createSubcontext("portal_content/demo/role1", new BasicAttributes(CLASS, "com.torberel.portal.role"));
        root.createSubcontext("portal_content/demo/iview1", new BasicAttributes(CLASS, "com.torberel.portal.iview"));
        // link1 points at iview1 and link2 points at link1, which forms the two-element chain the
        // chain analysis reports; link3 points at iview2, which is unbound just after, leaving a
        // link whose target is gone.
        root.createDeltaLink("portal_content/demo/role1/link1", new BasicAttributes(), "portal_content/demo/iview1");
        root.createDeltaLink("portal_content/demo/role1/link2", new BasicAttributes(), "portal_content/demo/role1/link1");
        root.createSubcontext("portal_content/demo/iview2", new BasicAttributes(CLASS, "com.torberel.portal.iview"));
        root.createDeltaLink("portal_content/demo/role1/link3", new BasicAttributes(), "portal_content/demo/iview2");
        root.unbind("portal_content/demo/iview2");
        // This lock on the demo folder is the one write lock that later makes
        // removeinconsistencies refuse a plain commit, and it is the single row that showlocks and
        // dbentries report.
        LockManagerFactory.getInstance().getLockManager("com.sap.portal.pcd").create("pcd:portal_content/demo", "admin", "s1", "editing");

        Connection con = PlPoolFactory.getInstance().getConnection();
        // The row is written straight into EP_OBJECTS3 rather than through the PCD, so it can
        // carry any parent id, and consistencycheck is expected to report it as the one
        // parent-less object.
        PreparedStatement orphan = con.prepareStatement("INSERT INTO EP_OBJECTS3 (ID, SUBTREE_ROOT_ID, PARENT_ID, NAME,"
                + " OBJECT_TYPE, XFS_TYPE, CLASS_TYPE, NAMESPACE_ID, DELTA_LINK_STATE) VALUES (?, ?, ?, 'orphan', 0, 1, ?, 0, 0)");
        // Ids are 20 bytes long; the CSV later shows this filled(7) id as the digits 07 repeated
        // twenty times.
        orphan.setBytes(1, filled(7));
        orphan.setBytes(2, filled(0));
        orphan.setBytes(3, filled(9));
        orphan.setString(4, "com.sap.portal.pcd.gl.GlContext");
        orphan.executeUpdate();
        con.commit();

        // DbUtilities is set up last, after all the content above is written and committed.
        DbUtilities.createInstance(TransactionHandleFactory.getInstance().requireTransactionHandle("MainConsole").getHandle());
    }

    /**
     * Returns a 20-byte id with every byte set to value; for example, filled(5) is the id of the
     * object-less header.
     */
    private static byte[] filled(int value) {
        byte[] id = new byte[20];
        Arrays.fill(id, (byte) value);
        return id;
    }

    /** Runs one console line as MainConsole does and returns what it printed. */
    private static String run(String line) throws Exception {
        // The real console stream is kept so that finally can restore it even when the command
        // throws.
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer, so everything printed is in it when it is
        // read.
        System.setOut(new PrintStream(out, true));
        try {
            CommandExecutor.getInstance().execute(InputParser.getInstance().parse(line));
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private static String logged(String logFile, String... lines) throws Exception {
        new File(logFile).delete(); // the logger appends: read only this run's lines
        // Only commands run between logger on and logger off write to the file, which is read only
        // after logging is switched off.
        run("logger on " + logFile);
        for (String line : lines) {
            run(line);
        }
        run("logger off");
        return read(logFile);
    }

    @Test
    public void helpListsTheCommandsWithTitlesAndUnknownOnesAreReported() throws Exception {
        // addcommandgroup is expected as the first entry and exit among the rest; HELP shows that
        // commands are matched regardless of case, and a blank line prints nothing.
        String help = run("help");
        assertTrue(help, help.contains("executesql - Execute a SQL query"));
        assertTrue(help, help.contains("removeinconsistencies - Delete the rows found by consistencycheck"));
        assertTrue(help, help.trim().startsWith("addcommandgroup - ") && help.contains("exit - Leave program"));
        assertTrue(run("HELP").contains("man - Show the manual page of a command"));
        assertTrue(run("bogus x").contains("Unknown command. Please re-enter!"));
        assertEquals("", run("   "));
    }

    @Test
    public void manPrintsThePageOfACommand() throws Exception {
        assertTrue(run("man executesql").contains("Usage: executesql \"<sql>\""));
        assertTrue(run("man").contains("Usage: man [command]"));
        assertTrue(run("man nothing").contains("Manpage not found for command nothing"));
    }

    @Test
    public void addCommandGroupMergesAGroupAndReportsAMissingOne() throws Exception {
        // Merging an existing group prints no Could not message, and version still runs
        // afterwards; a missing group is named in its error.
        assertFalse(run("addcommandgroup base").contains("Could not"));
        assertTrue(run("version").contains("Database name: H2"));
        assertTrue(run("addcommandgroup nothing").contains("No command group file for group nothing"));
    }

    @Test
    public void versionAndTableCountsComeFromTheDatabase() throws Exception {
        assertTrue(run("version").contains("Driver name: H2 JDBC Driver"));
        String counts = run("dbentries");
        // EP_HORIZ_ATTRS1 is expected to hold 3 rows after the content set up at start, and
        // EP_LOCK_ENTRIES holds the single lock made there.
        assertTrue(counts, counts.contains("EP_HORIZ_ATTRS1: 3 datasets"));
        assertTrue(counts, counts.contains("EP_LOCK_ENTRIES: 1 datasets"));
    }

    @Test
    public void executeSqlPrintsRowsAndReportsAWrongStatement() throws Exception {
        // Quoting keeps the whole statement as one argument; output rows are pipe-delimited, with
        // the column names on the first row.
        String rows = run("executesql \"SELECT NAME, CLASS_TYPE FROM EP_OBJECTS3 WHERE NAME = 'role1'\"");
        assertTrue(rows, rows.contains("|NAME|CLASS_TYPE|") && rows.contains("|role1|com.torberel.portal.role|"));
        assertTrue(run("executesql \"SELEC x\"").contains("SQL Exception: Syntax error"));
        assertTrue(run("executesql").contains("You must provide a SQL"));
    }

    @Test
    public void showLocksListsTheLockTable() throws Exception {
        String locks = run("showlocks");
        assertTrue(locks, locks.contains("|pcd:portal_content/demo|admin|s1|"));
    }

    @Test
    public void consistencyCheckFileDrivesTheRemoval() throws Exception {
        File logs = new File("logs");
        String check = run("consistencycheck");
        assertTrue(check, check.contains("1 parent-less objects found"));
        // Every consistencycheck adds a ConsistencyCheckResult file, and the last name after
        // sorting is taken as this run's file.
        String[] files = logs.list((dir, name) -> name.startsWith("ConsistencyCheckResult"));
        Arrays.sort(files);
        String csv = read("logs/" + files[files.length - 1]);
        // The orphan's filled(7) id appears as 40 hex digits in its ParentlessObjects line.
        assertTrue(csv, csv.contains("ParentlessObjects,0707070707070707070707070707070707070707,"));

        String file = files[files.length - 1];
        // The sequence runs like this: without commit nothing is saved; with commit the removal is
        // refused while the lock from startup is held, and the orphan is still found; with commit
        // force it is deleted and the next check finds none.
        assertTrue(run("removeinconsistencies " + file).contains("No commit requested, changes were not commited"));
        String refused = run("removeinconsistencies " + file + " commit");
        assertTrue(refused, refused.contains("Applications are currently holding 1 write locks."));
        assertTrue(run("consistencycheck").contains("1 parent-less objects found"));
        assertTrue(run("removeinconsistencies " + file + " commit force").contains("Changes were commited"));
        assertTrue(run("consistencycheck").contains("No parent-less objects found"));
        // A bare file name is looked for inside the logs folder.
        assertTrue(run("removeinconsistencies missing.csv").contains("File: logs" + File.separator + "missing.csv does not exist"));
    }

    @Test
    public void objectDumpsNeedTheFileLogger() throws Exception {
        // Without an active file logger, dumpobjects refuses to run.
        assertTrue(run("dumpobjects").contains("File logging is not active"));
        String dump = logged("dump.log", "dumpobjects details", "dumproles");
        assertTrue(dump, dump.contains("role1") && dump.contains("iview1"));
        assertTrue(dump, dump.contains("Longest path:"));
    }

    @Test
    public void linkAnalysesFollowTheDeltaLinksByTheirPaths() throws Exception {
        String links = logged("links.log", "linkanalysis details", "linkchainanalysis details", "linktargetcheck dumpall");
        // The three link targets are those of link1, link2 and link3; link1 resolves to iview1,
        // while link3 still points at the unbound iview2.
        assertTrue(links, links.contains("Total number of link targets : 3"));
        assertTrue(links, links.contains(";portal_content/demo/role1/link1;TARGET_FOUND;portal_content/demo/iview1"));
        assertTrue(links, links.contains(";portal_content/demo/role1/link3;TARGET_NOT_FOUND;portal_content/demo/iview2"));
        // The only two-element chain is link2 to link1 to iview1.
        assertTrue(links, links.contains("\n2;portal_content/demo/role1/link2; -LRef-> ;portal_content/demo/role1/link1; -LRef-> ;"
                + "portal_content/demo/iview1") && links.contains("Longest chain has 2 elements"));
        // Giving a path limits the dump to objects under it, and link3 is still listed there even
        // though its target is gone.
        String below = logged("below.log", "dumpobjects details portal_content/demo");
        assertTrue(below, below.contains(";portal_content/demo/role1/link3;"));
    }

    @Test
    public void objectDetailsAndContextSizingWalkTheGenericLayer() throws Exception {
        // The dump shows role1's ObjectClass attribute and, in its content, the link1 child;
        // without a URL, the command asks for one.
        String details = run("objectdetails portal_content/demo/role1");
        assertTrue(details, details.contains("AttributeKey: com.sap.portal.pcd.gl.ObjectClass"));
        assertTrue(details, details.contains("Content Dump") && details.contains("link1"));
        assertTrue(run("objectdetails").contains("Please put a PCD Url as parameter."));
        String sizing = run("contextsizing portal_content");
        // Only role1 and iview1 are counted as units, because iview2 was unbound during setup.
        assertTrue(sizing, sizing.contains("com.torberel.portal.role: 1 objects"));
        assertTrue(sizing, sizing.contains("Total Units            : 2"));
    }

    @Test
    public void personalizationCommandsCountDumpAndDelete() throws Exception {
        assertTrue(run("perscleanup").contains("This is only a statistical overview, nothing was deleted"));
        InputStream keyboard = System.in;
        // perscleanup -delete waits for a confirmation on standard input, so Yes is fed in, and
        // the original stream is restored in finally; no personalization rows exist here, so zero
        // are deleted.
        System.setIn(new ByteArrayInputStream("Yes\n".getBytes("UTF-8")));
        try {
            assertTrue(run("perscleanup -delete").contains("Number of data rows deleted from EP_ATTR_HEADERS: 0"));
        } finally {
            System.setIn(keyboard);
        }
        String dump = logged("pers.log", "persdump");
        assertTrue(dump, dump.contains("Personalization Dump") && !dump.contains("Error"));
    }

    /** The overview generator's run after its start (PcdTestToolsOverviewMain.main builds the connect dialog first). */
    @Test
    public void overviewWritesItsReportFilesUnderItsLogFolder() throws Exception {
        // logFldName is set through the class, so each overview case points it at its own folder
        // before building StandAloneTests.
        PcdTestToolsOverviewMain.logFldName = "logs/overview";
        IPcdContext root = Init.getInstance().getInitialPcdContext(null);
        // The overview's root context gets the same object factory entry as the setup's root.
        root.addToEnvironment("java.naming.factory.object", "__IPcdContext__");
        StandAloneTests tests = new StandAloneTests(TestLoggerConsole.getInstance(),
                TransactionHandleFactory.getInstance().requireTransactionHandle("TestTools").getHandle(),
                TestLoggerDataFile.getInstance("logs/overview/main.log"), root);
        // The five runs fill main.log, roleComplexity.log and content.dump under the overview
        // folder, which are read below.
        tests.consistencyChecks();
        tests.getNumberofObjectsByClasstype();
        tests.getUnitSizes();
        tests.getRoleComplexity();
        tests.dumpPcdContent();
        String main = read("logs/overview/main.log");
        assertTrue(main, main.contains("com.torberel.portal.role") && !main.contains("There was a problem"));
        assertTrue(read("logs/overview/roleComplexity.log").contains("portal_content/demo/role1"));
        assertTrue(read("logs/overview/content.dump").contains("portal_content/demo/iview1"));
    }

    /** The overview's checks on a PCD where one attribute header's object is gone: the header is dumped, the later checks still run. */
    @Test
    public void overviewDumpsAnObjectlessAttributeAndGoesOnChecking() throws Exception {
        PcdTestToolsOverviewMain.logFldName = "logs/objectless";
        // Files from earlier runs are deleted first, so the checks below see only this run's
        // output.
        new File("logs/objectless/main.log").delete();
        new File("logs/objectless/attr_no_object.dump").delete();
        // The extra header is removed in finally, because every case shares this database and the
        // later consistency checks would otherwise still count it.
        byte[] attr = addObjectlessHeader();
        try {
            StandAloneTests tests = new StandAloneTests(TestLoggerConsole.getInstance(),
                    TransactionHandleFactory.getInstance().requireTransactionHandle("TestTools").getHandle(),
                    TestLoggerDataFile.getInstance("logs/objectless/main.log"), Init.getInstance().getInitialPcdContext(null));
            // consistencyChecks must report the one object-less header and still go on to the
            // attribute-number check after it.
            tests.consistencyChecks();
            String main = read("logs/objectless/main.log");
            assertTrue(main, main.contains("found 1 attributes without an object") && !main.contains("There was a problem"));
            assertTrue(main, main.contains("No attribute numbers without an attribute name found"));
            assertTrue(read("logs/objectless/attr_no_object.dump").contains("ATTR_NAME_NUM"));
        } finally {
            removeObjectlessHeader(attr);
        }
    }

    /** consistencycheck lists an object-less attribute with its attribute's name and the unit it belonged to. */
    @Test
    public void consistencyCheckNamesTheAttributeAndUnitOfAnObjectlessHeader() throws Exception {
        byte[] attr = addObjectlessHeader();
        try {
            assertTrue(run("consistencycheck").contains("1 object-less attributes found"));
            String[] files = new File("logs").list((dir, name) -> name.startsWith("ConsistencyCheckResult"));
            Arrays.sort(files);
            String csv = read("logs/" + files[files.length - 1]);
            // The CSV row ends with the attribute's name and role1, the unit that link1's copied
            // header belonged to, followed by CRLF.
            assertTrue(csv, csv.contains("," + RELATION_TARGET + ",portal_content/demo/role1\r\n"));
        } finally {
            removeObjectlessHeader(attr);
        }
    }

    private static final String RELATION_TARGET = "com.sap.portal.pcd.gl.xfs.RelationTarget";

    /** Adds a copy of link1's header RelationTarget (unit role1) for an object that does not exist; returns that object's id. */
    private static byte[] addObjectlessHeader() throws Exception {
        Connection con = PlPoolFactory.getInstance().getConnection();
        try {
            // The statement copies link1's RelationTarget header under a new id; the joins find
            // link1's object and the attribute number by name, so exactly one row must be
            // inserted.
            PreparedStatement copy = con.prepareStatement("INSERT INTO EP_ATTR_HEADERS3 (ID, ATTR_NAME_NUM, DELTA_LINK_TYPE,"
                    + " SUBTREE_ROOT_ID, ORDERED, ATTR_VAL_TYPE, INHERITANCE_TYPE, STORAGE_TYPE, VALUE_COUNT, VALUE_LENGTH, STR_SHORT_VALUE)"
                    + " SELECT ?, H.ATTR_NAME_NUM, H.DELTA_LINK_TYPE, H.SUBTREE_ROOT_ID, H.ORDERED, H.ATTR_VAL_TYPE, H.INHERITANCE_TYPE,"
                    + " H.STORAGE_TYPE, H.VALUE_COUNT, H.VALUE_LENGTH, H.STR_SHORT_VALUE FROM EP_ATTR_HEADERS3 H"
                    + " JOIN EP_OBJECTS3 O ON O.ID = H.ID JOIN EP_ATTR_NAMES3 N ON N.ATTR_NAME_NUM = H.ATTR_NAME_NUM"
                    + " WHERE O.NAME = ? AND N.ATTR_NAME = ?");
            // The same filled(5) id is returned afterwards, so that removeObjectlessHeader can
            // delete this row.
            copy.setBytes(1, filled(5));
            copy.setString(2, "link1");
            copy.setString(3, RELATION_TARGET);
            assertEquals(1, copy.executeUpdate());
            con.commit();
        } finally {
            // The connection is closed in finally, even when the insert or its assertion fails.
            con.close();
        }
        return filled(5);
    }

    /**
     * Deletes every header row with the given id, undoing addObjectlessHeader.
     */
    private static void removeObjectlessHeader(byte[] id) throws Exception {
        Connection con = PlPoolFactory.getInstance().getConnection();
        try {
            PreparedStatement delete = con.prepareStatement("DELETE FROM EP_ATTR_HEADERS3 WHERE ID = ?");
            delete.setBytes(1, id);
            delete.executeUpdate();
            con.commit();
        } finally {
            con.close();
        }
    }

    /**
     * Reads a whole file as UTF-8, with paths taken relative to the working directory, the same
     * place the console writes its logs folder.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    @Test
    public void vmCommandsReportTheJvm() throws Exception {
        // vmparameter is expected to print java.version in name = value form, and gc reports the
        // free memory after collecting.
        assertTrue(run("vmparameter").contains("java.version = "));
        assertTrue(run("gc").contains("Free memory after GC:"));
    }
}
