/*
 * Tests transport archives. EptOutput writes an object descriptor plus data entries, which are
 * read back both by random access with EptFile and sequentially with EptStream. The tests also
 * check refusal of a truncated stream, of an archive without the object descriptor, and of a
 * closed file. Further tests cover the default logger's level filter and the time zone lines
 * printed by EptManifest.main. Tests that replace System.err, System.out or the default zone
 * restore them in finally blocks, because these are process-wide. The write and read helpers move
 * UTF-8 text through one entry's stream and close it.
 */
package com.torberel.portal.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EptFileTest {

    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenTransportFileReadsBackFromFileAndStream() throws Exception {
        BasicObjectDescriptor descriptor = new BasicObjectDescriptor();
        descriptor.setObjectURL("pcd:portal_content/demo");
        descriptor.setObjectType("com.sap.portal.pcd.gl.GlContext");
        descriptor.setImportHandler("com.sap.portal.pcd.glservice.generic_layer");
        File file = tmp.newFile("demo.ept");
        // Each putNextEntry hands out a stream for that entry's data; write closes it before the
        // next entry is begun.
        EptOutput out = new EptOutput(new FileOutputStream(file), descriptor);
        // The second constructor argument is the qualifier that getQualifier returns on reading.
        write(out.putNextEntry(new TransportDataEntry("data/content.xml", "xml")), "<content/>");
        write(out.putNextEntry(new TransportDataEntry("data/texts.properties")), "title=Demo");
        out.close();

        EptFile ept = new EptFile(file);
        // The list holds only the two data entries; the descriptor's own archive entry is not
        // among them.
        assertEquals(2, ept.getEntryList().size());
        TransportDataEntry entry = ept.getEntry("data/content.xml");
        assertEquals("xml", entry.getQualifier());
        assertEquals("<content/>", read(ept.getInputStream(entry)));
        IObjectDescriptor readBack = ept.getObjectDescriptor();
        assertEquals("pcd:portal_content/demo", readBack.getObjectURL());
        // The test never set CREATED_BY, so the writing side fills in "Portal Export".
        assertEquals("Portal Export", readBack.getManifest().getMainAttributes().getValue(EptManifest.CREATED_BY));
        ept.close();

        // The same file read sequentially; the entry is found by name and the descriptor is read
        // from the stream.
        EptStream stream = new EptStream(new ZipInputStream(new FileInputStream(file)));
        assertEquals("title=Demo", read(stream.getInputStream(stream.getEntry("data/texts.properties"))));
        assertEquals("com.sap.portal.pcd.gl.GlContext", stream.getObjectDescriptor().getObjectType());
    }

    @Test
    public void truncatedTransportStreamIsRefused() throws Exception {
        BasicObjectDescriptor descriptor = new BasicObjectDescriptor();
        descriptor.setObjectURL("pcd:portal_content/demo");
        descriptor.setObjectType("com.sap.portal.pcd.gl.GlContext");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EptOutput out = new EptOutput(bytes, descriptor);
        // Seeded random bytes are the same on every run and hardly shrink when compressed. Cutting
        // the archive at half its size therefore ends it in the middle of this entry.
        byte[] content = new byte[20000];
        new Random(1).nextBytes(content);
        OutputStream os = out.putNextEntry(new TransportDataEntry("data/content.bin"));
        os.write(content);
        os.close();
        out.close();
        byte[] truncated = Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2);
        try {
            // The stream is checked in the constructor, which fails with an UncheckedIOException
            // rather than on later entry access.
            new EptStream(new ZipInputStream(new ByteArrayInputStream(truncated)));
            fail("a transport stream that ends in the middle of an entry must be refused");
        } catch (UncheckedIOException expected) {
        }
    }

    @Test
    public void archiveWithoutObjectDescriptorOrClosedFileIsRefused() throws Exception {
        File file = tmp.newFile("plain.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry("data/a.txt"));
        zip.write('a');
        zip.close();
        // Opening a plain zip succeeds; the missing descriptor is reported only when entries are
        // asked for, with a message containing "object descriptor".
        EptFile ept = new EptFile(file);
        try {
            ept.getEntryList();
            fail("an archive without TRANSPORT-INF/ObjectDescriptor.properties must be refused");
        } catch (TransportFileException expected) {
            assertTrue(expected.getMessage().contains("object descriptor"));
        }
        ept.close();
        try {
            // After close, every lookup throws TransportFileException.
            ept.getEntry("data/a.txt");
            fail("a closed transport file must be refused");
        } catch (TransportFileException expected) {
        }
    }

    @Test
    public void debugMessagesStayOutAtTheDefaultSevereLevel() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured));
        try {
            // The logger writes to System.err. At its default level, debug output with its
            // exception is dropped and severe output is printed.
            DefaultLogger logger = new DefaultLogger();
            logger.debug("debug detail", new Exception("x"));
            logger.severe("severe problem");
        } finally {
            System.setErr(err);
        }
        String text = captured.toString();
        assertTrue(text.contains("severe problem"));
        assertTrue(!text.contains("debug detail"));
    }

    @Test
    public void manifestMainPrintsTheZoneOffsets() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The summer line for the default zone shows Kolkata's +05:30. The New York lines show -05
        // in winter and -04 in summer, so minutes appear in the offset only when they are not
        // zero.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        System.setOut(new PrintStream(captured));
        try {
            EptManifest.main(new String[0]);
        } finally {
            System.setOut(stdout);
            TimeZone.setDefault(zone);
        }
        String text = captured.toString();
        assertTrue(text.contains("Timezone for summer day: Asia/Kolkata [GMT+05:30]"));
        assertTrue(text.contains("Timezone for winter day: America/New_York [GMT-05]"));
        assertTrue(text.contains("Timezone for summer day: America/New_York [GMT-04]"));
    }

    /**
     * Encodes as UTF-8 and closes the entry's stream.
     */
    private static void write(OutputStream os, String text) throws Exception {
        os.write(text.getBytes("UTF-8"));
        os.close();
    }

    private static String read(InputStream is) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // read returns -1 at the end; testing >= 0 keeps zero bytes. For example, "<content/>"
        // yields 10 bytes.
        while ((b = is.read()) >= 0) {
            bytes.write(b);
        }
        is.close();
        return bytes.toString("UTF-8");
    }
}
