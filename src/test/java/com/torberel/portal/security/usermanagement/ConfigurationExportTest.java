package com.torberel.portal.security.usermanagement;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * ConfigurationExport reads the Windows registry through its native library, which this machine
 * lacks: its main stops at loading the library.
 */
public class ConfigurationExportTest {
    @Test
    public void mainNeedsTheRegistryLibrary() {
        try {
            ConfigurationExport.main(new String[] {"x", "Super Admin User"});
            fail("read the registry without its native library");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("ConfigurationExportJNI"));
        }
    }
}
