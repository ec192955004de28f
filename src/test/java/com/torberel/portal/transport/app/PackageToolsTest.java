/*
 * Tests packaging tools. The package descriptor handler writes package properties and entries as
 * XML and reads them back. FileUtils.main runs copy, move, zip, extract and delete on a temporary
 * tree. A file moved onto its own folder stays where it is, and extraction refuses an entry that
 * leads outside the target directory. EpaManifest.main prints the offset of a half-hour zone. Each
 * test works in its own temporary folder; the zone test restores System.out and the default zone
 * in a finally block.
 */
package com.torberel.portal.transport.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packageDescriptorWrittenAndReadBack() throws Exception {
        PackageDescriptorHandler written = new PackageDescriptorHandler();
        written.setPackageProperty("DC-Name", "demo/content");
        // Full entry: URL, type, import handler, file name, transport order 3, user, a time in
        // milliseconds, display name "Demo" and original locale GERMANY.
        written.addEntry(new PackageDescriptorHandler.Entry("pcd:portal_content/demo", "com.sap.portal.pcd.gl.GlContext",
                "com.sap.portal.pcd.glservice.generic_layer", "demo.ept", Integer.valueOf(3), "admin", 1700000000000L,
                "Demo", Locale.GERMANY));
        // The shorter constructor with true gives an entry that reads back with isForDeletion
        // true, here with no display name or locale.
        written.addEntry(new PackageDescriptorHandler.Entry("pcd:portal_content/old", "com.sap.portal.pcd.gl.GlContext",
                true, "admin", 0L, null, null));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        written.write(xml);

        PackageDescriptorHandler read = new PackageDescriptorHandler();
        read.read(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals("demo/content", read.getPackageProperties().getProperty("DC-Name"));
        List<IPackageEntry> entries = read.getEntries();
        assertEquals(2, entries.size());
        // Entries read back in the order they were added, so index 0 is the full entry.
        IPackageEntry entry = entries.get(0);
        assertEquals("pcd:portal_content/demo", entry.getObjectUrl());
        assertEquals("demo.ept", entry.getFileName());
        assertEquals(Integer.valueOf(3), entry.getTransportOrder());
        assertEquals(1700000000000L, entry.getLastChangedAt());
        assertEquals(Locale.GERMANY, entry.getOriginalLocale());
        // Asking in English still yields "Demo", although the entry's original locale is German.
        assertEquals("Demo", entry.getDisplayName(Locale.ENGLISH));
        assertTrue(entries.get(1).isForDeletion());
        assertEquals("pcd:portal_content/old", entries.get(1).getObjectUrl());
    }

    @Test
    public void fileUtilsMainRunsEachOption() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "sub").mkdir();
        Files.write(new File(src, "sub/a.txt").toPath(), "alpha".getBytes("UTF-8"));
        File work = tmp.newFolder("work");
        String copy = new File(work, "copy/a.txt").getPath();
        String moved = new File(work, "moved/a.txt").getPath();
        String zip = new File(work, "src.zip").getPath();
        String extracted = new File(work, "extracted").getPath();

        // -c copies into a folder that does not exist yet, so it must create "copy"; the fourth
        // argument "2" is passed as given.
        FileUtils.main(new String[] {"-c", new File(src, "sub/a.txt").getPath(), copy, "2"});
        FileUtils.main(new String[] {"-m", copy, moved});
        // -z zips the src tree, and -e restores it so that sub/a.txt sits directly under
        // extracted.
        FileUtils.main(new String[] {"-z", src.getPath(), zip});
        FileUtils.main(new String[] {"-e", zip, extracted});
        // The move removed the copy, and the moved file keeps its content.
        assertFalse(new File(copy).exists());
        assertEquals("alpha", new String(Files.readAllBytes(new File(moved).toPath()), "UTF-8"));
        assertEquals("alpha", new String(Files.readAllBytes(new File(extracted, "sub/a.txt").toPath()), "UTF-8"));

        // -d deletes the folder together with its contents.
        FileUtils.main(new String[] {"-d", extracted});
        assertFalse(new File(extracted).exists());
    }

    @Test
    public void fileUtilsMainMovingAFileIntoItsOwnFolderKeepsIt() throws Exception {
        File dir = tmp.newFolder("own");
        File file = new File(dir, "a.txt");
        Files.write(file.toPath(), "alpha".getBytes("UTF-8"));

        // The target is the file's own folder; afterwards the file must still exist with its
        // content.
        FileUtils.main(new String[] {"-m", file.getPath(), dir.getPath()});
        assertEquals("alpha", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void extractRefusesEntriesOutsideTheTargetDirectory() throws Exception {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream zipOs = new ZipOutputStream(new FileOutputStream(zip));
        // The entry name climbs one level above the target folder.
        zipOs.putNextEntry(new ZipEntry("../escaped.txt"));
        zipOs.write('x');
        zipOs.close();
        File target = tmp.newFolder("target");
        try {
            FileUtils.extractZipFile(zip, target);
            // AssertionError is not an IOException, so it passes the catch and fails the test when
            // no exception comes.
            throw new AssertionError("an entry leaving the target directory must be refused");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("outside"));
        }
        // Nothing is written beside the target before the refusal.
        assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void epaManifestMainPrintsTheZoneOffsets() {
        TimeZone zone = TimeZone.getDefault();
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // St John's is at -03:30 in winter. main prints the winter line for the default zone and a
        // summer line for Europe/Berlin at +02.
        TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
        System.setOut(new PrintStream(captured));
        try {
            EpaManifest.main(new String[0]);
        } finally {
            System.setOut(stdout);
            TimeZone.setDefault(zone);
        }
        String text = captured.toString();
        assertTrue(text.contains("Timezone for winter day: America/St_Johns [GMT-03:30]"));
        assertTrue(text.contains("Timezone for summer day: Europe/Berlin [GMT+02]"));
    }
}
