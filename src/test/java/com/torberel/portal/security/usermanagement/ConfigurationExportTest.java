/*
 * Checks the registry reader and the user management startup that merges registry settings.
 * readsTheRegistry builds um-registry from the built classes with registry_sync=false removed,
 * starts UMFactory on it, and captures ConfigurationExport.main output for a value, a key's values
 * and a missing key. The later tests call readsTheRegistry first so the user management and its
 * directory exist. One then checks that a repository file with escaped markup reads again after
 * the merge rewrites it. Another checks that updating a setting leaves a setting with a longer key
 * intact.
 */
package com.torberel.portal.security.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * ConfigurationExport reads the Windows registry through its native library: here the stand-in
 * ConfigurationExportJNI over the shipped windows-registry.ini, which the build names in the
 * system property ConfigurationExportJNI.registry.
 */
public class ConfigurationExportTest {
    @Test
    public void readsTheRegistry() throws Exception {
        // the shipped settings without registry_sync: the user management synchronizes with the registry
        File dir = new File("um-registry");
        dir.mkdirs();
        for (String name : new String[] {"repositories.xml", "users.txt"}) {
            Files.copy(Paths.get("classes", name), new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        String settings = new String(Files.readAllBytes(Paths.get("classes", "usermanagement.properties")), "UTF-8");
        // Only the exact text registry_sync=false is removed; any other value of that key would
        // stay.
        Files.write(new File(dir, "usermanagement.properties").toPath(), settings.replace("registry_sync=false", "").getBytes("UTF-8"));
        UMFactory factory = UMFactory.init(dir.getAbsolutePath());
        assertEquals("admin", UserPersistenceManager.getInstance().getSuperAdminUser());
        // The instance is created before the static guest-name check below.
        WPUserFactory.getInstance();
        assertTrue(WPUserFactory.isGuestUserName("anonymous"));
        assertEquals("Administrator", factory.getDefaultFactory().getUser("admin").getLastName());

        // main: a value, a key's values, a key the registry lacks
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captured and decoded with an explicit UTF-8, so output compares unchanged whatever the
        // platform encoding.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Each call prints to standard output; the second argument names the registry value or
            // key to look up.
            ConfigurationExport.main(new String[] {"x", "Super Admin User"});
            ConfigurationExport.main(new String[] {"x", "Role Information Params"});
            ConfigurationExport.main(new String[] {"x", "Guest Users"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("strCurrentConfig = default"));
        assertTrue(text, text.contains("Super Admin User = admin"));
        assertTrue(text, text.contains("Path = ou=roles,dc=example,dc=com"));
        // Anchored at the end, so the lookup of the missing key is the last output and prints only
        // this line after the earlier values.
        assertTrue(text, text.endsWith("Nothing found." + System.lineSeparator()));
    }

    @Test
    public void everyRegistryReaderKnowsTheCurrentConfiguration() {
        // A first reader is built and dropped; the second one must still report the current
        // configuration.
        new ConfigurationExport();
        assertEquals("default", new ConfigurationExport().getCurrentConfig());
    }

    @Test
    public void aRepositoryFileWithMarkupCharactersReadsAgainAfterTheRegistryMerge() throws Exception {
        readsTheRegistry(); // the user management as it starts with the registry (one per JVM)
        File dir = new File("um-registry-markup");
        dir.mkdirs();
        // Adds an attribute and an element holding escaped &, < and >. If the merge wrote them
        // back unescaped, the second init would fail to parse the file.
        String xml = new String(Files.readAllBytes(Paths.get("classes", "repositories.xml")), "UTF-8").replace("<repository alias=\"textfile\">",
            "<repository alias=\"textfile\" note=\"a &amp; b\">\n    <description>users &lt;local&gt;</description>");
        File file = new File(dir, "repositories.xml");
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        // Merges the registry into the file on disk; the Configuration object itself is discarded.
        new Configuration().init(file.getPath(), new ConfigurationExport());
        // the next start reads the file the merge wrote
        Configuration again = new Configuration();
        again.init(file.getPath(), new ConfigurationExport());
        // The rewritten file still yields exactly one data source.
        assertEquals(1, again.getDataSources().size());
    }

    @Test
    public void updatingASettingKeepsTheSettingsWhoseKeysBeginWithIt() throws Exception {
        readsTheRegistry();
        // Appends crypt.passphrase and crypt.passphrase_class, where the first key is a prefix of
        // the second.
        Files.write(Paths.get("um-registry", "usermanagement.properties"), "\ncrypt.passphrase=old\ncrypt.passphrase_class=com.example.Passphrase\n".getBytes("UTF-8"),
            StandardOpenOption.APPEND);
        // as the registry merge sets the pass phrase
        Parameters.updateParameter("crypt.passphrase", "changed");
        String settings = new String(Files.readAllBytes(Paths.get("um-registry", "usermanagement.properties")), "UTF-8");
        assertTrue(settings, settings.contains("\ncrypt.passphrase_class=com.example.Passphrase"));
        assertTrue(settings, settings.contains("\ncrypt.passphrase=changed"));
    }
}
